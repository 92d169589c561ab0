/*
 * Records a required element at a table cell with a tag and an orientation. A static grid maps
 * each cell to the last element constructed there. The constructor fills that grid, getAtTablePos
 * reads it, and resetNeededElementsAt empties every slot.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.math.Vector2;

public class NeededElement {
	
	private static NeededElement[][] mNeededElementsAt = new NeededElement[Level.mMaxTableSize][Level.mMaxTableSize];
	
	public static void resetNeededElementsAt() {
		for(int i = 0; i < Level.mMaxTableSize; i++) {
			for(int j = 0; j < Level.mMaxTableSize; j++) {
				mNeededElementsAt[i][j] = null;
			}
		}
	}
	
	private Vector2 tablePos;
	int tag = -1;
	private boolean isHorizontal;
	
	public boolean isHorizontal() {
		return isHorizontal;
	}
	
	public int getTablePosX() {
		return (int)tablePos.x;
	}
	
	public int getTablePosY() {
		return (int)tablePos.y;
	}
	
	public int getTag() {
		return tag;
	}
	
	@Override
	public String toString() {
		String str = "{ ";
		str += (int)tablePos.x + ", " + (int)tablePos.y + " : " + tag + " ";
		str += isHorizontal ? "Horiz." : "Vert.";
		str += " } ";
		return str;
	}
	
	public boolean isAtSamePlace(NeededElement element) {
		return 
				tablePos.x == element.tablePos.x &&
				tablePos.y == element.tablePos.y;
	}
	
	public NeededElement(int x, int y, int tag, boolean isHorizontal) {
		super();
		tablePos = new Vector2(x, y);
		this.tag = tag;
		this.isHorizontal = isHorizontal;
		// Registration overwrites any earlier element at the same cell, and x and y must lie
		// inside the grid bounds. setTablePosition later changes only this object's position, not
		// this grid entry.
		mNeededElementsAt[x][y] = this;
	}
	
	public static NeededElement getAtTablePos(int x, int y) {
		if(!Level.getCurrent().isPlaceValid(x, y))
			return null;
		return mNeededElementsAt[x][y];
	}
	
	public void setTablePosition(int x, int y) {
		tablePos.x = x;
		tablePos.y = y;
	}
	
}

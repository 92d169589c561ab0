/*
 * A target place at one table cell with one tag. checkCompleted re-reads the level's table each
 * time it is called, and isCompleted returns that cached result until the next check.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.math.Vector2;

/**
 * A target place at table cell (i, j). It is complete when a target element (ID_TARGET) with the
 * same tag sits on that cell.
 */
public class Goal {
    private int 			mGoalTag 		= 0;
    boolean					mIsCompleted	= false;
    private int				mTargetPlaceI 	= -1;
    private int				mTargetPlaceJ 	= -1;

    // Ctor
    public Goal(int tag, int i, int j) {
        mTargetPlaceI 	= i;
        mTargetPlaceJ 	= j;
        mGoalTag	  	= tag;
    }

    public void checkCompleted(Level level) {
        // Cleared first, so each early return leaves the goal incomplete: an empty cell, a cell
        // without an element, or a non-target element.
        mIsCompleted = false;
        if (level.getTableData(mTargetPlaceI, mTargetPlaceJ) == null)
            return;

        if (level.getTableData(mTargetPlaceI, mTargetPlaceJ).element == null)
            return;

        if (level.getTableData(mTargetPlaceI, mTargetPlaceJ).element.getID() != Level.ID_TARGET)
            return;

        // For example, goal tag 2 with a target of tag 2 on the cell gives true; a target of tag 3
        // gives false.
        mIsCompleted = level.getTableData(mTargetPlaceI, mTargetPlaceJ).element.getTag() == mGoalTag;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public int getTablePosX() {
        return mTargetPlaceI;
    }

    public int getTablePosY() {
        return mTargetPlaceJ;
    }

    public int getTag() {
        return mGoalTag;
    }

    /**
     * Compares tags only, not the element's type or position.
     */
    public boolean isElementObjective(GameElement e) {
        return e.getTag() == this.getTag();
    }

    /**
     * A new vector each call, with i as x and j as y.
     */
    public Vector2 getTablePos() {
        return new Vector2(mTargetPlaceI, mTargetPlaceJ);
    }
}

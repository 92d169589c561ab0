/*
 * Builds a movement graph over the current Level's table and searches it for a way to bring pieces
 * to a target place. Each place's canMoveTo holds, per drag direction, the farthest active place
 * reachable in a straight line. getIntersections walks that graph depth-first and records an
 * Intersection wherever a move's span crosses the target's row or column with no barrier up to the
 * target, keeping the one that needs the fewest elements. Intersection counts or creates helper
 * elements along walls, and getPossibleMapDataForWholeTable caches per-place reachable sets for
 * the interchange test. init must run on places before any search; the visited list, candidate
 * list and best intersection are static and shared by all instances.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.galterix.squaregame.Level.TableData;

import java.util.ArrayList;

public class TableMapData {
	
	/**
	 * Shared counter, incremented once per getShorterPathToWall call, so every element of one
	 * generated path carries the same tag; the first path gets tag 0.
	 */
	private static int mNeededElementTag = -1;

	/**
	 * A crossing point where the move from one place to another passes the target's row or column,
	 * paired with the target position; both costs are computed on first use and cached.
	 */
	public class Intersection
	{
		/**
		 * -1 marks a value not yet computed; real counts are never negative, so the first call
		 * fills the cache and later calls reuse it.
		 */
		private int neededElementsLastTurn = -1;
		private int neededElementsFromTarget = -1;
		
		/**
		 * Cells visited while counting, kept only for debugDraw.
		 */
		private ArrayList<Vector2> debugLastTurnVec = new ArrayList<>();
		private ArrayList<Vector2> debugAfterTargetVec = new ArrayList<>();
		
		final int intersectionX;
		final int intersectionY;
		final TableMapData from;
		final TableMapData to;
		final int targetX;
		final int targetY;
		public Intersection(int intersectionX, int intersectionY, TableMapData from, TableMapData to, int targetX, int targetY)
		{
			this.intersectionX = intersectionX;
			this.intersectionY = intersectionY;
			this.from = from;
			this.to = to;
			this.targetX = targetX;
			this.targetY = targetY;
		}
		
		/**
		 * getIntersections compares this sum between candidates to keep the cheapest one.
		 */
		public int getAllNeededElementsCount()
		{
 			return getNeededElementsLastTurn() + getNeededElementsFromTarget();
		}

		private int getNeededElementsLastTurn()
		{
			if(neededElementsLastTurn == -1)
			{
				// Reduces the from-to move to -1, 0 or 1 per axis; a straight move leaves one
				// component zero.
				int dirX = (int) Math.signum(this.to.tablePosX - this.from.tablePosX);
				int dirY = (int) Math.signum(this.to.tablePosY - this.from.tablePosY);
				
				neededElementsLastTurn = countNeededElements(intersectionX, intersectionY, dirX, dirY, debugLastTurnVec);
			}
			return neededElementsLastTurn;
		}
		
		private int getNeededElementsFromTarget()
		{
			if(neededElementsFromTarget == -1)
			{
				int posX = targetX;
				int posY = targetY;
				// Counting starts at the target and heads away from the intersection. Example:
				// intersection (2,5) and target (2,1) give dirX 0, dirY -1.
				int dirX = (int) Math.signum(targetX - intersectionX);
				int dirY = (int) Math.signum(targetY - intersectionY);
				// When the target is the intersection itself there is no direction, so the from-to
				// move direction is reused.
				if(dirX == 0 && dirY == 0)
				{
					dirX = (int) Math.signum(this.to.tablePosX - this.from.tablePosX);
					dirY = (int) Math.signum(this.to.tablePosY - this.from.tablePosY);

				}
				neededElementsFromTarget = countNeededElements(posX, posY, dirX, dirY, debugAfterTargetVec);
			}
			return neededElementsFromTarget;
		}

		/**
		 * Positions are compared by coordinates, not by object identity.
		 */
		private boolean isPositionOnList(ArrayList<NeededElement> list, int tablePosX, int tablePosY) {
			for(NeededElement elem : list)
			if(elem.getTablePosX() == tablePosX && elem.getTablePosY() == tablePosY)
			{
				return true;
			}
			return false;
		}
		
		
		/**
		 * Each element moves to the first place reachable from where it sits that holds no target,
		 * can be swapped with its current place for its orientation, and is not already taken by
		 * another element on the list. Elements with no such place stay where they are.
		 */
		public void moveElementsOnPosList(ArrayList<NeededElement> list)
		{
			for(NeededElement elem : list)
			{
				TableMapData currentData = Level.getCurrent().getTableMapData(elem.getTablePosX(), elem.getTablePosY());
				for(TableMapData dataFrom : getWhereCanGoFrom(elem.getTablePosX(), elem.getTablePosY()))
				{
					if(Level.getCurrent().getTableData(dataFrom.tablePosX, dataFrom.tablePosY).elementID != Level.ID_TARGET)
					if(isInterchangeable(elem.isHorizontal(), currentData, dataFrom, elem.isHorizontal()))
					{
	 					if(list.indexOf(dataFrom) == -1)
	 					if(!isPositionOnList(list, dataFrom.tablePosX, dataFrom.tablePosY))
	 					{
	 						elem.setTablePosition(dataFrom.tablePosX, dataFrom.tablePosY);
	 						break;
	 					}
					}
				}
			}
		}
		
		/**
		 * Any elementID other than ID_UNUSED_ELEMENT counts as occupied. On a conflict the places this pass
		 * marked are freed, the elements are shifted and the whole list is retried from the start;
		 * calls past depth 10 return without retrying.
		 */
		public void createElementsFromPosList(ArrayList<NeededElement> list, int depth)
		{
			Level level = Level.getCurrent();
			for(NeededElement need : list)
			{
				TableData data = level.getTableData(need.getTablePosX(), need.getTablePosY());
				if(data.elementID != Level.ID_UNUSED_ELEMENT)
				{
					// Frees only the places marked before the conflicting element, so the retry
					// starts from a table without this pass's marks.
					for(NeededElement marked : list.subList(0, list.indexOf(need)))
						level.getTableData(marked.getTablePosX(), marked.getTablePosY()).elementID = Level.ID_UNUSED_ELEMENT;
					this.moveElementsOnPosList(list);
					if(depth > 10)
					{
						return;
					}
					// Starting from depth 0, the call at depth 11 is the last that tries, so a
					// list is attempted at most twelve times.
					createElementsFromPosList(list, depth+1);
					return;
				}
				// Marks persist once the whole list fits without conflict.
				data.elementID = Level.ID_MOVABLE_ELEMENT;
			}
		}
		
		/**
		 * Appends the wall paths for both legs to list: from the intersection along the from-to
		 * direction, then from the target away from the intersection, using the same directions as
		 * the two counts. Then asks the level to create the elements.
		 */
		public void makeNeededElementsToWall(ArrayList<NeededElement> list)
		{
			int dirX = (int) Math.signum(this.to.tablePosX - this.from.tablePosX);
			int dirY = (int) Math.signum(this.to.tablePosY - this.from.tablePosY);
			ArrayList<NeededElement> posList = getShorterPathToWall(intersectionX, intersectionY, dirX, dirY);
			list.addAll(posList);
			
			int posX = targetX;
			int posY = targetY;
			dirX = (int) Math.signum(targetX - intersectionX);
			dirY = (int) Math.signum(targetY - intersectionY);
			if(dirX == 0 && dirY == 0)
			{
				dirX = (int) Math.signum(this.to.tablePosX - this.from.tablePosX);
				dirY = (int) Math.signum(this.to.tablePosY - this.from.tablePosY);

			}
			// list has already copied the first path's elements through addAll, so clearing this
			// list object leaves list's contents intact.
			posList.clear();
			posList = getShorterPathToWall(posX, posY, dirX, dirY);
			list.addAll(posList);

			
			Level.getCurrent().createElements();
		}
		
		// Walks to the wall in the given direction, then turns towards the nearer side wall.
		private ArrayList<NeededElement> getShorterPathToWall(int posX, int posY, int dirX, int dirY)
		{
			ArrayList<NeededElement> posList = new ArrayList<>();
			Level level = Level.getCurrent();
			// A horizontal walk (dirY zero) makes the straight-leg elements horizontal and the
			// turn-leg elements vertical.
			boolean isHorizontal = (dirY == 0);
			mNeededElementTag++;
			while(true)
			{
				posX += dirX;
				posY += dirY;

		 		if(!level.isPlaceValid(posX, posY) || !level.getTableData(posX, posY).isActive)
		 		{
		 			// Steps back onto the last active place, so the turn starts from inside the
		 			// table.
		 			posX -= dirX;
		 			posY -= dirY;
		 			break;
		 		}
		 		else
		 		{
		 			posList.add(new NeededElement(posX, posY, mNeededElementTag, isHorizontal));
		 		}
			}
			
			// Each score counts the free cells on one side, perpendicular to travel: index 0 for
			// +1, index 1 for -1.
			int[] dirs = {1, -1};
			int[] scores = {0, 0};

			int tmpX = posX;
			int tmpY = posY;
			int side = 0;
			for(int dir : dirs)
			{
				tmpX = posX;
				tmpY = posY;
				while(true)
				{				
					if(isHorizontal) tmpY += dir; else tmpX += dir;
					
			 		if(!level.isPlaceValid(tmpX, tmpY) || !level.getTableData(tmpX, tmpY).isActive)
			 		{
			 			break;
			 		}
					
					scores[side] += 1;
				}
				++side;
			}
			// Picks the shorter side, and a tie goes to +1. Example: scores {3,1} give side 1, so
			// the turn heads -1 for one cell.
			side = (scores[1] < scores[0]) ? 1 : 0;
			while(true)
			{				
				if(isHorizontal) posY += dirs[side]; else posX += dirs[side];
				
		 		if(!level.isPlaceValid(posX, posY) || !level.getTableData(posX, posY).isActive)
		 		{
		 			break;
		 		}
		 		else
		 		{
		 			// Turn-leg elements take the perpendicular orientation.
		 			posList.add(new NeededElement(posX, posY, mNeededElementTag, !isHorizontal));
		 		}
			}
			
			return posList;
		}
		
		/**
		 * Does the same walk as getShorterPathToWall but counts cells instead of building
		 * elements: the straight cells plus the shorter of the two side counts. Example: three
		 * cells to the wall and sides of 2 and 4 give 3 + 2 = 5.
		 */
		private int countNeededElements(int posX, int posY, int dirX, int dirY, ArrayList<Vector2> debugVec)
		{
			int neededElem = 0;
			Level level = Level.getCurrent();
			boolean isHorizontal = (dirY == 0);
			while(true)
			{
				posX += dirX;
				posY += dirY;
				
		 		if(!level.isPlaceValid(posX, posY) || !level.getTableData(posX, posY).isActive)
		 		{
		 			posX -= dirX;
		 			posY -= dirY;
		 			break;
		 		}
		 		else
		 		{
		 			debugVec.add(new Vector2(posX, posY));
		 		}
				++neededElem;
			}
			
			int[] dirs = {1, -1};
			int[] scores = {0, 0};

			int tmpX = posX;
			int tmpY = posY;
			int side = 0;
			for(int dir : dirs)
			{
				tmpX = posX;
				tmpY = posY;
				while(true)
				{				
					if(isHorizontal) tmpY += dir; else tmpX += dir;
					
			 		if(!level.isPlaceValid(tmpX, tmpY) || !level.getTableData(tmpX, tmpY).isActive)
			 		{
			 			break;
			 		}
					
					scores[side] += 1;
		 			// Both sides are recorded for drawing, though only the shorter one is counted.
		 			debugVec.add(new Vector2(tmpX, tmpY));
				}
				++side;
			}
			neededElem += Math.min(scores[0], scores[1]);
			return neededElem;
		}
		
		@Override
		public String toString()
		{
			return "{" + "Intersection point @ " + intersectionX + ", " + intersectionY 
					+ " -> " + targetX + ", " + targetY + "   from: " + from.toString() + "   to: " + this.to.toString() + " }";
		}
		
		public void debugDraw(ShapeRenderer shape)
		{
			shape.begin(ShapeType.Line);
			// Fixed pixel offset added to every drawn position, matching the other debug drawing
			// here.
			Vector2 offset = new Vector2(90, 90);
			Vector2 drawPositionStart = Level.getCurrent().getElementPos( intersectionX, intersectionY);
			Vector2 drawPositionEnd = Level.getCurrent().getElementPos( targetX, targetY);
			drawPositionStart.add(offset);
			drawPositionEnd.add(offset);
			shape.setColor(Color.GREEN);
			shape.line(drawPositionStart, drawPositionEnd);
			
			shape.setColor(Color.ORANGE);
			// These lists are filled only once the counts have been computed, so they stay empty
			// until getAllNeededElementsCount has run.
			for(Vector2 elem : debugAfterTargetVec)
			{
				Vector2 drawPos = Level.getCurrent().getElementPos( elem);
				drawPos.add(offset);
				shape.circle(drawPos.x, drawPos.y, 66);
			}
			
			shape.setColor(Color.BLUE);

			for(Vector2 elem : debugLastTurnVec)
			{
				Vector2 drawPos = Level.getCurrent().getElementPos( elem);
				drawPos.add(offset);
				shape.circle(drawPos.x, drawPos.y, 55);
			}
			
 			shape.end();
		}
	}
	
	
	
	/**
	 * Indexed by drag direction. Five slots, so direction values from Level.DragDirection must lie
	 * in 0..4; a null slot means no move that way.
	 */
	private TableMapData[] canMoveTo = new TableMapData[5];
	
	/**
	 * Static and shared; getIntersections rebuilds it from scratch when called with depth 0.
	 */
	public static ArrayList<Intersection> possibleIntersections = new ArrayList<>();
	final int tablePosX;
	final int tablePosY;
	/**
	 * Shared by getIntersections and debugDraw; each clears it at depth 0, so the two walks must
	 * not interleave.
	 */
	private static ArrayList<TableMapData> visited = new ArrayList<>();
	/**
	 * Cheapest candidate from the last getIntersections run, or null if none was found.
	 */
	private static Intersection mBestIntersection = null;

	public TableMapData(int tablePosX, int tablePosY)
	{
		this.tablePosX = tablePosX;
		this.tablePosY = tablePosY;
	}
	
	@Override
	public String toString()
	{
		return " { " + tablePosX + ", " + tablePosY + " }";
	}
	
	public void resetCanMoveTo()
	{
 		for(int i = 0; i < canMoveTo.length; ++i)
		{
 			canMoveTo[i] = null;
		}
	}
	
	public void setCanMoveTo(int direction, TableMapData positionMapData) {
		canMoveTo[direction] = positionMapData;
	}
	
	// For each direction, stores the farthest active place reachable in a straight line.
	public void init()
	{
		// Cleared first, so an invalid or inactive place ends with every direction null.
		resetCanMoveTo();
		Level level = Level.getCurrent();
		if(!level.isPlaceValid(tablePosX, tablePosY))
		{
			return;
		}
		TableData data = level.getTableData(tablePosX, tablePosY);
		if(!data.isActive)
		{
			return;
		}
		
		for(int direction : Level.DragDirection.ALL_DIRECTIONS)
		{
			int dirX = Level.DragDirection.getX(direction);
			int dirY = Level.DragDirection.getY(direction);
			int posX = tablePosX;
			int posY = tablePosY;
			TableMapData result = null;
			while(true)
			{
				posX += dirX;
				posY += dirY;
				
 				if(!level.isPlaceValid(posX, posY) || !level.getTableData(posX, posY).isActive)
		 		{
		 			break;
		 		}
 				else
 				{
 					// Overwritten at each step, so the loop leaves the farthest active place
 					// before a gap or the edge; a direction blocked right away stays null.
 					result = level.getTableMapData(posX, posY);
 				}
			}
			this.canMoveTo[direction] = result;
		}
		
	}
	
	/**
	 * Walks from pos1 toward pos2 one cell at a time, checking every cell after pos1 up to and
	 * including pos2; any invalid or inactive cell returns true. Both axes step together, so
	 * reaching pos2 needs the points on one row, column or exact diagonal. Equal points check only
	 * that single point.
	 */
	public static boolean isBarrierBetween(int pos1X, int pos1Y, int pos2X, int pos2Y)
	{
		Level level = Level.getCurrent();
		int dirX = (int) Math.signum(pos2X - pos1X);
		int dirY = (int) Math.signum(pos2Y - pos1Y);
		int posX = pos1X;
		int posY = pos1Y;
		
		while(true)
		{
			posX += dirX;
			posY += dirY;
			
 			if(!level.isPlaceValid(posX, posY))
	 		{
	 			return true;
	 		}
 			else
 			{
 				TableData data2 = level.getTableData(posX, posY);
 				if(!data2.isActive)
				{
					return true;
				}
 			}
			if(posX == pos2X && posY == pos2Y)
			{
				return false;
			}
		}
	}
	
	/**
	 * Checks each cell from pos1 through pos2 inclusive and returns true at the first whose
	 * backElementID matches; unlike isBarrierBetween, pos1 itself is tested.
	 */
	public static boolean isBackElementIDBetween(int pos1X, int pos1Y, int pos2X, int pos2Y, int backElementID)
	{
		Level level = Level.getCurrent();
		int dirX = (int) Math.signum(pos2X - pos1X);
		int dirY = (int) Math.signum(pos2Y - pos1Y);
		int posX = pos1X;
		int posY = pos1Y;
		
 		
		while(true)
		{
 			if(!level.isPlaceValid(posX, posY) || !level.getTableData(posX, posY).isActive)
	 		{
	 			continue;
	 		}
 			else
 			{
 				TableData data2 = level.getTableData(posX, posY);
 				if(data2.backElementID == backElementID)
 				{
 					return true;
 				}
 			}
			if(posX == pos2X && posY == pos2Y)
			{
				return false;
			}
 			posX += dirX;
			posY += dirY;
 		}
	}
	
	/**
	 * Depth-first walk over canMoveTo from this place. Call with depth 0 to reset the shared
	 * state; the result is read through possibleIntersections and getBestIntersection.
	 */
	public void getIntersections(int depth, int targetPositionX, int targetPositionY)
	{
		if(depth == 0)
		{
			mBestIntersection = null;
			visited.clear();
			possibleIntersections.clear();
		}
		
		// The visited set is matched by coordinates, so cycles in canMoveTo end here.
		for(TableMapData data : visited)
		{
			if(data.tablePosX == this.tablePosX && data.tablePosY == this.tablePosY)
			{
				return;
			}
		}
		visited.add(this);
		
		
		// Stops at the target place without exploring its moves.
		boolean isAtTarget = (this.tablePosX == targetPositionX && this.tablePosY == targetPositionY);
		if(isAtTarget)
		{
			return;
		}
		
		for(TableMapData potentialConnector : this.canMoveTo)
		{
			if(potentialConnector == null)
			{
				continue;
			}
			
			int minPosX = Math.min(potentialConnector.tablePosX, this.tablePosX);
			int maxPosX = Math.max(potentialConnector.tablePosX, this.tablePosX);
			
			int minPosY = Math.min(potentialConnector.tablePosY, this.tablePosY);
			int maxPosY = Math.max(potentialConnector.tablePosY, this.tablePosY);
			
			int dirX = 0;
			int dirY = 0;
			
			boolean intersectionX = false;
			boolean intersectionY = false;
			
			
			// Example: a move from (1,3) to (5,3) with target (4,0) covers x range 1..5, which
			// holds 4, so dirX is 1; y range 3..3 misses 0. The crossing is (4,3), and the barrier
			// test then runs from (4,3) to (4,0).
			if(targetPositionX >= minPosX && targetPositionX <= maxPosX)
			{
				intersectionX = true;
				dirX = (int) Math.signum(potentialConnector.tablePosX - this.tablePosX);
			}
			if(targetPositionY >= minPosY && targetPositionY <= maxPosY)
			{
				intersectionY = true;
				dirY = (int) Math.signum(potentialConnector.tablePosY - this.tablePosY);
			}
			if(intersectionX || intersectionY)
			{
				// An axis with a nonzero direction takes the target's coordinate, others keep this
				// place's. A horizontal move on the target's row sets intersectionY but leaves
				// dirY 0, which still gives the same row.
				int positionX = (dirX != 0) ? targetPositionX : this.tablePosX;
				int positionY = (dirY != 0) ? targetPositionY : this.tablePosY;
				
				if(!isBarrierBetween(positionX, positionY, targetPositionX, targetPositionY))
				{
					Intersection inter = new Intersection(positionX, positionY, this, potentialConnector, targetPositionX, targetPositionY);
					possibleIntersections.add(inter);
					
					// Strict less-than keeps the earliest candidate on ties.
					if(mBestIntersection == null || inter.getAllNeededElementsCount() < mBestIntersection.getAllNeededElementsCount())
					{
						mBestIntersection = inter;
					}
				}
			}
			// Recurses into every non-null move, whether or not it produced a crossing; the
			// visited list stops revisits.
			potentialConnector.getIntersections(depth + 1, targetPositionX, targetPositionY);
		}
	}
	
	public static Intersection getBestIntersection()
	{
		return mBestIntersection;
	}
	
	/**
	 * Draws each reachable place once, as a circle with lines to its moves. Only the depth-0 call
	 * opens and closes the shape batch, so recursive calls draw inside it.
	 */
	public void debugDraw(ShapeRenderer shape, int depth)
	{		
		if(depth == 0)
		{
			visited.clear();
		}
		for(TableMapData data : visited)
		{
			if(data.tablePosX == this.tablePosX && data.tablePosY == this.tablePosY)
			{
				return;
			}
		}
		visited.add(this);
		
		Vector2 drawPosition = Level.getCurrent().getElementPos(tablePosX, tablePosY);

		if(depth == 0) 
		shape.begin(ShapeType.Line);
		Vector2 offset = new Vector2(90, 90);
		drawPosition.add(offset);
		shape.circle(drawPosition.x, drawPosition.y, 45);
		for(TableMapData data : canMoveTo)
		{
			if(data == null) continue;
			Vector2 connectedPosition = Level.getCurrent().getElementPos(data.tablePosX, data.tablePosY);
			connectedPosition.add(offset);
			shape.line(drawPosition, connectedPosition);
			data.debugDraw(shape, depth + 1);
		}
		if(depth == 0) 
 		shape.end();
		
	}
	
	
	/**
	 * Per-place cache of the places reachable through canMoveTo, filled by
	 * getPossibleMapDataForWholeTable; entries stay null for places without map data.
	 */
	private static ArrayList<TableMapData>[][] mCanGoFrom = new ArrayList[Level.mMaxTableSize][Level.mMaxTableSize];

	/**
	 * Returns null for invalid or inactive places; otherwise returns the cached list, which is
	 * null for a place that has not been processed yet.
	 */
	public static ArrayList<TableMapData> getWhereCanGoFrom(int posX, int posY) {
 		if(!Level.getCurrent().isPlaceValid(posX, posY))
		{
			return null;
		}
		TableData data = Level.getCurrent().getTableData(posX, posY);
		if(!data.isActive)
		{
			return null;
		}
   		return mCanGoFrom[posX][posY];
	}
	
	
	public static void getPossibleMapDataForWholeTable() {
		
		for(int i = 0; i < Level.mMaxTableSize; ++i)
		{
			for(int j = 0; j < Level.mMaxTableSize; ++j)
 			{
				// Lists are cleared and reused rather than replaced, so references returned
				// earlier see the new contents.
				if(mCanGoFrom[i][j] != null)
				{
					mCanGoFrom[i][j].clear();
				}
 			}
		}
		
		TableMapData mapData;
		for(int i = 0; i < Level.mMaxTableSize; ++i)
		{
			for(int j = 0; j < Level.mMaxTableSize; ++j)
 			{
				mapData = Level.getCurrent().getTableMapData(i, j);
				
				if(mapData != null)
				{
					if(mCanGoFrom[i][j] == null)
					{
						mCanGoFrom[i][j] = new ArrayList<TableMapData>();
						
 					}
					mapData.getPossiblePositions(0, mCanGoFrom[i][j]);
				}
			}
		}
	}
	/**
	 * Collects this place and every place reachable from it through canMoveTo, each once and
	 * matched by coordinates; the start place is always first.
	 */
	public void getPossiblePositions(int depth, ArrayList<TableMapData> list) {
		if(depth == 0)
		{
			list.clear();
		}
		
		for(TableMapData data : list)
		{
			if(data.tablePosX == this.tablePosX && data.tablePosY == this.tablePosY)
			{
				return;
			}
		}
		list.add(this);
		for(TableMapData data : canMoveTo)
		{
			if(data == null) continue;
 			data.getPossiblePositions(depth + 1, list);
		}		
	}
	/**
	 * Opens and closes its own batch, so it has to be called outside another begin/end pair on the
	 * same renderer.
	 */
	public void drawPlaceOnly(ShapeRenderer shape) 
	{
		Vector2 drawPosition = Level.getCurrent().getElementPos(tablePosX, tablePosY);
		Vector2 offset = new Vector2(90, 90);
		drawPosition.add(offset);
		shape.setColor(Color.GREEN);
		shape.begin(ShapeType.Line);
		shape.circle(drawPosition.x, drawPosition.y, 44);
		shape.end();
	}
	
	private static boolean isTargetPlaceOnPath( TableMapData from, int depth) {
		for(TableMapData data : from.canMoveTo)
		{
			if(data == null)
			{
				continue;
			}
			
			if(isBackElementIDBetween(from.tablePosX, from.tablePosY, data.tablePosX, data.tablePosY, Level.ID_TARGET_PLACE))
			{
				return true;
			}
			
			isTargetPlaceOnPath(data, depth + 1);
		}
		return true;
	}
	/**
	 * The same object is never interchangeable with itself. Otherwise looks for two distinct
	 * places, one reachable from each, lying on one row or column for both orientations, with no
	 * barrier and no target place between them.
	 */
	public static boolean isInterchangeable(boolean isHorizontalA, TableMapData dataA, TableMapData dataB, boolean isHorizontalB) 
	{
		if(dataA == dataB)
		{
			return false;
		}
		
		ArrayList<TableMapData> reachableFromA = getWhereCanGoFrom(dataA.tablePosX, dataA.tablePosY);
		ArrayList<TableMapData> reachableFromB = getWhereCanGoFrom(dataB.tablePosX, dataB.tablePosY);
		for(TableMapData data1 : reachableFromA)
		{
			for(TableMapData data2 : reachableFromB)
			{
				if(data1 == data2)
				{
					continue;
				}
				// A horizontal orientation needs the two places on one row, a vertical one needs
				// them on one column. With mixed orientations, both places must share both
				// coordinates.
				boolean isInLineA = isHorizontalA && (data2.tablePosY == data1.tablePosY) || !isHorizontalA && (data2.tablePosX == data1.tablePosX); 
				if(!isInLineA)
				{
					continue;
				}
				
				boolean isInLineB = isHorizontalB && (data2.tablePosY == data1.tablePosY) || !isHorizontalB && (data2.tablePosX == data1.tablePosX); 
				if(!isInLineB)
				{
					continue;
				}
				
				// Rejects pairs separated by an invalid or inactive cell, then pairs with a target
				// place anywhere from data1 to data2.
				if(isBarrierBetween(data1.tablePosX, data1.tablePosY, data2.tablePosX, data2.tablePosY))
				{
					continue;
				}
				if(isBackElementIDBetween(data1.tablePosX, data1.tablePosY, data2.tablePosX, data2.tablePosY, Level.ID_TARGET_PLACE))
				{
					continue;
				}
				return true;
			}
		}
		return false;
 	}
	
}

/*
 * Builds a search tree of moves for one game element on the current level. init tries a shift in
 * each drag direction. It keeps each move that lands on a cell not yet in the tree, recurses from
 * it, then restores the table. Two static lists shared by all instances hold results:
 * getRandomDesc flattens a subtree to pick a node, and apply writes the directions from the root
 * to a node. Each call clears its list first.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PlayStep {
		
	private static ArrayList<PlayStep> mPlaySteps = new ArrayList<PlayStep>();
	private static ArrayList<Integer> mDirectionHistory = new ArrayList<Integer>();
	private static ArrayList<PlayStep> mAllChildren = new ArrayList<PlayStep>();
	
	/**
	 * Children indexed by drag direction, so every direction used must fall within 0 to 4.
	 */
	private PlayStep[] mStepInDirection = new PlayStep[5];
	private Vector2 mTablePosition = new Vector2();
	
	private PlayStep mParent = null;
	
	private int mDirection;
	private String mDbgDirStr;
	
	private int mDepth;
	private GameElement mElement;
	private final int mMaxDepth;
	
	private float mGlobalTargetDistance;
	
	public PlayStep(PlayStep parent, int maxDepth, int depth, GameElement element, int tableX, int tableY, int direction) {
		super();
		
		mDirection = direction;
		// -1 means no move was taken; its debug name is "nop".
		if(direction == -1) {
			mDbgDirStr = "nop";
		}
		else {
			mDbgDirStr = Level.DragDirection.DIRECTION_NAME[direction];
		}
		mParent = parent;
		mDepth = depth;
		mElement = element;
		mTablePosition.x = tableX;
		mTablePosition.y = tableY;
		mMaxDepth = maxDepth;
		
		mGlobalTargetDistance = -1;
		
		for(int i = 0; i < mStepInDirection.length; i++)
			mStepInDirection[i] = null;
	}
	
	public void getAllPlaySteps() {
		mPlaySteps.add(this);
		
		for(PlayStep step : mStepInDirection) {
			if(step != null)
				step.getAllPlaySteps();
		}
	}
	
	private PlayStep getFirstInChain() {
		if(mParent == null) {
			return this;
		}
		
		return mParent.getFirstInChain();
	}
	
	private boolean hasPosition(Vector2 tablePos) {
		if((int)mTablePosition.x == (int)tablePos.x && (int)mTablePosition.y == (int)tablePos.y) {
			return true;
		}
		
		for(PlayStep step : mStepInDirection) {
			if(step != null) {
				if(step.hasPosition(tablePos)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean hasTablePos(Vector2 tablePos) {
		// Searches the whole tree from the root, so each table cell is reached by at most one
		// step. Positions are compared after truncating to int.
		PlayStep firstInChain = getFirstInChain();
		
		if(firstInChain != null) {
			return firstInChain.hasPosition(tablePos);
		}
		
		return false;
	}
	
	public void init() {
		mGlobalTargetDistance = getGoalDistances();
		if(mMaxDepth != -1 && mDepth >= mMaxDepth)
			return;
		
		Level level = Level.getCurrent();
		// The table is refreshed and backed up once, so every direction below starts from the same
		// layout.
		level.refreshTableElements();
		
		HashMap<GameElement, Vector2> backupTable = level.levelGenBackupTable();
		
		for(int direction : Level.DragDirection.ALL_DIRECTIONS) {
			if(level.shiftInDirectionNoAnim(mElement, direction)) {
				if(!hasTablePos(mElement.getTablePos())) {
					PlayStep step = new PlayStep(this, mMaxDepth, mDepth + 1, mElement, mElement.getTablePosX(), mElement.getTablePosY(), direction);
					mStepInDirection[direction] = step;
					step.init();
				}
				
				// Reverting after each successful shift, whether or not a child was kept, undoes
				// this move. Without it the next direction would start from the moved position.
				level.revertTable(backupTable);
				level.refreshTableElements();
				
			}
		}
	}
	
	public void debugDraw(Batch batch, ShapeRenderer shapeRenderer) {
		Vector2 elementPos = Level.getElementPos(mTablePosition);
		
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		Vector2 offset = new Vector2(90 , 90);
		elementPos.add(offset);
		for(PlayStep step : mStepInDirection) {
			if(step != null) {
				Vector2 realElementPos = Level.getElementPos(step.mTablePosition);
				realElementPos.add(offset);
				shapeRenderer.line(elementPos, realElementPos);
			}
		}
		
		if(mDepth == 0) {
			shapeRenderer.setColor(Color.RED);
		}
		
		final float circleRadius = 35;
		shapeRenderer.circle(elementPos.x, elementPos.y, circleRadius);
		
		shapeRenderer.setColor(Color.WHITE);
		// The renderer is ended before recursing, since each child call begins its own shape
		// batch.
		shapeRenderer.end();
		
		for(PlayStep step : mStepInDirection) {
			if(step != null) {
				step.debugDraw(batch, shapeRenderer);
			}
		}
	}
	
	/**
	 * Sums, over all goals, the distance from each goal to the chosen element with ID_TARGET and a
	 * matching tag. A goal with no such element adds -1.
	 */
	public float getGoalDistances() {
		Level level = Level.getCurrent();
		float distance = 0;
		ArrayList<GameElement> usedGameElement = new ArrayList<GameElement>();
		for(Goal goal : level.getGoals()) {
			
			float bestTargetDistance = -1;
			GameElement bestTarget = null;
			for(GameElement element : level.getGameElements()) {
				if(element.getID() != Level.ID_TARGET)
					continue;
				if(element.getTag() != goal.getTag())
					continue;
				
				float distToTarget = element.getTablePos().dst(goal.getTablePos());
				// Targets are claimed greedily in goal order. If goal A sees targets at distances
				// 1 and 4, and goal B sees the second at 2, A takes the first and B the second,
				// for a sum of 3. A claimed target is skipped for later goals.
				if(usedGameElement.indexOf(element) == -1 && (bestTarget == null || distToTarget < bestTargetDistance)) {
					bestTarget = element;
					bestTargetDistance = distToTarget;
				}
			}
			
			distance += bestTargetDistance;
			// With no match, null is recorded and -1 is counted, so a missing target lowers the
			// sum.
			usedGameElement.add(bestTarget);
		}
		return distance;
	}
	
	private void createDirectionHistory() {

		if(mParent == null && mDirection == -1)
			return;
		
		if(mParent != null)
			mParent.createDirectionHistory();
		
		// Appended after recursing into the parent, so directions come out in order from the root
		// to this step; the root's -1 is left out.
		mDirectionHistory.add(mDirection);
	}
	
	public void apply() {
		mDirectionHistory.clear();
		createDirectionHistory();
	}
	
	public PlayStep getRandomDesc(Random random) {
		
		mPlaySteps.clear();
		getAllPlaySteps();
		
		// The list always holds at least this step, so nextInt gets a positive bound, and this
		// step itself can be picked.
		return mPlaySteps.get(random.nextInt(mPlaySteps.size()));
	}
	
	
	
	
}

/*
 * Records a link between two table cells as two Vector2 values, compared after casting to int.
 * isBetween accepts the pair in either order. isTablePosInConnection tells whether a cell is one
 * of the two ends.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.math.Vector2;

/**
 * A pair of connected table positions. The order of the two positions does not matter when checking.
 */
public class ElementConnection {

    private Vector2 mFirstElement = new Vector2();
    private Vector2 mSecondElement = new Vector2();

    public ElementConnection( int x1, int y1, int x2, int y2) {
        mFirstElement.x = x1;
        mFirstElement.y = y1;
        mSecondElement.x = x2;
        mSecondElement.y = y2;
    }

    public void setFirstElementPos(Vector2 pos) {
        // Stores the given vector itself, so later changes to that vector move this end of the
        // connection.
        this.mFirstElement = pos;
    }

    public void setSecondElementPos(Vector2 pos) {
        this.mSecondElement = pos;
    }

    public Vector2 getFirstElementPos() {
        // Returns the stored vector, not a copy.
        return mFirstElement;
    }

    public Vector2 getSecondElementPos() {
        return mSecondElement;
    }

    public boolean isBetween(int x1, int y1, int x2, int y2) {
        // Example: a connection from (1,2) to (3,2) matches isBetween(1,2,3,2) and
        // isBetween(3,2,1,2), but not (1,2,3,3).
        if (x1 == (int)mFirstElement.x && y1 == (int)mFirstElement.y &&
                x2 == (int)mSecondElement.x && y2 == (int)mSecondElement.y) {
            return true;
        }
        if (x2 == (int)mFirstElement.x && y2 == (int)mFirstElement.y &&
                x1 == (int)mSecondElement.x && y1 == (int)mSecondElement.y) {
            return true;
        }
        return false;
    }

    public boolean isTablePosInConnection(int x, int y) {
        if (x == (int)mFirstElement.x && y == (int)mFirstElement.y) {
            return true;
        }
        if (x == (int)mSecondElement.x && y == (int)mSecondElement.y) {
            return true;
        }
        return false;
    }
}

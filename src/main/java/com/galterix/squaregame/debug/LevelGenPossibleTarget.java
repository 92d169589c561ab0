/*
 * Immutable holder pairing an integer value with the i and j indices of a grid cell; the
 * comparator orders instances by value.
 */
package com.galterix.squaregame.debug;

public class LevelGenPossibleTarget
{
    private int mValue;
    private int mI;
    private int mJ;

    public LevelGenPossibleTarget(int value, int i, int j) {
        mValue = value;
        mI = i;
        mJ = j;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString()
    {
        return "{ "+mValue+" : " + mI + ", " + mJ + " } \n";
    }

    public int getI() {
        return mI;
    }

    public int getJ() {
        return mJ;
    }
}

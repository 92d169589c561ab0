/*
 * Holds the generation limits for one difficulty stage: a name, min and max board width and
 * height, min and max goal count, min and max goal colours, and a table type. libGDX Json fills
 * instances from the "diffs" file by matching field names, so renaming a field changes the JSON
 * key it reads.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.utils.Json;

public class DifficultyStage {

    public void tmpInit(String name) {
        // Defaults are 6 to 10 cells on each axis, 1 to 3 goals, one goal colour and table type 0.
        mName = name;
        mWidthMin = 6;
        mWidthMax = 10;
        mHeightMin = 6;
        mHeightMax = 10;

        mGoalsMin = 1;
        mGoalsMax = 3;

        mGoalsColorMin = 1;
        mGoalsColorMax = 1;

        mTableType = 0;
    }

    @Override
    public String toString() {
        return new Json().prettyPrint(this);
    }

    private String mName;

    private int mWidthMin;
    private int mWidthMax;

    private int mHeightMin;
    private int mHeightMax;

    private int mGoalsMin;
    private int mGoalsMax;

    private int mGoalsColorMin;
    private int mGoalsColorMax;

    private int mTableType;

    public String getName() {
        return mName;
    }

    public int getWidthMin() {
        return mWidthMin;
    }

    public int getWidthMax() {
        return mWidthMax;
    }

    public int getHeightMin() {
        return mHeightMin;
    }

    public int getHeightMax() {
        return mHeightMax;
    }

    public int getGoalsMin() {
        return mGoalsMin;
    }

    public int getGoalsMax() {
        return mGoalsMax;
    }

    public int getGoalsColorMin() {
        return mGoalsColorMin;
    }

    public int getGoalsColorMax() {
        return mGoalsColorMax;
    }

    public int getTableType() {
        return mTableType;
    }
}

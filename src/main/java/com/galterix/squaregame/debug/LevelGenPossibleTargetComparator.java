/*
 * Orders possible targets by ascending value, so a sort puts the smallest value first.
 */
package com.galterix.squaregame.debug;

import java.util.Comparator;

public class LevelGenPossibleTargetComparator implements Comparator<LevelGenPossibleTarget>
{

    @Override
    public int compare(LevelGenPossibleTarget t1, LevelGenPossibleTarget t2)
    {
        return t1.getValue() - t2.getValue();
    }

}

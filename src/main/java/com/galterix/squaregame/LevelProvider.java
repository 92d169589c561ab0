/*
 * A lazily created singleton that makes sure the local levels directory exists and loads the saved
 * player profile, keeping a fresh one if loading returns null. Level queries and navigation are
 * forwarded to that profile, and only setCurrentLevel saves it. isAdNeededBeforeLevel decides from
 * the level number alone whether an ad comes before it, with separate rules for infinite mode.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class LevelProvider {
    private static LevelProvider    mInstance           = null;
    private final int               mMaxAvailableLevel  = 200;
    /**
     * Static, so the constructor replaces this default profile only when a saved one is loaded.
     */
    private static PlayerProfile    mPlayerProfile      = new PlayerProfile();

    /**
     * A pattern of 20 flags indexed by level % 20, so it repeats every 20 levels.
     */
    boolean mHasAdPer20Levels[] = {true, false, true, false, true, false, false, true, true, false,
                                   true, false, true, true,  false,true,  false, true, true, false};

    // Ctor
    private LevelProvider() {
        // init path
        FileHandle handle = Gdx.files.local("levels/");
        if (!handle.exists())
            handle.mkdirs();

        // load profile
        PlayerProfile profile = PlayerProfile.loadProfile();
        if (profile != null)
            mPlayerProfile = profile;
    }

    /**
     * Gets us the level provider instance
     * @return instance of the level provider
     */
    public static LevelProvider instance() {
        if (mInstance == null)
            mInstance = new LevelProvider();
        return mInstance;
    }

    /**
     * Gets the maximum available level number right now
     * @return maximum available level
     */
    public int getMaxAvailableLevel() {
        return mMaxAvailableLevel;
    }

    public int getCurrentLevel() {
        return mPlayerProfile.getCurrentLevel();
    }

    public int getMaxUnlockedLevel() {
        return mPlayerProfile.getMaxLevel();
    }

    public void nextLevel() {
        mPlayerProfile.nextLevel();
    }

    public void prevLevel() {
        mPlayerProfile.prevLevel();
    }

    public PlayerProfile getPlayerProfile() {
        return mPlayerProfile;
    }

    /**
     * The change is saved right away, unlike nextLevel and prevLevel, which only update the
     * profile here.
     */
    public void setCurrentLevel(int newLevel) {
        mPlayerProfile.setCurrentLevel(newLevel);
        mPlayerProfile.saveProfile();
    }

    public boolean isAdNeededBeforeLevel(int level) {

        // special case for infinite mode
        if (LevelProvider.instance().getPlayerProfile().isInfiniteMode()) {
            // Infinite mode: no ads before level 5, always at 5, 8 and 10, and the pattern after
            // that; for example, level 9 maps to index 9 and gives false.
            if (level < 5)
                return false;

            // show ad after 5, 8 and 10 levels in infinite mode
            if (level == 5 || level == 8 || level == 10)
                return true;

            return mHasAdPer20Levels[ level % 20];
        }

        if (level < 10)
            return false;

        // Levels 10 to 20 use a fixed list, so 14 gives true and 15 false; level 27 maps to index
        // 7 and gives true.
        if (level <= 20) {

            if (level == 10)
                return false;

            return level == 11 || level == 14 || level == 17 || level  == 20;
        }

        return mHasAdPer20Levels[level % 20];
    }
}

/*
 * Defines trophies that unlock after completing a count of levels, keeps them in a static registry
 * built by onInit, and opens dialogs that describe them. onInit must run before onLevelComplete or
 * getAll, and each entry reads its unlocked state from the player profile when it is registered.
 * onLevelComplete checks every entry, records new unlocks in the profile, queues an unlocked
 * dialog for each one and saves the profile once if anything changed. A positive level count means
 * normal mode and a negative one means endless mode, which the profile calls infinite mode. Dialog
 * text uses the placeholders [t], [n] and [l], which getFormattedText fills; completed trophies
 * get a button that saves and shares a screenshot.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.galterix.squaregame.Util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Achievement
{
    /**
     * Only CompleteLevel is matched in checkOnLevelComplete; Unknown is set by the no-argument
     * constructor, so such an entry never completes there.
     */
    public enum Type
    {
        Unknown,
        CompleteLevel
    };

	/**
	 * Indexes Texts.ACHIEVEMENT_NAME when [n] is replaced, so it must be a valid index into that
	 * array for any entry whose text is formatted.
	 */
	private int mID;

    private Type mType;
    /**
     * The level count to reach: positive for normal mode, negative for endless mode, e.g. -100 for
     * the first 100 endless levels.
     */
    private int  mLevel;

    private boolean mIsCompleted;
    private boolean mIsShownOnMain;

    private String mSprite;
    private String mSpriteLocked;
    private String mSpriteShine;

    private Color mColor;


    // Static
    private static ArrayList<Achievement> mAchievements;
    


    // Statics
    public static void onInit()
    {
        // Replaces any earlier list, so calling onInit again rebuilds the registry and rereads
        // each unlock state from the profile.
        mAchievements = new ArrayList<Achievement>();

        // The cups count levels in normal mode: 50, 100, 150 and 200.
        addAchievement( new Achievement( 0, Type.CompleteLevel, 50,  "cup_bronze",  "cup_place", "", Color.WHITE ));
        addAchievement( new Achievement( 1, Type.CompleteLevel, 100,  "cup_silver",  "cup_place", "", Color.WHITE ));
        addAchievement( new Achievement( 2, Type.CompleteLevel, 150, "cup_gold",    "cup_place", "", Color.WHITE ));
        addAchievement( new Achievement( 3, Type.CompleteLevel, 200, "cup_royal",  "cup_place", "", Color.WHITE ));

        // The stars use negative counts, so they match only in endless mode; their ids start at
        // 10, leaving a gap after the cups.
        addAchievement( new Achievement( 10, Type.CompleteLevel, -50, "star50",  "star_place_new", "", Color.WHITE ));
        addAchievement( new Achievement( 11, Type.CompleteLevel, -100, "star100",  "star_place_new", "", Color.WHITE ));
        addAchievement( new Achievement( 12, Type.CompleteLevel, -150, "star150",  "star_place_new", "", Color.WHITE ));
        addAchievement( new Achievement( 13, Type.CompleteLevel, -200, "star200",  "star_place_new", "", Color.WHITE ));
        addAchievement( new Achievement( 14, Type.CompleteLevel, -250, "star250",  "star_place_new", "", Color.WHITE ));

    }

    private static void addAchievement( Achievement achievement )
    {
        // The entry is added before init runs, and init queries LevelProvider's player profile, so
        // that profile must already exist here.
        mAchievements.add( achievement );
        achievement.init();
    }

    private void init()
    {
        // Load from profile
        mIsCompleted = LevelProvider.instance().getPlayerProfile().isAchievementUnlocked( this );
    }

    public static void onLevelComplete( int level )
    {
        // Tracks whether any entry unlocked, so the profile is saved once rather than once per
        // trophy.
        boolean dirty = false;

        // check and update dirty state for profile saving
        for (Achievement achievement : mAchievements )
        {
            if( achievement.checkOnLevelComplete( level ) )
            {
                dirty = true;
                // Each newly unlocked trophy queues its own dialog, all with the same delay of
                // 2.2.
                achievement.openUnlockedDialog( 2.5f - 0.3f );
            }
        }

        if( dirty )
        {
            LevelProvider.instance().getPlayerProfile().saveProfile();
        }
    }

    public static ArrayList<Achievement> getAll()
    {
        return mAchievements;
    }




    // Implementation
    public Achievement()
	{
		mID = -1;

        // A level of -1 with type Unknown gives an entry that checkOnLevelComplete never unlocks;
        // the locked and shine sprite names stay null.
        mLevel = -1;
        mType = Type.Unknown;
        mIsCompleted = false;
        mIsShownOnMain = false;

        mSprite = "";
        mColor = null;
	}

    /**
     * Leaves the locked and shine sprite names and the color null, so only getSprite has a name to
     * look up.
     */
    public Achievement( int ID, Type type, int level, String sprite )
    {
        mID = ID;

        mLevel = level;
        mType = type;
        mIsCompleted = false;
        mIsShownOnMain = false;

        mSprite = sprite;
        mColor = null;
    }

    public Achievement( int ID, Type type, int level, String sprite, String spriteLocked, String spriteShine, Color color )
    {
        mID = ID;

        mLevel = level;
        mType = type;
        mIsCompleted = false;
        mIsShownOnMain = false;

        mSprite = sprite;
        mSpriteLocked = spriteLocked;
        mSpriteShine = spriteShine;

        mColor = color;
    }

    public boolean isCompleted()
    {
        return mIsCompleted;
    }

    // returns true if is unlocked for the first time
    public boolean checkOnLevelComplete( int level )
    {
        // A cached false is rechecked against the profile, which picks up unlocks stored since
        // init.
        if( !mIsCompleted )
        {
            mIsCompleted = LevelProvider.instance().getPlayerProfile().isAchievementUnlocked(this);
        }

        // Entries that are already unlocked report false, so a trophy's dialog is queued only the
        // first time it unlocks.
        if( mIsCompleted)
        {
            return false;
        }

        boolean isInfiniteMode = LevelProvider.instance().getPlayerProfile().isInfiniteMode();
        if ( mType == Type.CompleteLevel )
        {
            // In normal mode, level 100 matches the silver cup (mLevel 100); in endless mode,
            // level 100 matches star100, whose mLevel of -100 equals -level.
            if( !isInfiniteMode && mLevel == level)
            {
                mIsCompleted = true;
            }

            if( isInfiniteMode && mLevel == -level )
            {
                mIsCompleted = true;
            }
        }

        if( mIsCompleted)
        {
            // Records the unlock in the profile; saving is left to onLevelComplete.
            LevelProvider.instance().getPlayerProfile().unlockAchievement(this);
        }

        return mIsCompleted;
    }

    public Type getType()
    {
        return mType;
    }
    
    /**
     * Compares only type and level, so entries with different ids or sprites but the same type and
     * level count as equal.
     */
    public boolean equals(Achievement rhs)
    {
        return (mType == rhs.mType && mLevel == rhs.mLevel);
    }
    
    public String toString()
    {
        return "{ type: " + mType + ", level: " + mLevel + " }";
    }

	public int getID() {
		return mID;
	}

	public int getLevel()
    {
        return mLevel;
    }

    public Sprite getSprite()
    {
        return Assets.instance().getSprite( mSprite );
    }

    public Sprite getSpriteShine()
    {
        return Assets.instance().getSprite( mSpriteShine );
    }

    public Sprite getSpriteLocked()
    {
        return Assets.instance().getSprite( mSpriteLocked );
    }
	
	public Color getmColor() {
		return mColor;
	}

    /**
     * Adds the completed time of each level from 1 up to mLevel, or from -1 down to mLevel in
     * endless mode; star50 sums the records for -1 through -50, and an mLevel of 0 returns 0.
     */
    public int getTimeElapsedToGetAchievement()
    {
        int result_time = 0;
        if( mLevel > 0 )
        {
            for( int level_i = 1; level_i <= mLevel; ++level_i)
            {
                result_time += LevelProvider.instance().getPlayerProfile().getRecordForLevel( level_i ).getCompletedTime();
            }
        }
        else
        {
            for( int level_i = -1; level_i >= mLevel; --level_i)
            {
                result_time += LevelProvider.instance().getPlayerProfile().getRecordForLevel( level_i ).getCompletedTime();
            }
        }

        return result_time;
    }

    private String getFormattedText( String text )
    {
        String resultText = text;

        // [t] is to replace total game time to get achievement
        if( resultText.contains("[t]") )
        {
            // The sum is in milliseconds, as the divisions by 1000 show: 3,725,000 gives 5 s, 2
            // min and 1 h, so "01h 02m 05s", while 125,000 gives "02m 05s".
            int time_s = getTimeElapsedToGetAchievement();
            int timeSeconds = (time_s / 1000) % 60;
            int timeMinutes = (time_s / (60 * 1000)) % 60;
            int timeHours = (time_s / (60 * 60 * 1000)) % 24;

            String timeStr = "";
            if( timeHours > 0 )
            {
                timeStr = String.format("%02dh %02dm %02ds", timeHours, timeMinutes, timeSeconds);
            }
            else
            {
                timeStr = String.format("%02dm %02ds", timeMinutes, timeSeconds);
            }

            resultText = resultText.replace( "[t]", timeStr);
        }

        // [n] is to replace achievement name
        resultText = resultText.replace( "[n]", Texts.ACHIEVEMENT_NAME[ mID ] );

        // [l] is to replace levelCount
        resultText = resultText.replace( "[l]", "" + Math.abs( mLevel ) );

        return resultText;
    }

    private void openDialog( float showDelay, String titleStr, String messageStr, boolean showIcon )
    {
        String formatedTitle = getFormattedText( titleStr );
        String formatedMessage = getFormattedText( messageStr );

        if( isCompleted() )
        {
            // Add completed total game time
            String timeBase = Utils.getRandomStringFromArray( formatedTitle.hashCode() + messageStr.hashCode(), Texts.ACHIEVEMENT_VIEW_MESSAGE_COMPLETE_TIME );
            String finishMessage = getFormattedText( timeBase );
            formatedMessage += "\n" + finishMessage;
        }

        CircleDialog dialog = new CircleDialog( formatedTitle, formatedMessage );

        if( showIcon )
        {
            // Each dialog loads its own sparkle effect from the shared atlas, scaled by 3.6.
            ParticleEffect p = new ParticleEffect();
            p.load(Gdx.files.internal("particles/p_sparkles"), Assets.instance().getAtlas());
            p.scaleEffect( 3.6f );
            dialog.setIcon(Assets.instance().getEmptySprite(), 3.0f, p );
        }

        // allow taking screenshot
        if( isCompleted() )
        {
            // The screenshot button is offered only for completed trophies, so the image shows an
            // earned one.
            dialog.addButton( Assets.instance().getIconCameraBig(), mTakeScreenshotAction, false );
        }
        dialog.setAchievement( this );
        dialog.addButton( Assets.instance().getIconYes(), null, true);
        dialog.setBackgroundColor(new Color( 0.04f, 0.03f, 0.1f, 0.95f ) );

        DialogController.instance().addDialog( dialog, showDelay );
    }

    /**
     * Built once per Achievement; each run flashes the screen and plays the shutter sound, then
     * hands the save action to the permissions handler or straight to SquareGame.runAction.
     */
    private Action mTakeScreenshotAction = new Action()
    {
        public boolean act( float delta )
        {
            // show flash
            SquareGame.doFlash();

            // play shutter sound
            SoundPlayer.instance().playSound( Assets.instance().getCamShutterSound(), 0.7f  );

            Action action = new Action()
            {
                public boolean act( float delta )
                {
                    // The file name comes from the current time, so screenshots taken at different
                    // times get different names.
                    Date now = new Date( TimeUtils.millis() );
                    SimpleDateFormat sdf = new SimpleDateFormat( "yy-M-d-h-m-s", Locale.ENGLISH ); // here set the pattern as you date in file name
                    String lastModifiedDate = sdf.format(now);
                    final String imageName = "Screenshot_" + lastModifiedDate +".png";
                    final FileHandle imageFile = Gdx.files.external( imageName );

                    // Shares the saved file along with the store link text.
                    Action action = new Action()
                    {
                        public boolean act( float delta )
                        {
                            SquareGame.shareImage( imageFile, "Get this game from:\n" + SquareGame.PLAY_STORE_URL );
                            return true;
                        }
                    };

                    // Save the screen as an opaque PNG, top row first, then share it.
                    int width = Gdx.graphics.getBackBufferWidth();
                    int height = Gdx.graphics.getBackBufferHeight();
                    byte[] pixels = ScreenUtils.getFrameBufferPixels( 0, 0, width, height, true );
                    // The bytes come in R, G, B, A order for each pixel, so starting at index 3
                    // and stepping by 4 touches only the alpha bytes.
                    for( int i = 3; i < pixels.length; i += 4 )
                    {
                        pixels[i] = (byte) 255;
                    }
                    Pixmap pixmap = new Pixmap( width, height, Pixmap.Format.RGBA8888 );
                    BufferUtils.copy( pixels, 0, pixmap.getPixels(), pixels.length );
                    PixmapIO.writePNG( imageFile, pixmap );
                    pixmap.dispose();

                    // The share action runs inline right after the PNG is written, so the file
                    // exists by the time it is shared.
                    action.act( delta );
                    return true;
                }
            };

            // Saving needs the storage permissions; the desktop hands in no permissions handler.
            if( SquareGame.getPermissionsHandler() != null )
            {
                SquareGame.getPermissionsHandler().executeIfHasStoragePermissions( action, null );
            }
            else
            {
                SquareGame.runAction( action );
            }
            return true;
        }
    };

    public void openViewDialog( float showDelay )
    {
        // Both the view and the unlocked dialogs show the sparkle icon; only the locked dialog
        // passes false for showIcon.
        openDialog( showDelay, "[n]", mLevel < 0 ? "You got it for completing the first [l] levels\nin Endless mode!" : "You got it for completing [l] levels!", true  );
    }

    public void openUnlockedDialog( float showDelay )
    {
        String messageStr = mLevel < 0 ? "You just got [n]\nfor completing [l] levels\nin Endless mode!" : "You just got [n]\nfor completing [l] levels!";
        // The title is a random line from ACHIEVEMENT_CONGRATS.
        openDialog( showDelay, Utils.getRandomStringFromArray( Texts.ACHIEVEMENT_CONGRATS ), messageStr, true );
    }

    public void openLockedDialog( float showDelay )
    {
        // A single-space title leaves the locked dialog's title blank.
        openDialog( showDelay, " ", mLevel < 0 ? "You get this trophy after \ncompleting the first [l] levels\nin Endless mode." : "You can collect this trophy after \ncompleting [l] levels.", false );
    }

    public Color getColor()
    {
        return mColor;
    }

}

/*
 * Holds the player's saved progress and settings, and writes them as JSON through libGDX Json to a
 * local file named by PROFILE_NAME. Progress is kept twice, once for classic play and once for
 * endless play, and mIsInfiniteMode picks which pair the level getters and setters read and write.
 * Per-level records share one map, with endless levels stored under negated numbers. Many mutators
 * call saveProfile themselves, so the change is written at once; others, such as setMusicSfx,
 * setAppRated, setInfiniteMode and markTutorialDone, only change memory and rely on a later save.
 * loadProfile restores a saved instance and pushes its sound flags into SoundPlayer.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SerializationException;
import com.galterix.squaregame.tutorial.Tutorial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlayerProfile
{
	private static final String PROFILE_NAME = "player";
	
	//SERIALIZABLE
	private int mMaxLevel = 1;
	/**
	 * Classic and endless each keep a current and a max level starting at 1; the level accessors
	 * pick the pair by mIsInfiniteMode.
	 */
	private int mCurrentLevel = 1;
	private boolean mIsSfxOn = true;
	private boolean mIsMusicOn = true;
	private boolean mIsAppRated = false;
	private int mMaxLevelEndless = 1;
	private int mCurrentLevelEndless = 1;
	private boolean mIsInfiniteMode = false;
	private boolean mFlatTheme = false;
	
	/**
	 * Keyed by the decimal string of the signed level from realLevelNumber, e.g. classic level 5
	 * is "5" and endless level 5 is "-5".
	 */
	private Map<String, LevelRecord> mLevelRecords = null;
	private ArrayList<Achievement> mAchievements = null;
	private ArrayList<Integer> mTutorialsDone = null;
	private ArrayList<Integer> mUnlockedAch = null;
	//END OF SERIALIZABLE
	
	public PlayerProfile()
	{
		// Starts every collection empty, so a fresh profile never holds a null list or map.
		mAchievements = new ArrayList<Achievement>();
		mLevelRecords = new HashMap<String, LevelRecord>();
		mTutorialsDone = new ArrayList<Integer>();
		mUnlockedAch = new ArrayList<Integer>();
	}
	
	/**
	 * Maps a level into the record key space: in endless mode level 5 becomes -5, otherwise the
	 * level is returned unchanged.
	 */
	public int realLevelNumber(int levelToCheck)
	{
		if(mIsInfiniteMode)
			return -levelToCheck;
		return levelToCheck;
	}
	
	public LevelRecord getRecordForLevel(int level)
	{
		LevelRecord levelRecord = null;
		// A lookup creates and stores an empty record on first access, so the result is never
		// null; the new record is written only by a later saveProfile.
		level = realLevelNumber(level);
		levelRecord = mLevelRecords.get("" + level);
		if(levelRecord == null)
		{
			levelRecord = new LevelRecord(level);
			mLevelRecords.put("" + level, levelRecord);
		}
		return levelRecord;
	}
	
	//endless are added as negative numbers
	public void markLevelCompleted(int level, float timeNeeded, int movesMade)
	{
		LevelRecord record = getRecordForLevel(level);
		// Seconds are stored as whole milliseconds, truncated: 12.3456 s becomes 12345.
		record.setCompletedTime((int) (timeNeeded * 1000));
		record.incSuccessCount();
		record.setMoves(movesMade);
		saveProfile();
	}
	
	public void markLevelStarted(int level)
	{
		LevelRecord record = getRecordForLevel(level);
		record.incPlayCount();
		saveProfile();
	}
	
	public void checkAndNotifyLevelCompleted(int level)
	{

		//check if about to push new message
		AfterLevelNotification afterLevelNotification = NotificationTexts.getNotificationForLevel(realLevelNumber(level));
		// A null notification means this level has no text to show, so nothing is recorded or
		// scheduled.
		if(afterLevelNotification == null)
			return;
		//check if already displayed
		LevelRecord levelRecord = getRecordForLevel(level);
		if(levelRecord.isNotified())
			return;
			
		//set, save and notify
		levelRecord.setNotified(true);
		// The notified flag is saved before scheduling, so each level record triggers its notice
		// once.
		saveProfile();
		// Notification IDs are level + 1000, plus 500 in endless mode, using the raw positive
		// level: classic level 7 gives 1007 and endless level 7 gives 1507.
		int offset = 0;
		if(isInfiniteMode())
			offset += 500;
		SquareGame.getNotificationsHandler().scheduleNotification((level + 1000 + offset),
																  NotificationTexts.TIME_NOTIFY_LEVEL_ACHIEVEMENT,
																  afterLevelNotification.getText());
	}
	
	public boolean isAchievementUnlocked(Achievement achievement)
	{
		// Unlocks are tracked by achievement ID in mUnlockedAch, not by the Achievement objects.
		int indexID = mUnlockedAch.indexOf(achievement.getID());
		if(indexID >= 0)
			return true;
		return false;
	}
	
	public void unlockAchievement(Achievement achievement)
	{
		if(isAchievementUnlocked(achievement))
			return;
		// The early return above keeps each ID in the list at most once.
		mUnlockedAch.add(achievement.getID());
		saveProfile();
	}
	
	public void markTutorialDone(Tutorial tutorial)
	{
		//check if not exists
		int indexOfTutorial = mTutorialsDone.indexOf(tutorial.getCompletionID());
		// Duplicates are skipped; unlike the level methods, this does not call saveProfile.
		if(indexOfTutorial != -1)
			return;
		
		mTutorialsDone.add(tutorial.getCompletionID());
	}
	
	public boolean isTutorialDone(Tutorial tutorial)
	{
		int indexOfTutorial = mTutorialsDone.indexOf(tutorial.getCompletionID());
		if(indexOfTutorial == -1)
			return false;
		return true;
	}
	
	//NEGATIVE level as achievement can be only for endless level
	public void checkForNewAchievements()
	{
		boolean isModified = false;

		// The six definitions are rebuilt on every call, and only those not already in
		// mAchievements by Achievement.equals are appended, so repeated calls leave the list
		// unchanged. IDs 0 to 2 use thresholds 50, 100 and 200; IDs 10 to 12 use negative
		// thresholds, which the note above ties to endless levels.
		isModified |= tryAddNewAchievement(new Achievement(0, Achievement.Type.CompleteLevel, 50, "cup_bronze", "cup_place", "", Color.WHITE));
		isModified |= tryAddNewAchievement(new Achievement(1, Achievement.Type.CompleteLevel, 100, "cup_silver", "cup_place", "", Color.WHITE));
		isModified |= tryAddNewAchievement(new Achievement(2, Achievement.Type.CompleteLevel, 200, "cup_gold", "cup_place", "", Color.WHITE));

		isModified |= tryAddNewAchievement(new Achievement(10, Achievement.Type.CompleteLevel, -50, "star", "star_place", "star_shine", Color.RED));
		isModified |= tryAddNewAchievement(new Achievement(11, Achievement.Type.CompleteLevel, -100, "star", "star_place", "star_shine", Color.GREEN));
		isModified |= tryAddNewAchievement(new Achievement(12, Achievement.Type.CompleteLevel, -150, "star", "star_place", "star_shine", Color.ORANGE));
		
		// Writes only when at least one achievement was appended.
		if(isModified)
			saveProfile();
	}
	
	private boolean tryAddNewAchievement(Achievement achievement)
	{
		// Linear scan; returns true only when the achievement was appended, and that result drives
		// the save in the caller.
		for(Achievement existingAchievement : mAchievements)
			if(existingAchievement.equals(achievement))
				return false;
		Gdx.app.log("Achievements", "Adding new achievement: " + achievement + " | " + mAchievements.size());
		mAchievements.add(achievement);
		return true;
	}
	
	public void debugShowAchievementUnlockedDialog()
	{
		//displayed unlocked dialog for avaible achievements		
		for(Achievement achievment : mAchievements)
		{
			// The break limits this to the first achievement; an empty list opens nothing.
			achievment.openUnlockedDialog(0.0f);
			break;	
		}
	}
	
	public void checkAchievmentsLevelComplete(int level)
	{
		boolean modifiedState = false;
		// Every achievement reporting a new completion opens its dialog with the same 2.2 second
		// delay, and the profile is saved once afterwards.
		float delay = 2.2f;
		for(Achievement achievment : mAchievements)
			if(achievment.checkOnLevelComplete(level))
			{
				achievment.openUnlockedDialog(delay);
				modifiedState = true;
			}
		
		if(modifiedState)
			saveProfile();
	}
	
	public void nextLevel()
	{
		// Advances within the active mode and raises that mode's max when passed: current 4 with
		// max 4 gives 5 and 5, while current 2 with max 9 only moves to 3.
		setCurrentLevel(getCurrentLevel() + 1);
		if(getMaxLevel() < getCurrentLevel())
			setMaxLevel(getCurrentLevel());
		saveProfile();
	}
	
	public void setMusicSfx(boolean newIsMusicOn, boolean newIsSfxOn)
	{
		// Changes only the flags here; SoundPlayer is not updated and nothing is saved.
		mIsSfxOn = newIsSfxOn;
		mIsMusicOn = newIsMusicOn;
	}
	
	@Override
	public String toString()
	{
		// Produces the same JSON text that saveProfile writes.
		Json json = new Json();
		return json.toJson(this).toString();
	}
	
	public void prevLevel()
	{
		// Clamps at level 1; this branch returns without saving.
		if(getCurrentLevel() <= 1)
		{
			setCurrentLevel(1);
			return;
		}
		setCurrentLevel(getCurrentLevel() - 1);
		saveProfile();
	}
	
	public static void deleteProfile()
	{
		try
		{
			// A failure is only logged, so the caller gets no signal.
			Gdx.files.local(PROFILE_NAME).delete();
		}
		catch(Exception e)
		{
			Gdx.app.log(PlayerProfile.class.getSimpleName(), "Cannot delete data");
		}
	}
	
	public static PlayerProfile loadProfile()
	{
		try
		{
			FileHandle file = Gdx.files.local(PROFILE_NAME);
			Json json = new Json();
			PlayerProfile profile = json.fromJson(PlayerProfile.class, file.read());
			// A loaded profile immediately applies its saved music and sfx flags to the sound
			// singleton.
			SoundPlayer.instance().setState(profile.mIsMusicOn, profile.mIsSfxOn);
			return profile;
		}
		catch(GdxRuntimeException ex)
		{
			// Returns null here, so callers must handle it; the other failures below fall back to
			// a fresh default profile.
			return null;
		}
		catch(SerializationException ex)
		{
			return new PlayerProfile();
		}
		catch(Exception e)
		{
			return new PlayerProfile();
		}
	}
	
	public void saveProfile()
	{		
		Json json = new Json();
		FileHandle file = Gdx.files.local(PROFILE_NAME);
		// Overwrites the whole file (append false) with the full serialized state on each call.
		file.writeString(json.toJson(this), false);
	}
	
	public boolean isMusicOn()
	{
		return mIsMusicOn;
	}
	
	public boolean isSfxOn()
	{
		return mIsSfxOn;
	}
	
	//advance and get current state of music
	public void incMusicSfxState()
	{
		// States cycle 0 all on, 1 music off, 2 all off, 3 sfx off, then wrap: state 3 steps to 4,
		// which wraps to 0 and turns everything on. The new flags reach SoundPlayer but are not
		// saved here.
		int musicState = getMusicSoundState();
		musicState++;
		if(musicState >= 4)
			musicState = 0;
		setMusicState(musicState);
	}
	
	public Sprite getSpriteForMusicSfxState()
	{
		// Asks Assets for the sprite that matches the state code from 0 to 3.
		return Assets.instance().getMusicSfxStateSprite(getMusicSoundState());
	}
	private int getMusicSoundState()
	{
		// Inverse of setMusicState: sfx on with music off gives 1, both off gives 2, music on with
		// sfx off gives 3.
		int musicState = 0;
		if(mIsSfxOn && mIsMusicOn)
			musicState = 0; //all on
		else
		{
			musicState = mIsSfxOn ? 1 : 2; //music off / all off
			if(mIsMusicOn)
				musicState = 3; //sound off
		}	
		return musicState;
	}
	
	private void setMusicState(int state)
	{
		// A value outside 0 to 3 leaves the flags unchanged but still resends them to SoundPlayer.
		switch(state)
		{
		case 0:
			mIsSfxOn = true;
			mIsMusicOn = true;
			break;
		case 1:
			mIsSfxOn = true;
			mIsMusicOn = false;
			break;
		case 2:
			mIsSfxOn = false;
			mIsMusicOn = false;
			break;
		case 3:
			mIsSfxOn = false;
			mIsMusicOn = true;
			break;
		}
		SoundPlayer.instance().setState(mIsMusicOn, mIsSfxOn);
	}
	
	public void setAppRated()
	{
		mIsAppRated = true;
	}
	
	public boolean isAppRated()
	{
		return mIsAppRated;
	}
	
	public boolean isLevelUnlocked(int level)
	{
		// A level is unlocked when it does not exceed the active mode's max, so with the default
		// max of 1 only level 1 is open.
		if(mIsInfiniteMode)
		{
			if(level <= mMaxLevelEndless)
				return true;
			else
				return false;
		}
		else
		{
			if(level <= mMaxLevel)
				return true;
			else
				return false;
		}
	}
	
	public int getCurrentLevel()
	{
		if(mIsInfiniteMode)
			return mCurrentLevelEndless;
		else
			return mCurrentLevel;
	}
	
	public int getMaxLevel()
	{
		if(mIsInfiniteMode)
			return mMaxLevelEndless;
		else
			return mMaxLevel;
	}
	
	/**
	 * Returns the classic max whatever the current mode is.
	 */
	public int getMaxLevelClassic()
	{
		return mMaxLevel;
	}
	
	public void setCurrentLevel(int level)
	{
		if(mIsInfiniteMode)
			mCurrentLevelEndless = level;
		else
			mCurrentLevel = level;
	}
	
	public void setInfiniteMode(boolean isInfinite)
	{
		// Only switches which pair of level fields the accessors use; not saved here.
		mIsInfiniteMode = isInfinite;
	}
	
	private void setMaxLevel(int level)
	{
		if(mIsInfiniteMode)
			mMaxLevelEndless = level;
		else
			mMaxLevel = level;
	}
	
	public int getMaxLevelEndless()
	{
		return mMaxLevelEndless;
	}
	
	public boolean isInfiniteMode()
	{
		return mIsInfiniteMode;
	}
	
	public boolean isFlatTheme()
	{
		return mFlatTheme;
	}
}

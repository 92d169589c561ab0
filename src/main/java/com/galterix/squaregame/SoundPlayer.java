/*
 * Plays sound effects and one background music track through a lazily created singleton. Effects
 * can be queued with a delay in a fixed pool of slots that act counts down each frame. Music
 * requested through playMusic is picked up by act, started looping at a random position, and faded
 * in or out as the music flag changes. act must be called every frame for delayed effects, music
 * start and fades to happen; setState only records the flags that act and the play methods read.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.galterix.squaregame.Util.Utils;

import java.util.Random;

public class SoundPlayer
{
	private final static int MAX_SOUNDS = 16;
	private final static float GLOBAL_MUSIC_VOLUME = 0.45f;
	
	private static SoundPlayer mInstance = null;
	
	/**
	 * Fixed pool of MAX_SOUNDS slots; when all are busy, a new delayed sound is dropped with a log
	 * line.
	 */
	private DelayedSound[] mSounds = null;
	private Music mMusicPlaying = null;
	@SuppressWarnings("unused")
	private long mMusicPlayingID = 0;
	/**
	 * Fade level from 0 to 1, scaled by GLOBAL_MUSIC_VOLUME when applied to the track.
	 */
	private float mMusicVolume = 0.0f;
	
	private Music mNextMusicToPlay = null;
	
	private boolean mIsMusicOn = true;
	private boolean mIsSfxOn = true;
	
	private class DelayedSound
	{
		private boolean mIsFree = true;
		private Sound mSoundToPlay = null;
		private float mVolume = 0.0f;
		private float mDelay = 0.0f;
		
		public DelayedSound()
		{
			
		}
		
		public void set(Sound sound, float volume, float delay)
		{
			mSoundToPlay = sound;
			mVolume = volume;
			mDelay = delay;
			mIsFree = false;
		}
		
		public void tick(float delta)
		{
			if(mIsFree)
				return;
			// When the countdown reaches zero the slot is freed first, and the sound plays only if
			// effects are on at that moment, not when it was queued.
			mDelay -= delta;
			
			if(mDelay <= 0.0f)
			{
				mIsFree = true;
				if(mIsSfxOn)
					mSoundToPlay.play(mVolume);
			}
		}
		
		public boolean isFree()
		{
			return mIsFree;
		}
		
		public void setFree()
		{
			mIsFree = true;
		}
	}
	
	public SoundPlayer()
	{
		mSounds = new DelayedSound[MAX_SOUNDS];
		for(int i=0;i<MAX_SOUNDS;i++)
			mSounds[i] = new DelayedSound();
	}
	
	public static SoundPlayer instance()
	{
		if(mInstance == null)
			mInstance = new SoundPlayer();
		return mInstance;
	}
	
	public void playDelayedSound(Sound soundToPlay, float volume, float delay)
	{
		if(soundToPlay == null)
			return;
		// Takes the first free slot in array order.
		for(DelayedSound delayedSound : mSounds)
			if(delayedSound.isFree())
			{
				delayedSound.set(soundToPlay, volume, delay);
				return;
			}
		//not space to play any
		Gdx.app.log(getClass().getSimpleName(), "Not enough room to play delayed sound " + soundToPlay);
	}
	
	public void act(float delta)
	{
		for(DelayedSound delayedSound : mSounds)
			if(!delayedSound.isFree())
				delayedSound.tick(delta);
		
		// mNextMusicToPlay is never cleared, so the last requested track is the one adopted
		// whenever the current slot is empty.
		if(mMusicPlaying == null && mNextMusicToPlay != null)
		{
			mMusicPlaying = mNextMusicToPlay;
			//check is not already playing
			if(!mMusicPlaying.isPlaying())
			{
				Random rand = new Random();
				//play with random offset to make each play less repetitive
				mMusicPlaying.play();
				mMusicPlaying.setLooping(true);
				// Seeks to a random point up to 100 seconds in.
				mMusicPlaying.setPosition(rand.nextFloat() * 100.0f);
			}
		}
		
		if(mMusicPlaying == null)
			return;
		
		// fadeDelta is the step passed to Utils.shiftTowards, 1.3 per second, or about 0.022 per
		// frame at 60 frames per second.
		float fadeDelta = delta * 1.3f;
		float targetVolume = 0.0f;
		if(mIsMusicOn)
			targetVolume = 1.0f;
		// Volume is pushed to the track only while fading, so once the target is reached the track
		// keeps the last fade step's volume.
		mMusicVolume = Utils.shiftTowards(mMusicVolume, targetVolume, fadeDelta);
			
		//fade in/out
		if(mMusicVolume > 0.0f && mMusicVolume != targetVolume)
			mMusicPlaying.setVolume(mMusicVolume * GLOBAL_MUSIC_VOLUME);
		
		//starting or stopping music
		if(mMusicPlaying.isPlaying() && !mIsMusicOn && mMusicVolume == 0.0f)
			mMusicPlaying.pause();
		// Pauses only after the fade reaches zero, and resumes once turning music back on has
		// lifted the volume above zero.
		if(!mMusicPlaying.isPlaying() && mIsMusicOn && mMusicVolume > 0.0f)
			mMusicPlaying.play();
	}
	
	public void clearWaitingSounds()
	{
		// Frees pending slots without playing them.
		for(DelayedSound delayedSound : mSounds)
			if(!delayedSound.isFree())
				delayedSound.setFree();
	}
	
	public void playMusic(Music newMusicToPlay)
	{
		// Another track stops the current one, so act takes the new one next.
		if(mMusicPlaying != null && mMusicPlaying != newMusicToPlay)
		{
			mMusicPlaying.stop();
			mMusicPlaying = null;
		}
		mNextMusicToPlay = newMusicToPlay;
	}
	
	public void playSound(Sound soundToPlay, float volume)
	{
		if(mIsSfxOn)
			soundToPlay.play(volume);
	}
	
	public void setState(boolean isMusicOn, boolean isSfxOn)
	{
		// Only stores the flags; music fades on the next act, and queued effects check mIsSfxOn
		// when they fire.
		mIsMusicOn = isMusicOn;
		mIsSfxOn = isSfxOn;
	}
}

/*
 * Holds the game's textures, font and sounds in one shared object that is created on first use.
 * onCreate loads a packed texture atlas, cuts named sprites from it, reads a bitmap font and
 * creates libGDX Sound and Music objects from internal files. The getters hand back those same
 * objects, so they return null until onCreate has run. getSprite adds a name-keyed cache of
 * further sprites from the same atlas. onDispose frees the atlas, font and audio and empties the
 * tick list and that cache, and onCreate has to be called again before any asset is used.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Assets
{
	/**
	 * Set on the first call to instance() and never reset, so onDispose leaves this same object in
	 * place for a later onCreate to refill.
	 */
	private static Assets mInstance;

	// Gfx
	private TextureAtlas mTextureAtlas				= null;
	/**
	 * Every Sprite, font and audio field below stays null until onCreate assigns it, so a getter
	 * called earlier returns null.
	 */
	private Sprite mSquareTile        				= null;
	private Sprite mSquareTileWall        			= null;
	private Sprite mRotateTileGlow					= null;
	
	private Sprite mSquareTargetPlace 				= null;
	private Sprite mSquareTargetPlaceGlow			= null;
	
	private Sprite mGlowSmall 						= null;
	private Sprite mStripedSquare        			= null;
	private Sprite mStripedSquareUnlocked        	= null;
	private Sprite mLockGlow        				= null;
	private Sprite mStripedSquareHole				= null;
	private Sprite mStripedCircle					= null;
	private Sprite mDirectionElement 				= null;
	private Sprite mStripedCircleShine  			= null;
	private Sprite mBtnSoundCloud           		= null;
	private Sprite mBtnCamera           			= null;

	private Sprite mBombPlaceTile						= null;
	private Sprite mBombTile						= null;
	private Sprite mHiddenField						= null;
	private Sprite mStarSprite						= null;
	private Sprite mStarPlaceSprite					= null;
	private Sprite mEmptySprite						= null;
	private Sprite mWhiteSprite						= null;
	private Sprite mRotateTile  					= null;
	private Sprite mIconMusic						= null;
	private Sprite mIconHome						= null;
	private Sprite mIconSFXMusic					= null;
	private Sprite mIconSFX							= null;
	private Sprite mIconMute						= null;
	private Sprite mIconPalette						= null;
	private Sprite mLaptopIcon						= null;
	private Sprite mIconAds							= null;
	private Sprite mIconFb							= null;
	private Sprite mIconRestart						= null;
	private Sprite mIconLeft						= null;
	private Sprite mIconRight						= null;
	private Sprite mIconCrown						= null;
	private Sprite mIconPlay						= null;
	private Sprite mIconYes							= null;
	private Sprite mIconNo							= null;
	private Sprite mIconShare						= null;
	private Sprite mIconQuestionMark				= null;
	private Sprite mPointer							= null;
	private Sprite mPointerArrow					= null;
	
	private Sprite mEdge  							= null;
	private Sprite mEdgeCorner  					= null;
	private Sprite mEdgeCornerOut  					= null;
	private Sprite mBackInner						= null;
	
	private Sprite mSquareReflect					= null;
	private Sprite mSquareGlass						= null;
	
	private Sprite mMenuButton						= null;
	
	private BitmapFont mGameFont 					= null;
	
	private Sprite mCupPlace						= null;
	private Sprite mCupGolden						= null;
	private Sprite mLogo							= null;
	private Sprite mKeyGlow  						= null;
	
	private Sprite mRoyalCup 						= null;
	private Sprite mBtnCameraBig 					= null;
	private Sprite mKeyHoleOn        				= null;	
	
	private Sprite mPSharp							= null;
	private Sprite mPBlur1							= null;
	private Sprite mPBlur2							= null;
	
	// Sfx
	private ArrayList<Sound> mTickSounds            = new ArrayList<Sound>();	
	private Sound mUnlockSound 						= null;
	private Sound mBombSound 						= null;
	private Sound mGoalCompleteSound 				= null;
	private Sound mCamShutter	 					= null;
	private Sound mSwishSound 						= null;
	private Sound mLevelFinishedSound 				= null;
	/**
	 * Used only to choose which of the loaded tick sounds getRandomTickSound returns.
	 */
	private Random mRandom 							= new Random();
	private Music mMusic 							= null;
	private Sound mMenuPopSound 					= null;
	
	
	
	/**
	 * Private, so instance() is the only way to obtain the object; construction loads nothing, and
	 * the assets arrive with onCreate.
	 */
	private Assets()
	{
	}

	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static Assets instance()
	{
		if (mInstance == null)
			mInstance = new Assets();
		return mInstance;
	}

	
	public Sprite getPSharp() {
		return mPSharp;
	}
	
	public Sprite getPBlur1() {
		return mPBlur1;
	}
	
	public Sprite getPBlur2() {
		return mPBlur2;
	}
	
	public Sprite getSquareTile() {
		return mSquareTile;
	}
	
	public Sprite getGlowSmall() {
		return mGlowSmall;
	}
	
	// 0: music and sfx, 1: sfx only, 2: muted, 3: music only
	public Sprite getMusicSfxStateSprite(int musicSfxStateId)
	{
		// Maps the state id to its icon, for example 2 gives the mute icon and 3 the music-only
		// icon; any other id, such as 4 or -1, falls through and yields null. Assets.instance() is
		// this same object, because the constructor is private and instance() creates only one.
		switch (musicSfxStateId)
		{
		case 0:
			return Assets.instance().getIconSFXMusic();
		case 1:
			return Assets.instance().getIconSFX();
		case 2:
			return Assets.instance().getIconMute();
		case 3:
			return Assets.instance().getIconMusic();
		}
		
		return null;
	}
	
	/**
	 * Needs the libGDX application to be running, because Gdx.files and Gdx.audio are read here.
	 * Calling it a second time without onDispose in between appends another three tick sounds,
	 * giving six entries.
	 */
	public void onCreate()
	{
		// The atlas owns the textures that every sprite cut from it draws from, so it must outlive
		// all of them. The constructor taking a String resolves the path as an internal file.
		mTextureAtlas = new TextureAtlas("gfxpacked.atlas");

		// Each createSprite call returns a new Sprite, or null if the atlas has no region with
		// that name. Callers share the one Sprite per field, so a position, size or colour set by
		// one caller is seen by the next.
		mSquareTile = mTextureAtlas.createSprite("square_1x1");
		mDirectionElement = mTextureAtlas.createSprite("square_directional");
		mSquareTileWall = mTextureAtlas.createSprite("square_1x1_wall");
		mGlowSmall = mTextureAtlas.createSprite("glow_1x1_min");
		mSquareTargetPlace = mTextureAtlas.createSprite("square_target_place");
		mSquareTargetPlaceGlow =  mTextureAtlas.createSprite("square_target_place_glow");
		
		// This field loads the region "square_glass4", while mSquareGlass loads "square_glass"
		// further down, and getSquareTarget returns mSquareGlass.
		mSquareReflect = mTextureAtlas.createSprite("square_glass4");
		mStripedSquare = mTextureAtlas.createSprite("square_locked");
		mStripedSquareUnlocked = mTextureAtlas.createSprite("square_unlocked");
		mStripedCircle = mTextureAtlas.createSprite("square_circle_striped");
		mStripedCircleShine = mTextureAtlas.createSprite("square_circle_striped_shine");
		mStripedSquareHole = mTextureAtlas.createSprite("square_hole_striped");
		mIconPlay =  mTextureAtlas.createSprite("btn_play");
		mIconHome = mTextureAtlas.createSprite("btn_home");
		mPointer = mTextureAtlas.createSprite("pointer");
		mPointerArrow = mTextureAtlas.createSprite("pointer_arrow");
		mBtnSoundCloud = mTextureAtlas.createSprite("btn_soundcloud");
		mBtnCamera = mTextureAtlas.createSprite("btn_camera");
		mBtnCameraBig = mTextureAtlas.createSprite("btn_camera_big");
		
		mWhiteSprite = mTextureAtlas.createSprite("white");
		mCupPlace= mTextureAtlas.createSprite("cup_place");
		mCupGolden = mTextureAtlas.createSprite("cup_gold");
		mBombPlaceTile = mTextureAtlas.createSprite("bomb_place");
		mBombTile = mTextureAtlas.createSprite("bomb");
		mHiddenField = mTextureAtlas.createSprite("square_hidden");
		mStarSprite = mTextureAtlas.createSprite("star");
		mStarPlaceSprite = mTextureAtlas.createSprite("star_place");
		mRotateTile = mTextureAtlas.createSprite("rotate_tile");
		mRotateTileGlow  = mTextureAtlas.createSprite("rotate_tile_glow");
		
		mRoyalCup  = mTextureAtlas.createSprite("cup_royal");
		mEdge = mTextureAtlas.createSprite("edge");
		mEdgeCorner = mTextureAtlas.createSprite("edge_corner");
		mEdgeCornerOut = mTextureAtlas.createSprite("edge_corner_out");
		mBackInner = mTextureAtlas.createSprite("edge_inner");
		
		mSquareGlass = mTextureAtlas.createSprite("square_glass");
		mLockGlow = mTextureAtlas.createSprite("square_unlocked_glow");
		
		mPSharp= mTextureAtlas.createSprite("particle_sharp");
		mPBlur1 = mTextureAtlas.createSprite("particle_blur1");
		mPBlur2= mTextureAtlas.createSprite("particle_blur2");
		mIconMusic= mTextureAtlas.createSprite("btn_music");
		mIconSFXMusic = mTextureAtlas.createSprite("btn_music_sfx");
		mIconSFX = mTextureAtlas.createSprite("btn_sfx");
		mIconMute = mTextureAtlas.createSprite("btn_mute");
		mIconPalette = mTextureAtlas.createSprite("btn_palette");
		mIconAds = mTextureAtlas.createSprite("btn_ads");
		mIconFb = mTextureAtlas.createSprite("btn_fb");
		mIconRestart = mTextureAtlas.createSprite("btn_restart");
		mIconLeft = mTextureAtlas.createSprite("btn_left");
		mIconRight = mTextureAtlas.createSprite("btn_right");
		mIconCrown = mTextureAtlas.createSprite("btn_crown");
		mIconYes = mTextureAtlas.createSprite("btn_yes");
		mIconNo = mTextureAtlas.createSprite("btn_no");
		mIconShare= mTextureAtlas.createSprite("btn_share");
		mIconQuestionMark= mTextureAtlas.createSprite("btn_questionmark");
		mLogo = mTextureAtlas.createSprite("logo");
		mKeyGlow = mTextureAtlas.createSprite("key_glow");
		mKeyHoleOn = mTextureAtlas.createSprite("keyhole_full");
		mEmptySprite = mTextureAtlas.createSprite("empty");
		mLaptopIcon = mTextureAtlas.createSprite("laptop_icon");
		mMenuButton = mTextureAtlas.createSprite("3dots");
		// The font is read from its descriptor and page image; the false argument asks for the
		// glyphs not to be flipped, which suits a y-up coordinate system.
		mGameFont = new BitmapFont(Gdx.files.internal("Aleo2.fnt"), Gdx.files.internal("Aleo2.png"), false);
		
		// Sound objects are decoded fully into memory and suit short effects. The background track
		// at mMusic is a Music object, which libGDX streams instead.
		mUnlockSound = Gdx.audio.newSound(Gdx.files.internal("sounds/unlock.wav"));
		mBombSound = Gdx.audio.newSound(Gdx.files.internal("sounds/bomb.wav"));
		// Three tick variants are added in order, giving list indices 0 to 2 for
		// getRandomTickSound to choose from.
		mTickSounds.add(Gdx.audio.newSound(Gdx.files.internal("sounds/tick10.wav")));
		mTickSounds.add(Gdx.audio.newSound(Gdx.files.internal("sounds/tick11.wav")));
		mTickSounds.add(Gdx.audio.newSound(Gdx.files.internal("sounds/tick12.wav")));
		mGoalCompleteSound = Gdx.audio.newSound(Gdx.files.internal("sounds/goal121.wav"));
		mMenuPopSound = Gdx.audio.newSound(Gdx.files.internal("sounds/menu_pop.wav"));
		mLevelFinishedSound = Gdx.audio.newSound(Gdx.files.internal("sounds/ac1.wav"));
		mMusic = Gdx.audio.newMusic(Gdx.files.internal("sounds/zene1.ogg"));
		mCamShutter = Gdx.audio.newSound(Gdx.files.internal("sounds/cam_shutter.wav"));
		mSwishSound= Gdx.audio.newSound(Gdx.files.internal("sounds/tick4.wav"));
	}
	
	public Sprite getSquareTileWall() 
	{
		return mSquareTileWall;
	}
	public Sprite getKeyGlow() 
	{
		return mKeyGlow;
	}
	/**
	 * Returns the "square_glass" sprite, not mSquareTargetPlace.
	 */
	public Sprite getSquareTarget() 
	{
		return mSquareGlass;  
	}
	
	public Sprite getSquareTargetPlace() 
	{
		return mSquareTargetPlace;
	}
	
	public Sprite getSquareTargetPlaceGlow() 
	{
		return mSquareTargetPlaceGlow;
	}
	
	public Sprite getSquareReflect()
	{
		return mSquareReflect;
	}
	
	public Sprite getEdge() {
		return mEdge;
	}

	public Sprite getEdgeCorner() {
		return mEdgeCorner;
	}
	public Sprite getEdgeCornerOut() {
		return mEdgeCornerOut;
	}
	
	public Sprite getBackInner(){
		return mBackInner;
	}
	
	public BitmapFont getGameFont()
	{
		return mGameFont;
	}
	
	
	public Sprite getMenuButton()
	{
		return mMenuButton;
	}
	
	public Sprite getIconMusic()
	{
		return mIconMusic;
	}
	
	public Sprite getIconHome()
	{
		return mIconHome;
	}
	
	public Sprite getIconSFXMusic()
	{
		return mIconSFXMusic;
	}
	
	public Sprite getIconSFX()
	{
		return mIconSFX;
	}
	
	public Sprite getIconMute()
	{
		return mIconMute;
	}
	
	public Sprite getIconPalette()
	{
		return mIconPalette;
	}
	
	public Sprite getIconAds()
	{
		return mIconAds;
	}
	
	public Sprite getIconFb()
	{
		return mIconFb;
	}
	
	public Sprite getIconRestart()
	{
		return mIconRestart;
	}
	
	public Sprite getIconLeft()
	{
		return mIconLeft;
	}
	
	public Sprite getIconRight()
	{
		return mIconRight;
	}
	
	public Sprite getIconCrown()
	{
		return mIconCrown;
		
	}
	
	public Sprite getIconYes()
	{
		return mIconYes;
	}
	
	public Sprite getIconNo()
	{
		return mIconNo;
	}
	
	
	public TextureAtlas getAtlas()
	{
		return mTextureAtlas;
	}
	
	/**
	 * nextInt(size) returns 0 to size minus 1, so with the three loaded ticks each index 0, 1 or 2
	 * is equally likely. Before onCreate or after onDispose the list is empty, and nextInt(0)
	 * throws IllegalArgumentException.
	 */
	public Sound getRandomTickSound()
	{
		int randomIndex = mRandom.nextInt(mTickSounds.size());
		return mTickSounds.get(randomIndex);
	}
	
	public Sound getGoalCompleteSound()
	{
		return mGoalCompleteSound;
	}
	
	public Sound getUnlockSound()
	{
		return mUnlockSound;
	}
	
	public Sound getBombSound()
	{
		return mBombSound;
	}
	
	public Music getMusic()
	{
		return mMusic;
	}
	
	public Sound getMenuPopSound()
	{
		return mMenuPopSound;
	}
	
	public Sound getLevelFinishedSound()
	{
		return mLevelFinishedSound;
	}
	
	public Sound getCamShutterSound()
	{
		return mCamShutter;
	}
	
	public Sound getSwishSound()
	{
		return mSwishSound;
	}
	
	/************************************************************************************************/
	/*							  					GFX 												*/
	/************************************************************************************************/
	public Sprite getStripedSquare()
	{
		return mStripedSquare;
	}
	
	public Sprite getStripedSquareHole()
	{
		return mStripedSquareHole;
	}
	
	public Sprite getStripedCircle()
	{
		return mStripedCircle;
	}
	
	public Sprite getDirectionElement()
	{
		return mDirectionElement;
	}
	
	public Sprite getStripedCircleShine()
	{
		return mStripedCircleShine;
	}
	
	public Sprite getIconPlay()
	{
		return mIconPlay;
	}
	
	public Sprite getIconShare()
	{
		return mIconShare;
	}
	
	public Sprite getIconQuestionMark()
	{
		return mIconQuestionMark;
	}
	
	
	public Sprite getIconSoundCloud()
	{
		return mBtnSoundCloud;
	}
	
	public Sprite getIconCamera()
	{
		return mBtnCamera;
	}
	
	public Sprite getWhiteSprite()
	{
		return mWhiteSprite;
	}
	
	public Sprite getCupPlace() 
	{
		return mCupPlace;
	}
	
	public Sprite getCupGolden() 
	{
		return mCupGolden;
	}

	/**
	 * Caches sprites requested by region name, separate from the fixed fields above.
	 * getSprite("logo") therefore returns a different Sprite object than getLogo().
	 */
	private HashMap<String, Sprite> mSpritesByName = new HashMap<String, Sprite>();
	/**
	 * The first request for a name creates the sprite from the atlas and stores it, and later
	 * requests return that stored Sprite. If the atlas lacks the region, createSprite gives null
	 * and null is stored, so the lookup misses again and each later call tries to create it anew.
	 */
	public Sprite getSprite(String aSpriteName)
	{
		if(mSpritesByName.get(aSpriteName) == null)
		{
			Sprite newSprite = mTextureAtlas.createSprite(aSpriteName);
			mSpritesByName.put(aSpriteName, newSprite);
			return newSprite;
		}
		else
		{
			return mSpritesByName.get(aSpriteName);
		}
	}
	
	public Sprite getLogo() 
	{
		return mLogo;
	}
	
	public Sprite getStripedSquareUnlocked()
	{
		return mStripedSquareUnlocked;
	}
	
	public Sprite getLockGlow() 
	{
		return mLockGlow;
	}
	
	public Sprite getKeyHoleOn() 
	{
		return mKeyHoleOn;
	}
	
	public Sprite getPointer()
	{
		return mPointer;
	}
	
	public Sprite getPointerArrow()
	{
		return mPointerArrow;
	}
	
	public Sprite getBombTile()
	{
		return mBombTile;
	}
	
	public Sprite getBombPlaceTile()
	{
		return mBombPlaceTile;
	}
	
	public Sprite getHiddenField()
	{
		return mHiddenField;
	}
	
	public Sprite getEmptySprite()
	{
		return mEmptySprite;
	}
	
	public Sprite getRotateTile()
	{
		return mRotateTile;
	}
	
	public Sprite getRotateTileGlow()
	{
		return mRotateTileGlow ;
	}
	
	public Sprite getLaptopIcon()
	{
		return mLaptopIcon;
	}
	
	public Sprite getCupRoyal()
	{
		return mRoyalCup;
	}
	
	public Sprite getIconCameraBig()
	{
		return mBtnCameraBig ;
	}
	

	/**
	 * Releases everything onCreate loaded, so onCreate must run again before the assets are used.
	 */
	public void onDispose()
	{
		// Calling this before onCreate throws NullPointerException here, because mTextureAtlas is
		// still null.
		mTextureAtlas.dispose();
		// Cached sprites point into the textures just disposed, so the cache is emptied. The fixed
		// sprite fields are not cleared and keep those references until onCreate assigns them
		// again.
		mSpritesByName.clear();
		mGameFont.dispose();
		// Each tick sound is released and the list is then emptied, so the next onCreate starts
		// again from zero entries and adds three.
		for(Sound tick : mTickSounds)
			tick.dispose();
		mTickSounds.clear();
		mUnlockSound.dispose();
		mBombSound.dispose();
		mGoalCompleteSound.dispose();
		mMenuPopSound.dispose();
		mLevelFinishedSound.dispose();
		// The music handle is released with the effects; getMusic keeps returning this disposed
		// object until onCreate creates a new one.
		mMusic.dispose();
		mCamShutter.dispose();
		mSwishSound.dispose();
	}
}

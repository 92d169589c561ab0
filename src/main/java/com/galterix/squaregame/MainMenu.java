/*
 * Builds and runs the main menu as a scene2d stage. init creates the logo, the classic and endless
 * start buttons with their achievement cups, the round icon buttons, and a camera inside a 1350 by
 * 2150 ExtendViewport; onEnter then refreshes the texts and schedules input to be unblocked.
 * Clicking a start button sets the profile's mode, blocks input, slides the camera 2400 units left
 * and then runs mActionGotoLevel, which loads and enters the current level;
 * animateCameraReturnFromLevel slides the camera back. mIsInputAvailable gates the start-button
 * clicks, and it is set back to true only by onEnter's delayed action.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenu extends Stage
{
    /**
     * Seconds added up in draw and used only as the phase of the logo glow pulse; being static, it
     * is shared by every MainMenu instance.
     */
    static float mTime = 0.0f;
    ExtendViewport mViewport = null;
	SpriteBatch mBatch = null;
	OrthographicCamera mCamera = null;
	Label.LabelStyle mTextStyle = null;				// text style with the game font
	private final MainMenu mThis = this;			// pointer to make inner classes able to access the stage

	private MenuButton btnFacebook = null;
	private MenuButton btnAbout = null;
	private MenuButton btnSoundcloud = null;
	private MenuButton btnSound = null;
	private MenuButton btnPlayClassic = null;
	private MenuButton btnPlayEndless = null;
	private MenuButton mLogo = null;
	private TextButton btnStartGame = null;
	private TextButton btnStartGameEndless = null;
	private ArrayList<MenuButton> mCircleButtons = new ArrayList<>();
	private ArrayList<MainMenuAchievement> mAchievements = new ArrayList<>();
	/**
	 * Lets other code find the menu cup for an achievement. It is filled in init, so building a
	 * second MainMenu overwrites the entries with that menu's cups.
	 */
	private static HashMap<Achievement, MainMenuAchievement> mMainMenuAchievements = new HashMap<>();

	private boolean mIsInputAvailable = true;		/** This is set to false when there is an unclosable dialog
													 * open, or when the menu is transitioning into/from the level.
													 * The classic/endless start buttons are disabled while
													 * this flag is false */

	public MainMenu()
	{
		// init must come first, because onEnter writes text into the buttons and changes the alpha
		// of the cups that init creates.
		init();
		onEnter();
	}

	/**
	 * HashMap.get returns null for an achievement that has no entry, for example before any
	 * MainMenu has been built.
	 */
	public static MainMenuAchievement getMainMenuAchievement(Achievement achievement)
	{
		return mMainMenuAchievements.get(achievement);
	}

	/**
	 * Moves the camera back to the origin, where onResize centres it, over 0.5 s. The sequence
	 * runs in act. Input is not unblocked here; only onEnter's delayed action does that.
	 */
	public void animateCameraReturnFromLevel()
	{
		// animate back the camera
		MoveCameraAction cameraAction = new MoveCameraAction(mCamera, 0.0f, 0.0f, 0.5f, Interpolation.sineIn);
		SequenceAction sequence = new SequenceAction();
		sequence.addAction(cameraAction);
		mThis.addAction(sequence);
	}

    private void init()
	{
		Achievement.onInit();

		// create buttons
		btnAbout = new MenuButton(Assets.instance().getIconQuestionMark());
		btnSoundcloud = new MenuButton(Assets.instance().getIconSoundCloud()) ;
		btnPlayClassic = new MenuButton(Assets.instance().getIconPlay());
		btnPlayEndless = new MenuButton(Assets.instance().getIconPlay());
		// The question-mark icon is temporary; the sprite is replaced further down with the one
		// for the profile's music/sfx state.
		btnSound = new MenuButton(Assets.instance().getIconQuestionMark());
		mLogo = new MenuButton(Assets.instance().getLogo());
		// Centred on x = 0 using the unscaled width; the 2.3 scale is applied afterwards.
		mLogo.setPosition(-mLogo.getWidth() / 2.0f, 430.0f);
		mLogo.setScale(2.3f);

		addActor(mLogo);

		// create button for starting game
		NinePatch ninePatch = new NinePatch(new Texture(Gdx.files.internal("textBG9patch.png")), 45, 45, 45, 45);
		NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(ninePatch);
		ninePatchDrawable.setMinWidth(580);
		ninePatchDrawable.setMinHeight(270);

		// The same drawable is used for the up and checked states, with no down drawable. The -30
		// offset is applied in all three states, so the label sits lower and does not jump when
		// the button is pressed.
		TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle(ninePatchDrawable, null, ninePatchDrawable, Assets.instance().getGameFont());
		tbs.fontColor = new Color(0.00f, 0.00f, 0.00f, 1.0f);
		tbs.unpressedOffsetY = -30.0f;
		tbs.checkedOffsetY = tbs.unpressedOffsetY;
		tbs.pressedOffsetY = tbs.unpressedOffsetY;
		// The two colours differ only in alpha: 0.7 for the start-button backgrounds and 0.99 for
		// the play icons.
		Color COLOR_OFF = new Color(0.9f, 0.91f, 0.96f, 0.7f);
		Color COLOR_ON = new Color(0.9f, 0.91f, 0.96f, 0.99f);
		btnStartGame = new TextButton("", tbs);
		// The play icon is a child of the text button, so it moves with it; refreshPositions
		// places it at local (205, 130).
		btnPlayClassic.setScale(2.0f);
		btnStartGame.addActor(btnPlayClassic);

		btnStartGameEndless = new TextButton("", tbs);
		btnPlayEndless.setScale(2.0f);
		btnStartGameEndless.addActor(btnPlayEndless);

		btnStartGameEndless.setColor(COLOR_OFF);
		btnStartGame.setColor(COLOR_OFF);
		btnPlayEndless.setColor(COLOR_ON);
		btnPlayClassic.setColor(COLOR_ON);

		// create achievements
		for (Achievement achievement : Achievement.getAll())
		{
			// Each achievement gets exactly one cup. The list keeps the order used for row layout
			// and animation stagger, and the static map serves lookups.
			MainMenuAchievement mainMenuAchievement = new MainMenuAchievement(achievement);
			mAchievements.add(mainMenuAchievement);
			mMainMenuAchievements.put(achievement, mainMenuAchievement);
			addActor(mainMenuAchievement);
		}

		// Only the width is forced to 1000; the height stays at the current one, which comes from
		// the drawable's 270 minimum and the label.
		btnStartGame.setSize(1000.0f, btnStartGame.getHeight());
		btnStartGameEndless.setSize(1000.0f, btnStartGameEndless.getHeight());
		addActor(btnStartGame);
		addActor(btnStartGameEndless);

		float mainScale = 3.1f;
		btnAbout.setScale(mainScale);
		btnSoundcloud.setScale(mainScale);
		btnSound.setScale(mainScale);

		// Copies the sound-cloud button's size and origin so the sound button scales around the
		// same point at the same 3.1 scale.
		btnSound.setSize(btnSoundcloud.getWidth(), btnSoundcloud.getHeight());
		btnSound.setOrigin(btnSoundcloud.getOriginX(), btnSoundcloud.getOriginY());

		// set behaviour for main menu button
		btnStartGame.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent e, float x, float y)
			{
				// Clicks are ignored while a transition is running or a dialog has cleared the
				// flag.
				boolean isInputBlocked = !mIsInputAvailable;
				if (isInputBlocked)
				{
					return;
				}

				LevelProvider.instance().getPlayerProfile().setInfiniteMode(false);

				final int numberOfLevels = LevelProvider.instance().getMaxAvailableLevel();
				final int maxUnlockedLevel = LevelProvider.instance().getMaxUnlockedLevel();
				// Shows the replay dialog only when the current level is at or past the last level
				// and more levels are unlocked than exist. For example, with 60 levels, current 60
				// and unlocked 61, the dialog opens; with unlocked 60, level 60 is played.
				if (LevelProvider.instance().getCurrentLevel() >= numberOfLevels && maxUnlockedLevel > numberOfLevels)
				{
					showClassicLevelsCompleteDialog();
					return;
				}

				// Cleared before the camera starts moving, so a second click during the 0.5 s
				// slide does nothing.
				mIsInputAvailable = false;

				btnStartGameEndless.setChecked(false);

				// make main camera continue to the right
				MoveCameraAction cameraAction = new MoveCameraAction(mCamera, mCamera.position.x - 2400.0f, mCamera.position.y, 0.5f, Interpolation.sineIn);
				SequenceAction sequence = new SequenceAction();
				sequence.addAction(cameraAction);
				sequence.addAction(mActionGotoLevel);
				mThis.addAction(sequence);
			}
		});

		btnStartGameEndless.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent e, float x, float y)
			{
				boolean isInputBlocked = !mIsInputAvailable;
				if (isInputBlocked)
				{
					return;
				}

				// Endless mode has no completion check; it goes straight into the same
				// slide-and-load sequence as classic.
				LevelProvider.instance().getPlayerProfile().setInfiniteMode(true);

				mIsInputAvailable = false;

				btnStartGameEndless.setChecked(false);

				MoveCameraAction cameraAction = new MoveCameraAction(mCamera, mCamera.position.x - 2400.0f, mCamera.position.y, 0.5f, Interpolation.sineIn);
				SequenceAction sequence = new SequenceAction();
				sequence.addAction(cameraAction);
				sequence.addAction(mActionGotoLevel);
				mThis.addAction(sequence);
			}
		});

		// set behaviour for soundcloud button
		btnSoundcloud.setClickAction(new Action()
		{
			@Override
			public boolean act(float delta)
			{
				SquareGame.openURL("https://soundcloud.com/example_musician/enlightenedzenbulbsost");
				return true;
			}
		});

		// set behaviour for about
		btnAbout.setClickAction(new Action()
		{
			@Override
			public boolean act(float delta)
			{
				// The dialog's only button has no action attached.
				CircleDialog dialog = new CircleDialog("About", "A minimalistic logic puzzle game,\nmade by two independent developers.\n\nProgramming, graphics, sounds by Alex Sample;\nMusic and additional sounds by Robin Sample.\n\nIf you like this game, please share\nit with your friends (and enemies too) :) ");
				dialog.setIcon(Assets.instance().getLaptopIcon(), 3.0f, null);
				dialog.addButton(Assets.instance().getIconYes(), null, true);
				dialog.setBackgroundColor(new Color(0.15f, 0.08f, 0.13f, 1.0f));
				DialogController.instance().addDialog(dialog);
				return true;
			}
		});

		// set behaviour for sound
		btnSound.setSprite(LevelProvider.instance().getPlayerProfile().getSpriteForMusicSfxState());
		btnSound.setClickAction(new Action() {
			@Override
			public boolean act(float delta) {

				// Each click moves to the next state, updates the icon and saves the profile right
				// away, so the choice persists.
				LevelProvider.instance().getPlayerProfile().incMusicSfxState();
				btnSound.setSprite(LevelProvider.instance().getPlayerProfile().getSpriteForMusicSfxState());
				LevelProvider.instance().getPlayerProfile().saveProfile();
				return true;
			}
		});

		// add buttons
		addButton(btnAbout);
		addButton(btnSound);


		// set up the camera
		mCamera = new OrthographicCamera();
		// The camera and viewport share the same 1350 by 2150 minimum world, so that area stays
		// visible and the world extends along one axis to fill other aspect ratios.
		mCamera.setToOrtho(false, 1350.0f, 2150.0f);
		mViewport = new ExtendViewport( 1350.0f, 2150.0f, mCamera);

		mBatch = new SpriteBatch();
    	// The stage draws and takes input through this viewport instead of its default one.
    	setViewport(mViewport);

    	// text
    	mTextStyle = new Label.LabelStyle();
    	mTextStyle.font = Assets.instance().getGameFont();
		refreshLevelLabelsText();
		refreshInfinityText();
    }

    /**
	 * Draws a blurry glow sprite with additive blending, centered on the given position
	 * @param batch the batch to use
	 */
	public void drawGlow(Batch batch, float colorR, float colorG, float colorB, float colorA, float posX, float posY, float size)
	{
        // Saves the batch's blend functions so they can be restored at the end. On the null return
        // below, blending has not been changed yet.
        final int lastBlendSrc = batch.getBlendSrcFunc();
		final int lastBlendDest = batch.getBlendDstFunc();

		Sprite glow = Assets.instance().getPBlur2();

			// safe guard against null
			if (glow == null) {
				return;
			}

			// Additive blending: overlapping glows brighten each other instead of covering one
			// another.
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

		glow.setColor(colorR, colorG, colorB, colorA);

		// size is in hundreds of units; size 13 gives a 1300 by 1300 sprite, centred on (posX,
		// posY) by subtracting half of each side.
		final float scale = 100.0f;

			glow.setSize(size * scale, size * scale);
			// Resets the scale every call because the sprite is shared through Assets.
			glow.setScale(1.0f, 1.0f);
			glow.setPosition(posX - glow.getWidth() / 2.0f, posY - glow.getHeight() / 2.0f);
			glow.draw(batch);

        batch.setBlendFunction(lastBlendSrc, lastBlendDest);
    }

	/**
	 * Offers to restart classic mode from the first level.
	 */
	private void showClassicLevelsCompleteDialog()
	{
		CircleDialog dialog = new CircleDialog("Classic mode completed!", "You completed Classic mode!\nAwesome, isn't it?\nDo you want to play from the first level again?\n(You will not lose any progress.)");
		ParticleEffect effect = new ParticleEffect();
		// The sparkle effect is loaded with the shared atlas, scaled by 3.6 and shown together
		// with the cup icon.
		effect.load(Gdx.files.internal("particles/p_sparkles"), Assets.instance().getAtlas());
		effect.scaleEffect(3.6f);
		dialog.setIcon(Assets.instance().getCupRoyal(), 3.0f, effect);

		dialog.addButton(Assets.instance().getIconNo(), null, true);

		dialog.addButton(Assets.instance().getIconYes(), new Action() {
			@Override
			public boolean act(float delta) {

				// Switches to classic, restarts at level 1, saves, then enters the level directly
				// without the camera slide, returning the result of mActionGotoLevel, which is
				// always true.
				LevelProvider.instance().getPlayerProfile().setInfiniteMode(false);
				LevelProvider.instance().setCurrentLevel(1);
				LevelProvider.instance().getPlayerProfile().saveProfile();

				return mActionGotoLevel.act(delta);
			}
		}, true);

		dialog.setBackgroundColor(new Color(0.08f, 0.07f, 0.03f, 0.95f));

		DialogController.instance().addDialog(dialog);
	}
    
    /** Loads the current level and enters it from the main menu. */
	private Action mActionGotoLevel = new Action()
	{
		@Override
		public boolean act(float delta)
		{
			// Set here as well, because the replay dialog calls this action directly without going
			// through a click handler.
			mIsInputAvailable = false;
				
			Level level = Level.getCurrent();
			level.resetLevel();
				level.loadLevel(LevelProvider.instance().getCurrentLevel());
			
			level.createElements();
			
			level.enterFromMainMenu();
			
			return true;
		}
	};

	private void animateNewCups()
	{
		// Stagger of 0.1 s per cup, so the fourth cup in the list starts 0.3 s after the first.
		// Uncompleted cups still take up a slot even though their onEnter does nothing.
		float delay = 0.0f;
		for (MainMenuAchievement mainMenuAchievement : mAchievements)
		{
			mainMenuAchievement.onEnter(delay);
			delay += 0.1f;
		}
	}

	private void positionAchievements()
	{
		// Both rows take their x from btnStartGame; this works because both start buttons are 1000
		// wide and centred the same way. The classic row starts 320 right of the button's left
		// edge and 190 below it, with a step of 165, so the third classic cup sits at x + 650. The
		// endless row is 250 below the endless button, with a step of 172.
		float classicPosX = btnStartGame.getX() + 320.0f;
		float classicPosY = btnStartGame.getY()  - 190.0f;
		float endlessPosX = btnStartGame.getX() + 100.0f;
		float endlessPosY = btnStartGameEndless.getY() - 250.0f;
		float xClassic = 0;
		float xEndless = 0;
		float step = 165.0f;
		float largeStep = 172.0f;
		for (MainMenuAchievement mainMenuAchievement : mAchievements)
		{
			if (mainMenuAchievement.isEndless())
			{
				mainMenuAchievement.setPosition(endlessPosX + xEndless * largeStep, endlessPosY);
				xEndless++;
			}
			else
			{
				mainMenuAchievement.setPosition(classicPosX + xClassic * step, classicPosY);
				xClassic++;
			}
		}
	}
	
	// adds button to the stage and to the button list
	private void addButton(MenuButton btn)
	{
		addActor(btn);
		mCircleButtons.add(btn);
	}
	
	// refreshes positions of the menu objects
	private void refreshPositions()
	{
		// buttons
		for(MenuButton button: mCircleButtons)
		{
			// indexOf supplies each button's slot, so the list order decides the left-to-right
			// order.
			positionsButtonH(button, -980.0f, mCircleButtons.indexOf(button), mCircleButtons.size());
		}

		// start game
		btnStartGame.setPosition(-btnStartGame.getWidth() / 2.0f, -40.0f);
		btnStartGameEndless.setPosition(-btnStartGameEndless.getWidth() / 2.0f, -546.0f);
		btnPlayClassic.setPosition(205.0f, 130.0f);
		btnPlayEndless.setPosition(205.0f, 130.0f);
	}
	
	// positions an object with a given y-coordinate equally on the x-axis
	// assumes 0.0f is middle of screen (camera has been moved previously)
	private void positionsButtonH(Actor obj, float posY, int index, int maxObjs)
	{
		// calc width and positions
		float width = obj.getWidth() * obj.getScaleX();
		// Example: a 100-wide actor at scale 3.1 with two slots gives width 310, total 620 and
		// start -310. Index 0 gets x = -155 and index 1 gets x = 155. These slot centres become
		// the actors' x values.
		float finalWidth =  width * maxObjs;		// width of all objs
		final float start = 0.0f - finalWidth * 0.5f;		// beginning x-coordinate
		float stepX = ((index + 0.5f) / maxObjs) * finalWidth;
		
		obj.setPosition(start + stepX, posY);
	}

	/** Sets the "Classic ( x/max )" text of the classic button */
	private void refreshLevelLabelsText()
	{
		// Caps the profile's reached level at the number of available levels; a profile at 75 with
		// 60 levels shows "Classic ( 60/60 )".
		final int actualMaxLevel = LevelProvider.instance().getMaxAvailableLevel();
		int maxLevel = LevelProvider.instance().getPlayerProfile().getMaxLevelClassic();
		if (maxLevel > actualMaxLevel)
		{
			maxLevel = actualMaxLevel;
		}
		btnStartGame.setText("Classic\n( " + maxLevel + "/" + actualMaxLevel + " )");
	}

	private void refreshInfinityText()
	{
		final int maxLevel = LevelProvider.instance().getPlayerProfile().getMaxLevelEndless();
		// Endless mode has no cap, so it shows the reached level over an infinity sign.
		btnStartGameEndless.setText("Endless\n( " + maxLevel + "/∞ )");
	}

    @Override
    public void draw()
    {
		// Applies this stage's viewport before drawing so the GL viewport and camera match it.
		mViewport.apply();
		super.draw();

		// Advances only when draw runs, so the glow pulse pauses whenever the menu is not drawn.
		mTime += Gdx.graphics.getDeltaTime();

		// draw glows
        getBatch().begin();

		// The three glows sit at x = -350, 0 and 350 at the logo's scaled vertical centre. Each
		// alpha swings between 0.25 and 0.55 over about 4.7 s, with phase offsets of 1.4 and 2.3
		// radians so they pulse out of step. They are drawn after super.draw, so they lie over the
		// actors, which needs its own begin/end pair.
		float halfHeight = mLogo.getHeight() * mLogo.getScaleY() / 2.0f;
		drawGlow(getBatch(), 1.0f, 0.15f, 0.05f, (float) (0.4f + Math.sin(mTime * 1.33f)* 0.15f), -350.0f, mLogo.getY() + halfHeight, 13.0f);
		drawGlow(getBatch(), 0.2f, 0.99f, 0.05f, (float) (0.4f + Math.sin(mTime * 1.33f + 1.4)* 0.15f), 0.0f, mLogo.getY() + halfHeight, 13.0f);
		drawGlow(getBatch(), 0.05f, 0.19f, 1.0f, (float) (0.4f + Math.sin(mTime * 1.33f + 2.3)* 0.15f), 350.0f, mLogo.getY() + halfHeight, 13.0f);

        getBatch().end();
    }


	@Override
	public void act(float delta) {
		super.act(delta);

		// Placed after super.act every frame so the cups follow the start buttons wherever they
		// move.
		positionAchievements();
	}

    /**
     * Also resets the camera to the origin, which undoes any slide. Because refreshPositions is
     * called only here, the layout is set only once a resize has happened.
     */
    public void onResize(int width, int height)
    {
    	// update the screen size
		mViewport.update(width, height);
    	
    	// center the camera
    	mCamera.position.set(0, 0, 0);
		mCamera.update();

		// set positions
		refreshPositions();
    }

	public void onEnter()
	{
		// Rereads the profile on every entry, so the labels and sound icon reflect changes made
		// while a level was running.
		refreshLevelLabelsText();
		refreshInfinityText();
		btnSound.setSprite(LevelProvider.instance().getPlayerProfile().getSpriteForMusicSfxState());
		// Hides the completed cups now; after 0.5 s they fade in one by one through
		// animateNewCups.
		hideCups();
		// unblock input and animate the cups after a short delay
		addAction(Actions.delay(0.5f, new Action() {
			@Override
			public boolean act(float delta) {

				// unblock the menu
				mIsInputAvailable = true;

				animateNewCups();
				return true;
			}
		}));
	}

	private void hideCups()
	{
		for (MainMenuAchievement achievement : mAchievements)
		{
			// Only completed cups are hidden, since those are the only ones
			// MainMenuAchievement.onEnter fades in; locked cups stay visible.
			if (achievement.isCompleted())
			{
				achievement.getColor().a = 0.0f;
			}
		}
	}
}

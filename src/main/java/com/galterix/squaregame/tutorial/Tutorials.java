/*
 * Runs the in-level tutorials: a lazily created single instance maps level keys to step sequences
 * of Tutorial objects and draws the active one with a fading text box and a tap particle.
 * onLevelEnter picks the level's tutorial unless the player profile already marks it done. Each
 * swipe or tap then advances a step, and when no step is left the profile and the current Level
 * are told. draw then fades the overlay out and drops it. draw and drawTextArea share mFadeAlpha,
 * so the text box fades in step with the pointer overlay.
 */
package com.galterix.squaregame.tutorial;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.galterix.squaregame.Assets;
import com.galterix.squaregame.GameElement;
import com.galterix.squaregame.Level;
import com.galterix.squaregame.LevelProvider;
import com.galterix.squaregame.Util.Utils;
import com.galterix.squaregame.tutorial.Tutorial.PointerType;

import java.util.HashMap;

public class Tutorials
{
    private HashMap <Integer,Tutorial> mTutorialsByLevel;
    private HashMap <Integer,Tutorial> mTutorialsByEndlessLevel;
    private float                      mTutorialFade;
    private Tutorial 				   mActiveTutorial;
    private boolean                    mIsTutorialCompleted;
    /**
     * Signed lookup key: positive for normal levels, negated for endless levels.
     */
    private int                        mLevelNumber;
    private NinePatchDrawable		   mBackgroundDrawable;
    private Label         			   mTutorialTextArea;
    private ParticleEffect             mTapParticleEffect;
    /**
     * Opacity from 0 to 1, recomputed by draw each frame and also applied by drawTextArea.
     */
    private float                      mFadeAlpha;

	private static Tutorials mInstance = null;

    private static final float TUTORIAL_FADE_IN_DURATION = 0.5f;
    private static final float TUTORIAL_FADE_OUT_DURATION = 0.2f;

    /**
     * Assets.instance() must already provide the font and atlas, since the particle and label
     * setup read from it here.
     */
    private Tutorials()
	{
        mTutorialFade   = 0;
        mLevelNumber 	 = -1;
        mActiveTutorial  = null;
        mBackgroundDrawable   = null;
        mTutorialTextArea  = null;
        mTapParticleEffect = null;
		mTutorialsByLevel = new HashMap<Integer,Tutorial>();
		initAllTutorials();
        initParticle();
        initTextArea();
	}

    /**
     * Passing false keeps the 1.75 scale applied in initParticle instead of restoring the file's
     * original scaling.
     */
    public void resetTapParticle()
    {
        mTapParticleEffect.reset(false);
    }
	
	/**
	 * Each call advances the effect by the frame delta, so it should be called once per frame to
	 * play in real time.
	 */
	public void drawParticleAt( Batch batch, float x, float y )
    {
        mTapParticleEffect.setPosition( x, y );
        mTapParticleEffect.update(Gdx.graphics.getDeltaTime());
        mTapParticleEffect.draw(batch);
    }
	
	private void initTextArea()
	{
		//Getting a nine patch for the text background
		NinePatch patch = new NinePatch(new Texture(Gdx.files.internal("textBG9patch.png")),45,45,45,45);
		mBackgroundDrawable = new NinePatchDrawable(patch);
		// This alpha is replaced on every drawTextArea call, which sets the patch alpha to 0.8
		// times the faded alpha.
		patch.setColor( new Color(0,0,0,0.9f ) );
		mBackgroundDrawable.setBottomHeight(45);
		mBackgroundDrawable.setLeftWidth(45);
		mBackgroundDrawable.setRightWidth(45);

		Label.LabelStyle style = new Label.LabelStyle( );
		style.font = Assets.instance().getGameFont();
		mTutorialTextArea = new Label( "",style );
        mTutorialTextArea.setAlignment(Align.center);
		mTutorialTextArea.setHeight(300);
		mTutorialTextArea.setWrap(true);
		mTutorialTextArea.setFontScale(1.3f);
		mTutorialTextArea.setLayoutEnabled(true);
	}
	
	private void initParticle()
    {
        mTapParticleEffect = new ParticleEffect();
        // Emitter images are looked up by name in the shared game atlas, not loaded as separate
        // files.
        mTapParticleEffect.load(Gdx.files.internal("particles/p_tap"), Assets.instance().getAtlas());
        mTapParticleEffect.scaleEffect(1.75f);
    }
	
	public static Tutorials instance()
	{
		if ( mInstance == null ) {
			mInstance = new Tutorials();
		}
		return mInstance;
	}	
	
	/** Registers every tutorial by level number. Endless levels are keyed
	 * with the negated level number.
	*/  
	private void initAllTutorials()
	{
		
		// The first argument is the map key; the other two go to the Tutorial constructor. Calls
		// are chained on the returned Tutorial, so each addStep starts a new step that the
		// following calls configure.
		addTutorial( -1, -1,1)		  
			.addStep( PointerType.TYPE_SWIPE,
						"Your goal is to move the bulb to the frame with electricity sign.")
			.addTablePos( 6,4 )
			.addTablePos( 7,4 )
			.addTablePos( 7,0 )
			.addTablePos( 3,0 )
			.addTablePos( 3,1 );
		
		addTutorial( -2, -2,3)
			.addStep( PointerType.TYPE_SWIPE,
						"Pay attention to colors. A bulb can be switched on only in frames which have the same color as the bulb.");
		
		addTutorial( -4, -4,4)
			.addStep( PointerType.TYPE_ARROW,
						"These plain squares are movable too. They can block your way, but in most cases you will use them to move bulbs to their places.")
			.setPointerAngle(225)
			.addTablePos( 0,4 )
			.addTablePos( 1,4 )
			.addTablePos( 1,5 );
		
		
		addTutorial( 1, 1,1)		  
			.addStep( PointerType.TYPE_SWIPE,
						"Your goal is to move the bulb to the frame with electricity sign." )
			.addTablePos( 0,5 )
			.addTablePos( 0,1 )
			.addTablePos( 2,1 )
			.addTablePos( 2,0 );
		
		addTutorial( 3, 3,3)
			.addStep( PointerType.TYPE_SWIPE,
						"Pay attention to colors. A bulb can be switched on only in frames which have the same color as the bulb." );
						
		addTutorial( 4, 4,4)
			.addStep( PointerType.TYPE_ARROW,
						"These plain squares are movable too. They can block your way, but in most cases you will use them to move bulbs to their places.")
			.addTablePos( 6,3)
			.addTablePos( 6,4)
			.addTablePos( 6,5)
			.addTablePos( 6,6);
		
		addTutorial( 5, 5,5)
			.addStep( PointerType.TYPE_SWIPE,
						"It's time to use your creativity; move the bulbs into the green frames."  );

		addTutorial( 6, 6,6)
			.addStep( PointerType.TYPE_SWIPE,
						"Yes, those fields work like a conveyor belt, try it out."  );
						
		addTutorial( 21, 21,21)
			.addStep( PointerType.TYPE_ARROW,
						"See those padlocks? Those tiles aren't movable and they block the way." )
            .setPointerAngle(180)
			.addTablePos( 0,1 )
			.addTablePos( 2,1 )
			.addTablePos( 1,2 )
			.addStep( PointerType.TYPE_SWIPE,
						"But, every padlock can be unlocked. Moving the key into its place will unlock them. Once unlocked, the padlocks will become movable." )
			.addTablePos( 4,6 )
			.addTablePos( 4,5 );
			
		addTutorial( 22, 22,22)
			.addStep( PointerType.TYPE_ARROW, "Keys open only those padlocks which have the same color as the key." )
            .setPointerAngle(180)
			.addTablePos( 0,0 )
			.addTablePos( 0,2 )
			.addTablePos( 1,5 )
			.addTablePos( 1,6 )
			.addStep( PointerType.TYPE_ARROW, "Keys open only those padlocks which have the same color as the key." )
            .setPointerAngle(0)
			.addTablePos( 7,6 )
			.addTablePos( 7,8 )
			.addTablePos( 6,2 )
			.addTablePos( 6,3 );
			
		addTutorial( 23, 23,23)
			.addStep( PointerType.TYPE_SWIPE,
						"Hint: Locked padlocks act as walls. You will need to position and lock them again to solve this level." );
						
		addTutorial( 30, 30,30)
			.addStep( PointerType.TYPE_SWIPE,
						"Seems unsolvable? Let's move that bomb into its place and see what happens." ) 
			.addTablePos( 2,1 )
			.addTablePos( 4,1 )
			.addTablePos( 4,2 );					
	
		addTutorial( 102, 102,102)
			.addStep( PointerType.TYPE_ARROW, 
							"Tiles like this block the way horizontally, but concede elements vertically." )
			.addTablePos( 4,6 )
			.addStep( PointerType.TYPE_SWIPE, 
							"But they can be rotated. Just tap on it :)" )
			.addTablePos( 4,6 )
			.addTablePos( 4,6 );
						
		addTutorial( 103, 103,103)
			.addStep( PointerType.TYPE_ARROW, 
							"You can (and will need to) rotate these tiles multiple times. Just be creative :)" )
			.addTablePos( 3,2 )
			.addTablePos( 5,2 )
			.addTablePos( 3,6 )
			.addTablePos( 5,6 );					
	}

	/**
	 * A later call with the same key replaces the earlier tutorial in the map.
	 */
	private Tutorial addTutorial( int levelNumber, int tutorialId,int completionId)
	{
		Tutorial tutorial = new Tutorial( tutorialId,completionId );
		mTutorialsByLevel.put( levelNumber, tutorial );
		return tutorial;
	}
	
	public void onResize( float levelWidth, float levelHeight ) {}
	
	public void onLevelLeave() {}
	
	/**
	 * Resets every fade and completion field before the lookup, so nothing from the previous
	 * level's tutorial carries over. Example: endless level 4 gives key -4 and normal level 4
	 * gives key 4, selecting two different entries.
	 */
	public void onLevelEnter(int level,boolean isEndless)
	{
		mTutorialFade   = 0;
        mFadeAlpha = 0;
	    mIsTutorialCompleted = false;
	    mActiveTutorial = null;
        mLevelNumber = level * (isEndless ? -1 : 1);
		Tutorial tutorial = mTutorialsByLevel.get( mLevelNumber );

		boolean isTutorialActive = tutorial != null &&
                !LevelProvider.instance().getPlayerProfile().isTutorialDone( tutorial);

        if ( isTutorialActive ) {
			mActiveTutorial = tutorial;
			// Calling reset restarts the tutorial from its first step, even if it was partly shown
			// earlier.
			mActiveTutorial.reset();
		}
	}
	
	public void draw(Batch batch,float parentAlpha)
	{
	    // On completion the fade value counts up to 0.2 s and alpha falls linearly. Example: 0.1 s
	    // after completion alpha is 1 - 0.1/0.2 = 0.5.
	    if ( mIsTutorialCompleted ){
	        if( mTutorialFade < TUTORIAL_FADE_OUT_DURATION ){
				mTutorialFade = Utils.shiftTowards(mTutorialFade,TUTORIAL_FADE_OUT_DURATION,Gdx.graphics.getDeltaTime());
				mFadeAlpha = 1 - mTutorialFade/TUTORIAL_FADE_OUT_DURATION;
				// The tutorial is cleared only when the fade value equals the duration exactly, so
				// isTutorialActive stays true until the fade-out ends.
				if ( mTutorialFade == TUTORIAL_FADE_OUT_DURATION ) {
					mActiveTutorial  = null;
				}
			}
        }
        else {
            // The step is scaled by 1/0.5, so alpha goes from 0 to 1 in half a second; at about
            // 0.0167 s per frame that is roughly 30 frames.
            mFadeAlpha = Utils.shiftTowards(mFadeAlpha,1,Gdx.graphics.getDeltaTime() / TUTORIAL_FADE_IN_DURATION );
        }

		if ( mActiveTutorial != null ) {
			mActiveTutorial.draw(batch,parentAlpha * mFadeAlpha);
		}
	}
	
	public void drawTextArea( Batch batch, float alpha, float tableWidth )
	{
        alpha *= mFadeAlpha;
        // An empty text hides the whole box, background included, so setCurrentTutorialText("")
        // removes it.
        if (mActiveTutorial == null || mTutorialTextArea == null || mTutorialTextArea.getText().length() <= 0 )
			return;

		mBackgroundDrawable.getPatch().getColor().a = 0.8f * alpha;
		// The method begins and ends the batch itself, so the caller must not have the batch
		// already begun.
		batch.begin();
		batch.setColor(0,0,0,0.66f * alpha );
		mTutorialTextArea.setWidth( tableWidth - 50 );
		// The label is centred on x = 0 with a 25-unit margin on each side. Example: tableWidth
		// 700 gives width 650 at x = -325, and the background below spans -350 to 350.
		mTutorialTextArea.setPosition( -tableWidth/2f + 25, mTutorialTextArea.getY());
		mTutorialTextArea.setLayoutEnabled(true);
		mTutorialTextArea.layout();
		float padding = 40;
		// The background starts 40 units below the label and is 120 units taller than it, which
		// leaves extra space above the text.
		mBackgroundDrawable.draw(batch,mTutorialTextArea.getX()-25,
				mTutorialTextArea.getY() - padding, tableWidth,
						mTutorialTextArea.getHeight() + 120);
		mTutorialTextArea.draw(batch,alpha);
		batch.end();
	}


    public void setCurrentTutorialText( String str )
	{
		mTutorialTextArea.setText(str);
	}
	
	/**
	 * The element and direction are ignored; any swipe advances the tutorial by one step.
	 */
	public boolean onSwipe( GameElement element, int direction)
	{
		return gotoNextStep();
	}
	
	public boolean onTap()
	{
		return gotoNextStep();
	}
	
    /**
     * Setting mIsTutorialCompleted starts the fade-out in draw; mActiveTutorial stays set until
     * that fade ends.
     */
    private void completeTutorial()
    {
		LevelProvider.instance().getPlayerProfile().markTutorialDone( mActiveTutorial );
		mIsTutorialCompleted = true;
        Level.getCurrent().onTutorialComplete();
    }
	
    /**
     * When nextStep returns null, the last step has passed, and the tutorial is completed. The
     * method always returns false, so onSwipe and onTap never report the input as consumed.
     */
    private boolean gotoNextStep()
    {
		if ( mActiveTutorial != null && mActiveTutorial.nextStep() == null ) {
            completeTutorial();
		}
		return false;
	}
	
	public boolean isTutorialActive()
	{
		return mActiveTutorial != null;
	}
}

/*
 * A movable square element that, on every glow pass, checks whether the back-layer cell under it
 * holds a target place with the same tag. It then eases a glow alpha toward 0.66 or 0, and while
 * that alpha is visible it draws a looping particle effect and two additively blended glow sprites
 * around itself. Across frames it keeps the last target alpha, so the completion sound plays once
 * per arrival. It also keeps the last drawn alpha, so the emitter resets when the glow reappears.
 * An accumulated time and a per-instance random phase drive the flicker, and draw tints the square
 * with the level's color for its tag.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.Random;

/**
 * Movable square that glows, emits particles and plays a sound while it sits on a target place
 * with the same tag. Goal checks for its ID_TARGET.
 */
public class GameElementTarget extends GameElement {
    /**
     * Created and loaded on the first frame the glow is visible and kept afterwards; it is
     * restarted whenever it completes, so it loops.
     */
    ParticleEffect                      mParticles              = null;
    private boolean                     mIsColorInit            = false;
    private float                       mGlowCurrentAlpha       = 0f;
    private float                       glowTargetAlpha         = 0f;
    private Sprite                      mBigGlowSprite          = null;
    /**
     * Scaling curve for the emitter's transparency; only the middle entry is rewritten each frame,
     * to a quarter of the glow alpha, so both ends stay 0.
     */
    private float                       mTransparencyTimeline[] = {0, 0, 0};
    private float                       mPrevAlpha              = 0;
    /**
     * Starts at -1, which matches neither possible target alpha, so the first drawGlow always
     * counts as a change; the sound then plays only if the target starts on its place.
     */
    private float                       mPrevTargetAlpha        = -1;
    private float                       mTime                   = 0;
    /**
     * Phase offset in [0, 100) so the flicker of several targets does not move in step.
     */
    private float                       mRandomFloat            = 0;


    // Ctor
    public GameElementTarget () {
        init();
    }

    public GameElementTarget (int x, int y) {
        super(x, y);
        init();
    }

    /**
     * Looks at the back layer at this element's own table cell; true only for a target place whose
     * tag equals mTag.
     */
    private boolean isPlacedOnTargetPlace () {
        GameElement backElement = Level.getCurrent().getBackElementAtTablePos(
                getTablePosX(), getTablePosY());

        return backElement != null && backElement.getID() == Level.ID_TARGET_PLACE &&
                backElement.getTag() == mTag;
    }

    @Override
    public void drawGlow (Batch batch, float parentAlpha) {

        super.drawGlow(batch, parentAlpha);

        glowTargetAlpha = (isPlacedOnTargetPlace()) ? (0.66f) : (0f);

        // The sound plays only on the change into the placed state; moving off a place updates the
        // stored value silently.
        if (mPrevTargetAlpha != glowTargetAlpha) {
            mPrevTargetAlpha = glowTargetAlpha;

            if (glowTargetAlpha > 0) {
                SoundPlayer.instance().playDelayedSound(Assets.instance().getGoalCompleteSound(),
                        0.7f, 0.17f);
            }
        }

        // setup animation of glow
        float dt = Gdx.graphics.getDeltaTime() * 3.0f;
        // Moves the alpha toward the target at 3 units per second and snaps once within one step:
        // at 60 fps dt is 0.05, so 0 reaches 0.65 after 13 steps and snaps to 0.66 on the 14th
        // frame.
        if (dt >= Math.abs(glowTargetAlpha - mGlowCurrentAlpha)) {
            mGlowCurrentAlpha = glowTargetAlpha;
        } else {
            mGlowCurrentAlpha += dt * Math.signum(glowTargetAlpha - mGlowCurrentAlpha);
        }

        // Below 0.01 nothing extra is drawn, but mPrevAlpha is still recorded so the emitter reset
        // below fires when the glow returns.
        boolean isGoalComplete = mGlowCurrentAlpha >= 0.01f;
        if (!isGoalComplete) {
            mPrevAlpha = mGlowCurrentAlpha;
            return;
        }

        mTime += Gdx.graphics.getDeltaTime();

        // init particles stuff
        if (mParticles == null) {
            mParticles = new ParticleEffect();
            mParticles.load(Gdx.files.internal("particles/p_around_lights"), Assets.instance().getAtlas());
            mParticles.scaleEffect(6f);
            mParticles.start();
        }

        // start particles if first time around
        if (mPrevAlpha < 0.01f) {
            // The glow was invisible last frame, so the emitter restarts instead of resuming an
            // old cycle.
            mParticles.getEmitters().get(0).reset();
        }

        batch.getColor().a = mGlowCurrentAlpha;
        mParticles.setPosition(getX() + getWidth() / 2f, getY() + getHeight() / 2f);

        mParticles.update(Gdx.graphics.getDeltaTime());
        mTransparencyTimeline[1] = mGlowCurrentAlpha * 0.25f;
        mParticles.getEmitters().get(0).getTransparency().setScaling(mTransparencyTimeline);
        mParticles.draw(batch);

        // Restarting on completion keeps the particles going for as long as the target stays
        // placed.
        if (mParticles.isComplete()) {
            mParticles.start();
        }

        // second glow thing
        int blendSrc = batch.getBlendSrcFunc();
        int blendDst = batch.getBlendDstFunc();
        Sprite smallGlow = Assets.instance().getGlowSmall();

        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        float ox = getOriginX();
        float oy = getOriginY();

        // Puts the origin at the middle of the scaled size (the division by 4 and multiplication
        // by 2 halve it) so both glow sprites are centred; the old origin is restored afterwards.
        setOrigin(getWidth() * mSizeX * getScaleX() / 4f * 2f,
                getHeight() * mSizeY * getScaleY() / 4f * 2f);
        super.draw(batch, mGlowCurrentAlpha * parentAlpha * 0.65f, smallGlow, 2);


        // Slow wave scales the big glow's size factor, e.g. 7 ± 0.462 at alpha 0.66; the fast wave
        // shifts its alpha by at most 0.02 times the glow alpha.
        float bnoise = (float)Math.sin(-mTime * 0.6f + mRandomFloat);
        float noise = (float)Math.sin(mTime * 9.1f - mRandomFloat);

        float factor = 7f + 0.7f * bnoise * mGlowCurrentAlpha;

        super.draw(batch, parentAlpha * mGlowCurrentAlpha * 0.42f + noise*mGlowCurrentAlpha*0.02f, mBigGlowSprite, factor);
        setOrigin(ox, oy);
        mPrevAlpha = mGlowCurrentAlpha;
        batch.setBlendFunction(blendSrc, blendDst);
    }

    @Override
    public void draw (Batch batch, float parentAlpha) {
        // A negative tag keeps whatever color the element already has.
        if (mTag >= 0) {
            setColor(Level.getCurrent().getColorForTag(mTag));
        }



        super.draw(batch, parentAlpha);

    }

    // Initializes the object
    private void init () {
        mRandomFloat = new Random().nextFloat() * 100f;
        mBigGlowSprite = Assets.instance().getPBlur2();
        setSprite(Assets.instance().getSquareTarget());
        setResizeable(false);
        setMovable(true);
    }

    @Override
    public int getID() {
        return Level.ID_TARGET;
    }
}

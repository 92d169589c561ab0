/*
 * A striped tile whose mobility follows the level's per-tag striped switch. isMovable asks the
 * level on every call, and draw eases a 0..1 unlock fraction toward that switch. Each frame
 * cross-fades the unlocked and locked sprites by the fraction, then adds a flipped lock glow that
 * never fully vanishes. The glow pass adds a plain reflection once the fraction passes 0.05.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.galterix.squaregame.Util.Utils;

/**
 * Striped tile (ID_STRIPED). It can move only while the level enables stripes for its tag.
 */
public class GameElementStriped extends GameElement {

    private Sprite mLockedSprite;
    private Sprite mUnlockedSprite;
    private Sprite mReflectionPlain;
    private Sprite mGlowUnlocked;

    /**
     * Unlock fraction: 0 when locked, 1 when unlocked. draw updates it and drawGlow reads it.
     */
    private float stripedPercent;

    public GameElementStriped() {
        init();
    }

    public GameElementStriped(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        boolean isUnlocked = Level.getCurrent().isStripedEnabled(this.mTag);
        final float UNLOCKEDSPEED = 7.0f;
        stripedPercent = Utils.shiftTowards(stripedPercent, (isUnlocked ? 1.0f : 0.0f), Gdx.graphics.getDeltaTime() * UNLOCKEDSPEED);

        setColor(Level.getCurrent().getTileColorDarker());

        // draw base (fading between locked and unlocked)
        setColorMixed(Level.getCurrent().getColorFromScheme(2), Level.getCurrent().getColorForTag(mTag));
        // Both sprites draw each frame with alphas that sum to parentAlpha. For example, at a
        // fraction of 0.3 the unlocked sprite gets 0.3 and the locked one 0.7.
        mSpriteToRender = mUnlockedSprite;
        super.draw(batch, stripedPercent * parentAlpha);

        mSpriteToRender = mLockedSprite;
        super.draw(batch, (1.0f - stripedPercent) * parentAlpha);

        // draw glow
        mGlowUnlocked.setFlip(false, true);
        mReflection = mGlowUnlocked;
        // Glow alpha runs from 0.1 when locked to 1.0 when unlocked, for example 0.55 at a
        // fraction of 0.5.
        super.drawGlowForced(batch, parentAlpha * (0.1f + stripedPercent*0.9f));
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {
        if (stripedPercent > 0.05f) {
            mReflection = mReflectionPlain;
            super.drawGlow(batch, parentAlpha * (0.1f + stripedPercent*0.9f));
        }
    }

    private void init() {
        mTag = 1;
        mLockedSprite = Assets.instance().getStripedSquare();
        mUnlockedSprite = Assets.instance().getStripedSquareUnlocked();
        mReflectionPlain = Assets.instance().getSquareReflect();

        mGlowUnlocked = Assets.instance().getLockGlow();

        setResizeable(false);
        setMovable(true);
    }





    @Override
    public boolean isMovable() {

        // only movable if stripes are triggered
        return Level.getCurrent().isStripedEnabled(mTag);
    }

    @Override
    public void onUnlocked(boolean isActuallyMoved) {

        // Particles appear only after a real move, offset 90 units on each axis from the element
        // position.
        if (isActuallyMoved) {
            // particle effect
            Level.getCurrent().addParticles("particles/p_unlock", getPosition().x + 90.0f, getPosition().y + 90.0f, 1.5f);
        }
    }


    @Override
    public int getID() {
        return Level.ID_STRIPED;
    }


}

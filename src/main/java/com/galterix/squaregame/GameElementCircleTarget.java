/*
 * A background tile that watches its own table cell. After each completed move it checks whether
 * an ID_CIRCLE element with its tag sits there, updates its glow flag, and tells the level to
 * enable or disable striped elements of that tag. Each frame, draw fades a lit keyhole sprite
 * toward that flag, and the flag also decides whether the tile blocks moves over it.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.galterix.squaregame.Util.Utils;

/**
 * Background target (ID_CIRCLE_TARGET). When an element with ID_CIRCLE and the same tag rests on
 * it, it lights up and enables the striped elements of that tag.
 */
public class GameElementCircleTarget extends GameElement {

    /**
     * Set only by onMoveCompleted. It drives the keyhole fade, the glow pass and move blocking.
     */
    private boolean mIsGlowOn;
    /**
     * Opacity of the lit keyhole overlay, eased toward 0 or 1 at the end of each draw.
     */
    private float mKeyholeOnAlpha;
    private Sprite mSpriteKeyHoleOff;
    private Sprite mSpriteKeyHoleOn;

    public GameElementCircleTarget() {
        init();
    }

    public GameElementCircleTarget(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        setColorMixed(Level.getCurrent().getColorFromScheme(2), Level.getCurrent().getColorForTag(mTag));
        setSprite(mSpriteKeyHoleOff);
        super.draw(batch, parentAlpha);

        // Below 0.05 the overlay is not drawn at all.
        if (mKeyholeOnAlpha > 0.05f) {
            setSprite(mSpriteKeyHoleOn);
            super.draw(batch, parentAlpha * mKeyholeOnAlpha);
        }

        float targetGlow = mIsGlowOn ? 1f : 0f;
        // Updated after drawing, so the new value shows next frame. The step is frame time times
        // 6, for example 0.1 at 1/60 s.
        mKeyholeOnAlpha = Utils.shiftTowards(mKeyholeOnAlpha, targetGlow, Gdx.graphics.getDeltaTime()*6.0f);
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {
        if (mIsGlowOn) {
            mReflection = Assets.instance().getSquareReflect();
            super.drawGlow(batch, parentAlpha * mKeyholeOnAlpha);
        }
    }

    private void init() {
        mTag = 1;
        setSprite(Assets.instance().getStripedSquareHole());
        setResizeable(false);
        setMovable(true);

        mSpriteKeyHoleOff = Assets.instance().getStripedSquareHole();
        mSpriteKeyHoleOn = Assets.instance().getKeyHoleOn();
        mKeyholeOnAlpha = 0.0f;
        mIsGlowOn = false;
    }

    @Override
    public void onMoveCompleted(boolean isActuallyMoved) {

        // check if a matching element (ID_CIRCLE, same tag) is on the target
        boolean isSquareHere = false;
        Level level = Level.getCurrent();
        int posX = getTablePosX();
        int posY = getTablePosY();
        GameElement elementHere = level.getElementAtTablePos(posX, posY, true);
        if (elementHere != null) {
            if (elementHere.getID() == Level.ID_CIRCLE &&
                elementHere.getTag() == mTag) {
                isSquareHere = true;
            }
        }

        // The flag changes only on a real switch, so the unlock sound plays once per switch-on and
        // not after every move.
        if (mIsGlowOn != isSquareHere) {
            if (isSquareHere) {
                // play the unlock sound only when the state switches on
                SoundPlayer.instance().playDelayedSound(Assets.instance().getUnlockSound(), 0.7f, 0.17f);
            }
            mIsGlowOn = isSquareHere;
        }

        // Runs after every completed move, even without a state change.
        Level.getCurrent().setStripedEnabled(isSquareHere, mTag);
    }



    // Collision detection
    @Override
    public boolean isBlockingMoveThrough(int dirX, int dirY) {
        // A lit target blocks passage from every direction. An unlit one lets elements through.
        return mIsGlowOn;
    }


    @Override
    public int getID() {
        return Level.ID_CIRCLE_TARGET;
    }

    @Override
    public boolean isBackground() { return true; }

    @Override
    public boolean isRenderInBackground() { return true; }
}

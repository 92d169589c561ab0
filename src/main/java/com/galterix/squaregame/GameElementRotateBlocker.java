/*
 * A fixed background blocker that turns a quarter step on each tap, cycling a counter from 0 to 3.
 * Even values mean vertical and odd values mean horizontal. The counter decides which move
 * directions are blocked and which of two IDs the element reports. draw animates the shown angle
 * toward counter times 90 degrees, while setVertical sets counter and angle together with no
 * animation.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.utils.Align;
import com.galterix.squaregame.Util.Utils;

public class GameElementRotateBlocker extends GameElement {

    private GameElement mSource;
    private GameElement mTarget;

    float mRotationValue;
    float mRotationTarget;

    /**
     * Quarter turns from upright, kept in 0..3 by rotate.
     */
    private int mRotate;

    public GameElementRotateBlocker() {
        init();
    }

    public GameElementRotateBlocker(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        mRotationTarget = mRotate * 90.0f;

        // wrap around so that turning from 270 back to 0 keeps rotating forward
        if (mRotationTarget == 0 && mRotationValue > 0) {
            // For example, after a tap from 270 the target becomes 0 and the value drops to -90,
            // then climbs to 0 instead of spinning back through 180.
            mRotationValue -= 360;
        }

        // rotate
        float speed = 1000.0f;
        // The step per frame is frame time times 1000, about 16.7 degrees at 1/60 s.
        mRotationValue = Utils.shiftTowards(mRotationValue, mRotationTarget, Gdx.graphics.getDeltaTime() * speed); // shift
        setRotation(mRotationValue); // apply

        // draw
        super.draw(batch, parentAlpha * getColor().a);
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {
        super.drawGlow(batch, parentAlpha);
    }

    private void init() {

        // Drawn 10% larger than a tile, scaled around the center origin set below.
        setScale(1.1f);


        setSprite(Assets.instance().getRotateTile());
        mReflection = Assets.instance().getRotateTile();

        setResizeable(false);

        setOrigin(Align.center);

        // Not draggable; taps rotate it instead.
        setMovable(false);

        // rotation direction
        mRotate = 0;
        mRotationValue = 0.0f;
        mRotationTarget = 0.0f;


        mSource = this;
        mTarget = null;
    }


    @Override
    public void onMoveCompleted(boolean isActuallyMoved) {

    }

    @Override
    public int getID() {
        // The ID changes with orientation, so lookups by ID see a different value after each tap.
        if (isVertical()) {
            return Level.ID_ROTATE_ELEMENT_V;
        } else {
            return Level.ID_ROTATE_ELEMENT_H;
        }

    }


    public void rotate() {

        // rotate
        mRotate += 1;
        // Wraps after four quarter turns, so 3 becomes 0.
        if (mRotate >= 4) {
            mRotate = 0;
        }

        // sound
        SoundPlayer.instance().playSound(Assets.instance().getSwishSound(), 0.7f);

        // particles
        doParticles();

    }

    public boolean isVertical() {
        // 0 = vertical block, 1 = hor, 2 = vert, 3= hor
        if (mRotate == 0 || mRotate == 2) {
            return true;
        }

        return false;
    }


    private void doParticles() {

        // particle effect
        Level.getCurrent().addParticles("particles/p_rotate", getX() + getWidth() / 2.0f, getY() + getHeight() / 2.0f, 2.0f);
    }



    @Override
    public boolean isBlockingMoveThrough(int dirX, int dirY) {
        // moving horizontally is blocked by a vertical blocker
        if (dirX != 0) {
            // For example, a drag with dirX = 1 is blocked while mRotate is 0 or 2.
            return isVertical();
        }

        // moving vertically is blocked by a horizontal blocker
        return !isVertical();
    }

    @Override
    public boolean onTap() {
        rotate();
        return true;
    }


    @Override
    public boolean isBackground() {
        return true;
    }

    @Override
    public boolean isRenderInFront() {
        return false; // render in back during animations
    }


    public void setVertical(boolean vertical) {
        // Snaps both angle and target so no turn animation plays. Horizontal uses 1, not 3.
        if (vertical == false) {
            mRotate = 1;
            mRotationValue = 90.0f;
            mRotationTarget = 90.0f;
        } else {
            mRotate = 0;
            mRotationValue = 0.0f;
            mRotationTarget = 0.0f;
        }
    }


}

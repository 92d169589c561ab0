package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.utils.Align;

/**
 * Bomb place. When it lands on the hide element (the bomb) with the same tag, both scale up and
 * fade, an explosion plays, fields with that tag are unhidden, and both are removed. Input is
 * locked throughout.
 */
public class GameElementHideTargetPlace extends GameElement {

    private GameElement mOtherHalf;
    private ParticleEffect mParticles;
    private boolean mIsUnhideTriggered; // set once the explosion has started

    // elements used by the explosion actions
    private GameElement mSource;
    private GameElement mTarget;

    public GameElementHideTargetPlace() {
        init();
    }

    public GameElementHideTargetPlace(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        // tint with the tag color
        setColorMixed(Color.WHITE, Level.getCurrent().getColorForTag(mTag));

        // get reference to other half
        if (mOtherHalf == null) {
            // A null result is kept as null, so the search runs again on every frame until a match
            // exists.
            mOtherHalf = findOtherHalf();
        }

        super.draw(batch, parentAlpha * getColor().a);
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {

        // particles are drawn together with the glow sprites
        if (mParticles != null) {
            mParticles.update(Gdx.graphics.getDeltaTime());
            mParticles.draw(batch);
        }
    }

    private GameElement findOtherHalf() {
        GameElement other = null;

        // iterate through elements to find the hide element with the same tag
        for (GameElement g : Level.getCurrent().getGameElements()) {
            // Takes the first element with the same tag and ID_HIDE_ELEMENT; returns null if there
            // is none.
            if (g.getTag() == mTag &&
                    g.getID() == Level.ID_HIDE_ELEMENT) {
                other = g;
                break;
            }
        }

        return other;
    }



    private void init() {
        mOtherHalf = null;

        setSprite(Assets.instance().getBombPlaceTile());
        setResizeable(false);

        setOrigin(Align.center);

        setMovable(true);

        mParticles = null;
        mIsUnhideTriggered = false;

        mSource = this;
        mTarget = null;
    }





    @Override
    public void onMoveCompleted(boolean isActuallyMoved) {

        // explode only once
        if (mIsUnhideTriggered) {
            return;
        }

        // get element
        Level level = Level.getCurrent();
        GameElement element = level.getElementAtTablePos(getTablePosX(), getTablePosY(), true);
        if (element == null) {
            return;
        }

        // if this element is the matching hide element, explode
        if (element.getID() == Level.ID_HIDE_ELEMENT &&
                element.getTag() == mTag) {

            mTarget = element;

            // init explode sequence
            mIsUnhideTriggered = true;
            doExplode();
        }
    }

    private void doExplode() {

        if (mTarget == null) {
            Gdx.app.log(getClass().getSimpleName(), "Can't explode: bomb has no target\n");
        }

        // create timed actions

        // scale up
        Action scaleUpAction = new Action() {
            @Override
            public boolean act(float v) {

                float scaleTo = 2.0f;
                float duration = 0.5f;
                // Two separate instances, one per element, because an action runs on one actor at
                // a time.
                ScaleToAction action1 = Actions.scaleTo(scaleTo, scaleTo, duration, Interpolation.swingIn);
                ScaleToAction action2 = Actions.scaleTo(scaleTo, scaleTo, duration, Interpolation.swingIn);

                mTarget.addAction(action1);
                mSource.addAction(action2);

                // The fade starts 0.1 s before the scale ends, at 0.4 s, and finishes at 0.5 s.
                mTarget.addAction(Actions.delay(duration - 0.1f, Actions.fadeOut(0.1f)));
                mSource.addAction(Actions.delay(duration - 0.1f, Actions.fadeOut(0.1f)));
                return true;
            }
        };

        // particles
        Action particlesAction = new Action() {
            @Override
            public boolean act(float v) {
                // play effect
                Level.getCurrent().addParticles("particles/p_bomb_explosion", getX() + getWidth() / 2.0f, getY() + getHeight() / 2.0f, 4.5f);
                return true;
            }
        };

        // unhide the fields
        Action unhideAction = new Action() {
            @Override
            public boolean act(float v) {
                Level.getCurrent().unhideFieldsWithTag(getTag());
                return true;
            }
        };

        // remove elements
        Action removeAction = new Action() {
            @Override
            public boolean act(float v) {
                Level.getCurrent().removeElement(mSource);
                Level.getCurrent().removeElement(mTarget);
                Level.getCurrent().unlockInput();
                return true;
            }
        };

        // Timeline from the trigger: scale 0–0.5 s, particles at 0.29 s, fields unhidden at 0.5 s,
        // removal and input unlock at 1.7 s.
        float timeTotal = 1.7f;
        addAction(Actions.delay(0.29f, particlesAction));

        addAction(Actions.delay(0.5f, unhideAction));
        addAction(Actions.delay(timeTotal, removeAction));

        addAction(scaleUpAction);

        // sound
        SoundPlayer.instance().playDelayedSound(Assets.instance().getBombSound(), 0.9f, 0.17f);



        // Input stays locked until removeAction runs at 1.7 s; it is the only shown place that
        // unlocks it.
        Level.getCurrent().lockInput();
    }




    @Override
    public int getID() {
        return Level.ID_HIDE_ELEMENT_TARGET_PLACE;
    }


    @Override
    public boolean isBackground() {
        return true;
    }

    @Override
    public boolean isRenderInFront() {
        return false; // render in back during animations
    }


}

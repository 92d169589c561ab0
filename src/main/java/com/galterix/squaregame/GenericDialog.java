/*
 * A scene2d Stage used as the base for dialogs, sharing the camera and viewport held by
 * DialogController. Touch, drag and mouse-move events are swallowed whenever isInputBlocked
 * returns true, which subclasses can override; key and scroll events always pass through. setDelay
 * holds back both act and draw until the delay runs out. The countdown happens only in act, so the
 * dialog stays hidden while act keeps being called. isBlocking tells callers whether screens below
 * may receive input.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;

public class GenericDialog extends Stage implements InputProcessor {
    protected Camera                  mCamera  = null;
    protected Viewport                mViewport = null;
    protected ArrayList<MenuButton>   mButtons = new ArrayList<>();
    /**
     * Seconds left before the dialog acts and draws; counted down only in act.
     */
    protected float                   mDelayToStart = 0;
    protected String                  mTitle = "";

    // Ctor
    protected GenericDialog() {
        mCamera = DialogController.instance().getCamera();
        mViewport = DialogController.instance().getViewport();
        setViewport(mViewport);
    }

    @Override
    public boolean keyUp(int keycode) {
        return super.keyUp(keycode);
    }

    @Override
    public boolean keyTyped(char character) {
        return super.keyTyped(character);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returning true marks the event as handled, so neither this stage's actors nor input
        // processors after it see it.
        if(isInputBlocked()) {
            return true;
        }

        return super.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(isInputBlocked()) {
            return true;
        }

        return super.touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(isInputBlocked()) {
            return true;
        }
        return super.touchDragged(screenX, screenY, pointer);
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        if(isInputBlocked()) {
            return true;
        }
        return super.mouseMoved(screenX, screenY);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return super.scrolled(amountX, amountY);
    }

    @Override
    public void act() {
        // The last decrement can go below 0; the next frame then runs normally.
        if (mDelayToStart > 0) {
            mDelayToStart -= Gdx.graphics.getDeltaTime();
            return;
        }

        super.act();
    }

    @Override
    public void draw() {
        if(mDelayToStart>0) {
            return;
        }

        super.draw();
    }

    /**
     * Base dialogs never block; subclasses override this to freeze pointer input, for example
     * during an animation.
     */
    protected boolean isInputBlocked() {
        return false;
    }

    /**
     * Sets the delay for the dialog appearance
     * @param delay delay in seconds
     */
    public void setDelay(float delay) {
        mDelayToStart = delay;
    }

    /**
     * Should this dialog block events reaching Screen and those below it
     * @return true if this dialog shouldn't allow below screens to operate
     */
    public boolean isBlocking() {
        return true;
    }
}

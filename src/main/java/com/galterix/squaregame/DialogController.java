/*
 * Keeps one stage that hosts a stack of dialog stages (each a GenericDialog) in mDialogs. The list
 * order is the stacking order. act and draw run over the dialogs from first to last, so the last
 * one added is drawn on top. Every input event goes only to that last dialog. Removal is put off
 * through deleteDialog and applied at the start of the next act. The controller owns a 2000 by
 * 2000 world camera and viewport, which onResize keeps in step with the window.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import java.util.ArrayList;

public class DialogController extends Stage implements InputProcessor {

    /**
     * Created on the first instance() call and reused after that.
     */
    private static DialogController mInstance;
    private ArrayList<GenericDialog> mDialogs = new ArrayList<GenericDialog>();


    private ExtendViewport mViewport = null;

    private OrthographicCamera mCamera = null;

    private int mScreenWidth = 1000;
    private int mScreenHeight = 1000;

    /**
     * Dialogs queued by deleteDialog; the list is emptied on every act call.
     */
    private ArrayList<GenericDialog> mRemove = new ArrayList<GenericDialog>();

    private DialogController() {
        init();
    }

    private void init() {
        // setToOrtho with false makes the y axis point up. The ExtendViewport keeps at least 2000
        // by 2000 world units in view and widens the world along the longer screen side.
        mCamera = new OrthographicCamera();
        mCamera.setToOrtho(false, 2000, 2000);
        mViewport = new ExtendViewport(2000, 2000, mCamera);
        mViewport.setCamera(mCamera);
        setViewport(mViewport);
    }

    public static DialogController instance() {
        if ( mInstance == null) {
            mInstance = new DialogController();
        }
        return mInstance;
    }

    public void addDialog(GenericDialog dialog) {
        mDialogs.add(dialog);
    }

    public void addDialog(GenericDialog dialog, float delay) {
        // Only a positive delay is passed to the dialog. Zero or a negative value adds the dialog
        // with whatever delay it already has.
        if (delay > 0) {
            dialog.setDelay(delay);
        }
        mDialogs.add(dialog);
    }

    @Override
    public void act() {
        // Removals queued by deleteDialog are applied here, before the loop over mDialogs. This
        // lets a dialog delete itself from inside act() without changing the list while it is
        // being iterated. A removed dialog is disposed.
        for (GenericDialog dialog : mRemove) {
            // A dialog queued twice is disposed only once, because the second remove finds
            // nothing. A queued dialog that was never added is not disposed.
            if (mDialogs.remove(dialog)) dialog.dispose();
        }
        mRemove.clear();
        super.act();
        for (GenericDialog dialog : mDialogs) {
            dialog.act();
        }
    }

    @Override
    public void draw() {
        super.draw();
        for (Stage dialog : mDialogs) {
            dialog.draw();
        }
    }

    /**
     * The top dialog is the last one added, or null when no dialog is open.
     */
    private GenericDialog getTopDialog() {
        if (mDialogs.size() == 0) {
            return null;
        }
        return mDialogs.get(mDialogs.size() - 1);
    }

    @Override
    public boolean keyDown(int keycode) {
        // With no dialog open the event is reported as unhandled, so it can fall through to other
        // input processors.
        if (getTopDialog() != null) {
            return getTopDialog().keyDown(keycode);
        }
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        if (getTopDialog() != null) {
            return getTopDialog().keyUp(keycode);
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        if (getTopDialog() != null) {
            return getTopDialog().keyTyped(character);
        }
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (getTopDialog() != null) {
            return getTopDialog().touchDown(screenX, screenY, pointer, button);
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (getTopDialog() != null) {
            return getTopDialog().touchUp(screenX, screenY, pointer, button);
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (getTopDialog() != null) {
            return getTopDialog().touchDragged(screenX, screenY, pointer);
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        if (getTopDialog() != null) {
            return getTopDialog().mouseMoved(screenX, screenY);
        }
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (getTopDialog() != null) {
            return getTopDialog().scrolled(amountX, amountY);
        }
        return false;
    }

    /**
     * True if any open dialog reports blocking, not only the top one.
     */
    public boolean isBlockingInput() {
        for (GenericDialog dialog : mDialogs) {
            if (dialog.isBlocking()) {
                return true;
            }
        }
        return false;
    }

    public void onResize(int width, int height)
    {
        mViewport.update	(width, height);

        // Example: 1920 by 1080 gives minSide 1080, scale about 0.926 and cameraY 1000. 1080 by
        // 1920 gives cameraY about 1778. The camera x is always set to 0.
        float minSide = width > height? height : width;
        float scale = 1000 / minSide;
        float cameraY = height * scale;

        mCamera.position.set(0,cameraY, 0);
        mCamera.update();
    }

    /**
     * Only queues the dialog. It stays in the list, keeps acting this frame, and is removed and
     * disposed on the next act call.
     */
    public void deleteDialog(GenericDialog dialog) {
        mRemove.add(dialog);
    }

}

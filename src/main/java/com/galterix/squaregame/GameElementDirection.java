/*
 * A background tile whose tag maps to a facing angle: right is 90, down 180, left -90, and any
 * other value 0. The four-argument draw renders only for editor elements, rotating the base sprite
 * to that angle. drawGlow instead runs a particle stream, created on the first glow draw, placed
 * near the edge the tile faces and aimed from the cached angle mRotation, which setTag keeps in
 * step with the tag.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;

/**
 * Background element (ID_DIRECTION_ELEMENT). Its tag picks a facing direction, which is shown in
 * play by a particle stream.
 */
public class GameElementDirection extends GameElement {

    private int mDirection = 0;
    private float mRotation = 0;
    private ParticleEffect mParticles= null;
    private float mDrawScale = 1.0f;


    public GameElementDirection() {
        init();
    }

    public GameElementDirection(int x, int y) {
        super(x, y);
        init();
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public void setTag(int tag) {
        super.setTag(tag);

        // Cached so drawGlow can aim the particles each frame.
        mRotation = getRotationFromTag(tag);
    }

    @Override
    public void draw(Batch batch, float parentAlpha, Sprite sprite, float scaleFactor) {
        if (mIsEditorElement) {
            mDrawScale = scaleFactor;

            // set the origin to the center of the tile
            setOrigin(getWidth() * mDrawScale / 2.0f, getHeight() * mDrawScale / 2.0f);
            setRotation(getRotationFromTag(mTag));
            setColor(Level.getCurrent().getColorFromScheme(3));

            // draw the base, and the rotation indicator
            super.draw(batch, parentAlpha, sprite, scaleFactor);
        }
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {

        // Taken from the actor's scale so the center origin matches the drawn size.
        mDrawScale = getScaleX();

        // set the origin to the center of the tile
        setOrigin(getWidth() * mDrawScale / 2.0f, getHeight() * mDrawScale / 2.0f);

        refreshWorldPos();



        // The effect is loaded once, from the particle file and the shared atlas, and started
        // here.
        if (mParticles == null) {
            setRotation(getRotationFromTag(mTag));
            mRotation = getRotationFromTag(mTag);
            mParticles = new ParticleEffect();
            mParticles.load(Gdx.files.internal("particles/p_move_direction"), Assets.instance().getAtlas());
            mParticles.scaleEffect(3.1f);
            mParticles.start();
        }

        // update particle direction
        mParticles.getEmitters().get(0).getAngle().setHigh(mRotation - 90.0f + 180.0f);
        // Emission angle and particle rotation both follow the cached angle. For example, rotation
        // 0 gives an emission angle of 90 and a particle rotation of 180.
        mParticles.getEmitters().get(0).getRotation().setHigh(mRotation + 180.0f);

        // The emitter sits 0.4 of the tile size from the center along the rotated up vector (-sin,
        // cos). At rotation 0 it is 0.4 heights above center, and at 90 it is 0.4 widths to the
        // left.
        float xpos = getX() + getWidth() / 2.0f;
        float ypos = getY() + getHeight() / 2.0f;
        xpos = (float)(xpos - Math.sin(Math.toRadians(mRotation)) * getWidth() * 0.4f);
        ypos = (float)(ypos + Math.cos(Math.toRadians(mRotation)) * getHeight() * 0.4f);
        mParticles.setPosition(xpos, ypos);

        // The effect advances only when drawGlow runs, so its timing follows glow rendering.
        mParticles.update(Gdx.graphics.getDeltaTime());
        mParticles.draw(batch);
    }

    private void init() {
        mTag = 1;
        setSprite(Assets.instance().getDirectionElement());
        setResizeable(false);
        setMovable(true);
    }

    /**
     * Only three tags give non-zero angles. Every other value falls through to 0.
     */
    private float getRotationFromTag(int tag) {
        float value = 0.0f;

        if (tag == Level.DragDirection.DRAG_LEFT) {
            value = -90.0f;
        } else if (tag == Level.DragDirection.DRAG_DOWN) {
            value = 180.0f;
        } else if (tag == Level.DragDirection.DRAG_RIGHT) {
            value = 90.0f;
        }

        return value;
    }

    @Override
    public int getID() {
        return Level.ID_DIRECTION_ELEMENT;
    }

    @Override
    public boolean isBackground() { return true; }

    @Override
    public boolean isRenderInBackground() { return true; } // put particles in background

}

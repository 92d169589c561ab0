/*
 * A resizable background slot that targets of the same tag aim at; it is flagged as background yet
 * rendered in front. draw tints the body with the level's tag color and overlays a glow sprite at
 * 1.5 scale and half alpha, which is why drawGlow does nothing. act sums the frame deltas into
 * dTime, which getSX and getSY read.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.Random;

/**
 * Background slot that a target with the same tag must reach. Targets look for its ID_TARGET_PLACE.
 */
public class GameElementTargetPlace extends GameElement {
    private float randomNumber = 0;

    // Ctor
    public GameElementTargetPlace () {
        init();
    }

    public GameElementTargetPlace (int x, int y) {
        super(x, y);
        init();
    }

    // Initializes the object
    private void init () {
        Random rand = new Random();
        randomNumber = rand.nextFloat() * 100f;

        setSprite(Assets.instance().getSquareTargetPlace());
        setResizeable(true);
        setMovable(true);
    }

    /**
     * Point on a circle of radius 88 whose angle advances by dTime/100 and is offset by n times
     * three turns (6.28 ≈ 2π).
     */
    float getSX(float n) {
        return (float)(88.0*Math.sin(dTime/100f+n*6.28*3.0));
    }

    float getSY(float n) {
        return (float)(88.0*Math.cos(dTime/100f+n*6.28*3.0));
    }

    private float dTime = 0;

    @Override
    public void act (float dt) {
        super.act(dt);
        // Time accumulated since creation; it is never reset.
        dTime+=dt;
    }

    @Override
    public void draw (Batch batch, float parentAlpha) {
        if (mTag >= 0) {
            setColor(Level.getCurrent().getColorForTag(mTag));
        }

        super.draw(batch, parentAlpha);

        Sprite glow = Assets.instance().getSquareTargetPlaceGlow();
        if (glow != null) {
            // The glow is tinted with the tag color even when mTag is negative and the body was
            // left untinted.
            drawSpriteCentered(batch, Level.getCurrent().getColorForTag(mTag), glow, 1.5f, parentAlpha * 0.5f);
        }
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {
        // empty -- now done in draw method
    }

    @Override
    public int getID () {
        return Level.ID_TARGET_PLACE;
    }

    @Override
    public boolean isBackground () {
        return true;
    }

    @Override
    public boolean isRenderInFront () {
        return true;
    }
}

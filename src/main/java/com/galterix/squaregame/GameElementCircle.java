/*
 * Movable circle element with tag 1 by default and the striped circle sprite. Each draw sets the
 * actor colour to the average of scheme colour 2 and the tag's colour, then draws the circle. It
 * then fades a glow in or out, depending on whether striping is enabled for the tag.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.galterix.squaregame.Util.Utils;

public class GameElementCircle extends GameElement {

    private float mGlowAlpha = 0;

    public GameElementCircle() {
        init();
    }
    public GameElementCircle(int x, int y) {
        super(x, y);
        init();
    }

    private void init() {
        this.mTag = 1;
        mReflection = Assets.instance().getSquareReflect();
        setSprite(Assets.instance().getStripedCircle());
        setResizeable(false);
        setMovable(true);
    }


    @Override
    public int getID() {
        return Level.ID_CIRCLE;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        setColorMixed(Level.getCurrent().getColorFromScheme(2), Level.getCurrent().getColorForTag(mTag));
        super.draw(batch, parentAlpha);


        // The target is 1 while striping is enabled for this tag, otherwise 0.
        float targetA = Level.getCurrent().isStripedEnabled(mTag) ? 1 : 0;
        // mGlowAlpha comes from Utils.shiftTowards with that target and a step of 2.5 times the
        // frame time.
        mGlowAlpha = Utils.shiftTowards(mGlowAlpha, targetA, Gdx.graphics.getDeltaTime() * 2.5f);

        if (mGlowAlpha > 0.05f) {
            // Replaces the reflection sprite set in init with the key glow.
            mReflection = Assets.instance().getKeyGlow();
            super.drawGlowForced(batch, mGlowAlpha * parentAlpha);
        }
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {
        // glow is drawn in draw()
    }
}

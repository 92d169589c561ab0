package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.utils.Align;

/**
 * Hide element (the bomb), the half that a same-tagged GameElementHideTargetPlace reacts to.
 */
public class GameElementHide extends GameElement {


    public GameElementHide() {
        init();
    }

    public GameElementHide(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        // tint with the tag color, fade with the own alpha
        setColorMixed(Color.WHITE, Level.getCurrent().getColorForTag(mTag));
        // Multiplies by its own alpha so fadeOut actions added to it actually fade the drawing.
        super.draw(batch, parentAlpha * getColor().a);
    }

    @Override
    public void drawGlow(Batch batch, float parentAlpha) {
        // no glow
    }

    private void init() {
        setSprite(Assets.instance().getBombTile());
        setResizeable(false);
        setMovable(true);

        // set reflection in case of parents wanting to apply reflection (instead of default)
        mReflection = Assets.instance().getStripedCircleShine();

        // set an origin (used to scale from center)
        setOrigin(Align.center);
    }





    @Override
    public int getID() {
        return Level.ID_HIDE_ELEMENT;
    }
}

package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * Hidden field (ID_HIDDEN_FIELD), tinted from white toward its tag color, so fields sharing a tag
 * share a tint.
 */
public class GameElementHiddenField extends GameElement {

    public GameElementHiddenField() {
        init();
    }

    public GameElementHiddenField(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        setColorMixed(Color.WHITE, Level.getCurrent().getColorForTag(mTag));
        super.draw(batch, parentAlpha);
    }


    private void init() {

        setSprite(Assets.instance().getHiddenField());
        setResizeable(false);
        setMovable(true);
    }



    @Override
    public int getID() {
        return Level.ID_HIDDEN_FIELD;
    }


}

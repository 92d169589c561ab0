/*
 * A fixed-size movable square tile. Each draw tints it with the level's current tile color, so it
 * follows color changes, and it reports ID_MOVABLE_ELEMENT.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.g2d.Batch;

/**
 * Plain movable tile (ID_MOVABLE_ELEMENT), drawn in the level's tile color.
 */
public class GameElementMovable extends GameElement {

    public GameElementMovable() {
        init();
    }

    public GameElementMovable(int x, int y) {
        super(x, y);
        init();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        setColor(Level.getCurrent().getTileColor());
        super.draw(batch, parentAlpha);
    }




    private void init() {
        setSprite(Assets.instance().getSquareTile());
        setResizeable(false);
        setMovable(true);
    }


    @Override
    public int getID() {
        return Level.ID_MOVABLE_ELEMENT;
    }


}

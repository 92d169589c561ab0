/*
 * A resizable square tile that starts at 1 by 1 and is tinted with scheme color 3. It can slide
 * horizontally only while one cell tall, and vertically only while one cell wide.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.g2d.Batch;

public class GameElementExpanded extends GameElement {

    public GameElementExpanded() {
        init();
    }

    public GameElementExpanded(int x, int y) {
        super(x, y);
        init();
    }


    @Override
    public void draw(Batch batch, float parentAlpha) {
        setColor(Level.getCurrent().getColorFromScheme(3));
        super.draw(batch, parentAlpha);
    }


    private void init() {

        mSizeX = 1;
        mSizeY = 1;
        setSprite(Assets.instance().getSquareTile());
        setResizeable(true);
        setMovable(true);
    }



    @Override
    public boolean isMovableH() {
        return mSizeY == 1;
    }

    @Override
    public boolean isMovableV() {
        return mSizeX == 1;
    }



}

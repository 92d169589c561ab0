/*
 * Base actor for a tile on the level's grid. Each element keeps a grid position in mTablePos and
 * derives its actor X and Y from it through Level.getElementPos. That happens on the first visible
 * draw and whenever refreshWorldPos is called, not when the grid position is set. Drawing adds the
 * current level's mTablePosition offset unless the element is an editor element. A non-editor
 * element is hidden while the level's table data at its cell is inactive. Subclasses change
 * behaviour through hooks such as getID, isMovableH, isMovableV, onTap, onMoveCompleted and
 * onTagSet.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class GameElement extends Actor {
    /**
     * A cell is 180 units plus an 8 unit gap, so cells are 188 units apart on each axis.
     */
    public static final float TILE_W = 180;
    public static final float TILE_H = 180;
    public static final float TILE_W_GAP = 8;
    public static final float TILE_H_GAP = 8;

    private boolean mIsBigH;
    private boolean mIsBigV;

    /**
     * Glow sprite. It is fetched from Assets on the first glow draw if a subclass has not set it.
     */
    protected Sprite mReflection;

    private Vector2 mWorldPos = new Vector2();
    private Vector2 mSize = new Vector2();

    protected Sprite mSpriteToRender = null;

    private Vector2 mTablePos = new Vector2();

    /**
     * Set to white by the constructors and by reset. Drawing uses the actor colour from getColor
     * instead.
     */
    protected Color mColor = null;

    protected boolean mIsEditorElement = false;

    /**
     * True until the first visible draw, which then refreshes the world position once.
     */
    protected boolean mCalculateTablePos = true;

    private boolean mIsMovable = true;
    private boolean mIsResizeable = false;
    private boolean mIsInputEnabled = true;

    /**
     * Number of cells the element covers on each axis; multiplied into the draw scale.
     */
    protected int mSizeX = 1;
    protected int mSizeY = 1;

    private Color mReflectColor = new Color(1, 1, 1, 1);

    /**
     * Matched against goal tags in isOnTargetPlace; the default is 0.
     */
    protected int mTag = 0;

    public Sprite getSprite() {
        return mSpriteToRender;
    }

    /**
     * Returning true ends the action after its first act, so it can sit in an action sequence to
     * switch input on or off at that point.
     */
    public final Action mActionEnableInput = new Action() {
        @Override
        public boolean act(float delta) {
            setControlsEnabled(true);
            return true;
        }
    };
    public final Action mActionDisableInput = new Action() {
        @Override
        public boolean act(float delta) {
            setControlsEnabled(false);
            return true;
        }
    };

    public void setControlsEnabled(boolean enabled) {
        mIsInputEnabled = enabled;
    }

    public GameElement() {
        setSize(TILE_W, TILE_H);
        mColor = new Color(1, 1, 1, 1);
    }

    public GameElement(int x, int y) {
        setSize(TILE_W, TILE_H);
        setTablePos(x, y);
        mColor = new Color(1, 1, 1, 1);
    }

    public void reset() {
        setNotBig();
        setTablePos(0, 0);
        setSize(TILE_W, TILE_H);
        // Only the red, green and blue parts of mColor are reset; alpha is kept. Actor X and Y
        // keep their old values until the world position is refreshed.
        mColor.r = 1;
        mColor.g = 1;
        mColor.b = 1;
    }

    public void refreshWorldPos() {
        mWorldPos =  Level.getElementPos((int) mTablePos.x, (int) mTablePos.y);

        setX(mWorldPos.x);
        setY(mWorldPos.y);
    }

    /**
     * Returns position in Table Coordinates based on current world position.
     *
     * @return table position rounded to whole tiles
     */
    public Vector2 getTablePosFromWorldPos() {
        Vector2 vec = new Vector2();
        // Example: an x of 376 gives 2. An x of 470 gives 2.5, which rounds to 3. An x of -94
        // gives -0.5, which Math.round turns into 0.
        vec.x = Math.round(getX() / (TILE_W + TILE_W_GAP));
        vec.y = Math.round(getY() / (TILE_H + TILE_H_GAP));
        return vec;
    }

    public void setTablePos(Vector2 newPos) {
        setTablePos((int)newPos.x, (int)newPos.y);
    }

    /**
     * Only the grid position changes; call refreshWorldPos to move the actor.
     */
    public void setTablePos(int x, int y) {
        mTablePos.x = x;
        mTablePos.y = y;
    }

    public void setTablePosX(int x) {
        mTablePos.x = x;
    }

    public void setTablePosY(int y) {
        mTablePos.y = y;
    }

    public Vector2 getTablePos() {
        // Returns the stored vector, so changing it changes the grid position.
        return mTablePos;
    }

    public int getTablePosX() {
        return (int) mTablePos.x;
    }
    public int getTablePosY() {
        return (int) mTablePos.y;
    }

    public void setSprite(Sprite sprite) {
        mSpriteToRender = sprite;
    }

    public void draw(Batch batch, float parentAlpha) {
        draw(batch, parentAlpha, mSpriteToRender, 1);
    }

    @Override
    public boolean isVisible() {
        // Editor elements, and elements on a cell with no table data, fall back to the normal
        // actor visibility.
        if (!mIsEditorElement && Level.getCurrent().getTableData(mTablePos) != null
                && !Level.getCurrent().getTableData(mTablePos).isActive) {
            return false;
        }
        return super.isVisible();
    }

    public void drawGlowForced(Batch batch, float parentAlpha) {
        if (mReflection == null) {
            mReflection = Assets.instance().getSquareReflect();
        }
        if (mReflection != null) {
            // Example: a level end fade value of 0 gives a glow alpha of 0.21 times parentAlpha,
            // and a value of 1 gives 0.7 times parentAlpha.
            float alpha = 0.7f * parentAlpha * (0.3f + 0.7f * Level.getCurrent().getLevelEndFadeValue());
            drawSprite(batch, mReflectColor, mReflection, 1, alpha);
        }
    }

    public void drawGlow(Batch batch, float parentAlpha) {
        // The flat theme turns off the glow for every element that keeps this default.
        if (LevelProvider.instance().getPlayerProfile().isFlatTheme()) {
            return;
        }

        drawGlowForced(batch, parentAlpha);
    }

    // draws element from sprite centered on top of the element
    protected void drawSpriteCentered(Batch batch, Color color, Sprite sprite, float scale, float alpha) {
        Vector2 pos = new Vector2(getX(), getY());
        if (!mIsEditorElement) {
            pos.add(Level.getCurrent().mTablePosition);
        }
        // w and h are scale factors for batch.draw, not sizes. A two-cell-wide element at actor
        // scale 1 and scale 1.2 is drawn at 2.4 times its width.
        float w = this.mSizeX * getScaleX() * scale;
        float h = this.mSizeY * getScaleY() * scale;

        color.a = alpha;
        batch.setColor(color);
        // The origin is moved by the size times (scale - 1), so with scale 1 this matches
        // drawSprite. Unlike drawSprite, this method does not check visibility.
        batch.draw(sprite, pos.x, pos.y, getOriginX() + getWidth() * (scale-1f), getOriginY() + getHeight() * (scale-1f),
                getWidth(), getHeight(), w, h, getRotation());
    }

    protected void drawSprite(Batch batch, Color color, Sprite sprite, float scale, float alpha) {
        if (!isVisible()) {
            return;
        }
        Vector2 pos = new Vector2(getX(), getY());
        if (!mIsEditorElement) {
            pos.add(Level.getCurrent().mTablePosition);
        }

        float w = this.mSizeX * getScaleX() * scale;
        float h = this.mSizeY * getScaleY() * scale;

        // The alpha is written into the colour object passed in, so the actor colour keeps the
        // last alpha drawn.
        color.a = alpha;
        batch.setColor(color);
        batch.draw(sprite, pos.x, pos.y, getOriginX(), getOriginY(),
                getWidth(), getHeight(), w, h, getRotation());
    }

    /**
     * Draws the given sprite with the element's color, using parentAlpha as alpha.
     * @param batch batch to draw into
     * @param parentAlpha alpha of the sprite
     * @param sprite sprite to draw
     * @param scale scale of the sprite
     */
    public void draw(Batch batch, float parentAlpha, Sprite sprite, float scale) {
        if (!isVisible()) {
            return;
        }
        // The refresh comes after the visibility check, so a hidden element keeps its old position
        // until it is first drawn.
        if (mCalculateTablePos) {
            mCalculateTablePos = false;
            refreshWorldPos();
        }

        // The element's own sprite must be set for anything to draw, and it is the one flipped
        // vertically, even when a different sprite is passed in.
        if (mSpriteToRender != null) {
            mSpriteToRender.setFlip(false, true);
            drawSprite(batch, getColor(), sprite, scale, parentAlpha);
        }
    }

    public void setNotBig() {
        mIsBigH = false;
        mIsBigV = false;
    }

    protected void onTagSet() {

    }
    public boolean onTap() {
        return false;
    }

    public boolean isMovable() {
        return mIsMovable;
    }

    public void setMovable(boolean movable) {
        this.mIsMovable = movable;
    }

    public boolean isResizeable() {
        return mIsResizeable;
    }

    public void setResizeable(boolean resizeable) {
        this.mIsResizeable = resizeable;
    }

    public void setEditorElement(boolean isEditor) {
        this.mIsEditorElement = isEditor;
    }

    public boolean isEditorElement() {
        return this.mIsEditorElement;
    }

    public void setPosition(Vector2 pos) {
        setPosition(pos.x, pos.y);
    }

    public Vector2 getPosition() {
        return new Vector2(getX(), getY());
    }

    public Vector3 getPositionVector3() {
        return new Vector3(getX(), getY(), 0);
    }


    @Override
    public String toString() {
        return "Obj(" + (int)mTablePos.x + ", " + (int)mTablePos.y + ", " + this.getClass().getSimpleName() + " ) ";

    }

    public boolean isMovableInDirection(int velx, int vely) {
        // Zero velocity always counts as movable. When both axes are non-zero, only the horizontal
        // check is used.
        if (velx == 0 && vely == 0) {
            return true;
        }
        if (velx != 0) {
            return isMovableH();
        }
        if (vely != 0) {
            return isMovableV();
        }
        return false;
    }

    public boolean isMovableInDirection(int dragDir) {
        return isMovableInDirection(Level.DragDirection.getX(dragDir), Level.DragDirection.getY(dragDir));
    }

    public boolean isMovableH() {
        return true;
    }
    public boolean isMovableV() {
        return true;
    }

    public boolean isInputEnabled() {
        return mIsInputEnabled;
    }

    /**
     * Copies size, sprite, movability, resizability and tag from another element. Position is not copied.
     * @param elem element to copy from
     */
    public void copyFrom(GameElement elem) {
        // mSize is shared with the source element rather than copied. The tag is assigned
        // directly, so onTagSet is not called.
        this.mSize = elem.mSize;
        this.mSpriteToRender = elem.mSpriteToRender;
        this.mIsMovable = elem.mIsMovable;
        this.mIsResizeable = elem.mIsResizeable;
        this.mTag = elem.getTag();
    }


    /**
     * Called when a move of this element has completed. Does nothing by default.
     */
    public void onMoveCompleted(boolean isActuallyMoved) {
    }

    /**
     * Called when this element gets unlocked. Does nothing by default.
     * @param isActivated whether the element was activated
     */
    public void onUnlocked(boolean isActivated) {
    }

    public void setTag(int tag) {
        this.mTag = tag;
        // The hook runs after the new tag is stored.
        onTagSet();
    }

    public int getTag() {
        return mTag;
    }

    /**
     * ID_UNUSED_ELEMENT marks the base type. Subclasses override it (the circle returns ID_CIRCLE).
     */
    public int getID() {
        return Level.ID_UNUSED_ELEMENT;
    }

    /**
     *
     * @return true if this element blocks moving through it in the given direction
     */
    public boolean isBlockingMoveThrough(int velX, int velY) {
        return false;
    }

    public boolean isBackground() {
        return false;
    }

    public boolean isRenderInFront() {
        return false;
    }

    public boolean isRenderInBackground() {
        return false;
    }

    /**
     * check if this element is on goal of the same tag
     * @return true if element is on the goal. false otherwise
     */
    public boolean isOnTargetPlace() {
        // True if any goal with the same tag sits on the same grid cell.
        for (Goal target : Level.getCurrent().getGoals()) {
            if ((target.getTag() == mTag)) {
                if (target.getTablePosX() == (int)mTablePos.x && target.getTablePosY() == (int)mTablePos.y) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setColorMixed(Color colorA, Color colorB) {
        // Example: red (1,0,0) mixed with blue (0,0,1) gives (0.5,0,0.5). Alpha is unchanged.
        super.getColor().r = 0.5f * (colorA.r + colorB.r);
        super.getColor().g = 0.5f * (colorA.g + colorB.g);
        super.getColor().b = 0.5f * (colorA.b + colorB.b);
    }
}

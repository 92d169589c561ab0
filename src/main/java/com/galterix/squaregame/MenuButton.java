/*
 * Scene2d actor that shows a sprite as a tappable button. The constructor sizes the actor to the
 * sprite and installs a click listener that blocks repeat clicks for 0.2 seconds. When a click
 * action is set, the listener queues it on the button, plays a pop sound and starts the tap
 * animation. hit decides whether a touch lands on the button, using either a circle or the full
 * rectangle, and draw copies the actor's position, size, scale, origin and color onto the sprite
 * each frame.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class MenuButton extends Actor {
	
	private Sprite mSprite;
	private boolean mIsCircleShape;
	private MenuButton mThis;
	private Action mClickAction;
	
	// Debug
	static private ShapeRenderer mDebugShapeRenderer; 
	private float hitx;
	private float hity;
	// end Debug
	
	private boolean mCentering;
	
	/**
	 * Image size is used only to centre the sprite inside the actor in draw. It starts as the
	 * sprite's size and can be changed apart from the actor size.
	 */
	private float mImageWidth;
	private float mImageHeight;
	
	public MenuButton(Sprite sprite) {
		super();
		mThis = this;
		mClickAction = null;
		
		mIsCircleShape = true;
		
		hitx = 0;
		hity = 0;
		
		mCentering = true;
		
		mSprite = sprite;
		mImageWidth = sprite.getWidth();
		mImageHeight = sprite.getHeight();
		
		setSize(sprite.getWidth(), sprite.getHeight());
		// Origin at the centre so scaling the actor grows the sprite around its middle.
		setOrigin(getWidth() / 2, getHeight() / 2);
		
		addListener(new ClickListener() {
			
			// Debounce flag of this listener alone. It is cleared by the delayed action below, so
			// a second click within 0.2 seconds is ignored, even when no click action is set.
			boolean isEnabled = true;
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(!isEnabled)
					return;
				isEnabled = false;
				Action thisAction = new Action() {
					@Override
					public boolean act(float delta) {
						isEnabled = true;
						return true;
					}
				};
				mThis.addAction(Actions.delay(0.2f, thisAction));
				if(mClickAction != null) {
					mThis.addAction(mClickAction);
					SoundPlayer.instance().playSound(Assets.instance().getMenuPopSound(), 0.65f);
					LevelGUI.animateBtnTap(mThis.getStage(), mThis, LevelGUI.BTN_TAP_DURATION);
				}
			}
		});
	}
	
	public void setClickAction(Action action) {
		mClickAction = action;
	}
	
	public void setCircleShape(boolean isCircleShape) {
		mIsCircleShape = isCircleShape;
	}
	
	@Override
	public Actor hit(float x, float y, boolean touchable) {
		hitx = x;
		hity = y;
		if(touchable && !isTouchable())
			return null;
		
		if(mIsCircleShape) {
			// Circle test: the touch hits when it lies within 0.4 of the larger side from the
			// centre. For a 100 by 60 button the radius is 40, so (50, 30) hits while (95, 30)
			// misses although it is inside the rectangle.
			Vector2 toCenter = (new Vector2(getWidth() / 2, getHeight() / 2)).sub(new Vector2(x, y));
			float maxSize = Math.max(getWidth(), getHeight());
			float circleSize = 0.4f * maxSize ;
			if(toCenter.len() < circleSize)
				return this;
			
			return null;
		}
		else {
			return (x >= 0 && x < getWidth() && y >= 0 && y < getHeight()) ? this : null;
		}
		
	}
	
	private void renderDebug(Batch batch)
	{
		if(mDebugShapeRenderer == null)
			mDebugShapeRenderer = new ShapeRenderer();
		// The batch is ended before the shape renderer draws and begun again after, since both
		// cannot draw at once. The cross marks the last point passed to hit.
		batch.end();//critical!!!!
		
		mDebugShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		mDebugShapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		mDebugShapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		mDebugShapeRenderer.line(getX() + hitx - 10, getY() + hity, getX() + hitx + 10, getY() + hity);
		mDebugShapeRenderer.line(getX() + hitx, getY() + hity - 10, getX() + hitx, getY() + hity + 10);
	    mDebugShapeRenderer.end();
	    
	    batch.begin();
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		if(mSprite == null) {
			return;
		}
		// Centring offsets by half the gap between actor and image size: a 100 wide actor with an
		// 80 wide image puts the sprite 10 units right of the actor's x.
		if(mCentering) {
			mSprite.setPosition(getX() + (getWidth() - getImageWidth()) / 2, getY() + (getHeight() - getImageHeight()) / 2);
		}
		else {
			mSprite.setPosition(getX(), getY());
		}
		
		mSprite.setOrigin(this.getOriginX(), this.getOriginY());
		mSprite.setScale(this.getScaleX(), this.getScaleY());
		
		mSprite.setSize(this.getWidth(), this.getHeight());
		
		mSprite.setColor(this.getColor());
		mSprite.draw(batch);
	}
	
	public void disableCentering() {
		mCentering = false;
	}
	
	public float getImageWidth() {
		return mImageWidth;
	}

	public float getImageHeight() {
		return mImageHeight;
	}
	
	public void setImageWidth(float width) {
		mImageWidth = width;
	}
	
	public void setImageHeight(float height) {
		mImageHeight = height;
	}
	
	public void setImageSize(float width, float height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public void setSprite(Sprite sprite) {
		mSprite = sprite;
	}
	
	
	
}

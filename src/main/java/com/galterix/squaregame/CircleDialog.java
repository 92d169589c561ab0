/*
 * Shows a modal dialog that grows a filled circle, then displays a title, a message, an optional
 * big icon or achievement image, and a row of buttons. The float mCircleScale, running from 0 to
 * 1, drives the whole lifecycle. mActionCircleIn raises it when the dialog is built, and input
 * stays blocked until it reaches 1. A closing click fades the actors and runs mActionCircleOut,
 * which lowers it to 0 and then removes the dialog through DialogController. Every frame act()
 * lays out buttons, labels and the camera. draw() paints the circle with a ShapeRenderer, then the
 * stage actors, then the achievement image and its particles in a separate batch pass.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galterix.squaregame.Util.Utils;

public class CircleDialog extends GenericDialog {
    private ShapeRenderer mShapeRenderer = null;
    
    private Label mLabelTitle = null;
    private Label mLabelMessage = null;
    private LabelStyle mLabelStyle = null;
    private float mFontScale = 1.0f;
    
    private float mCircleScale = 0.0f;
    /**
     * Scale change per second of frame time, so a full 0 to 1 sweep takes about 1/2.15, roughly
     * 0.47 s, if each step moves by the full amount.
     */
    private static final float APPEAR_ANIM_SPEED = 2.15f; // bigger -> faster entry
    /**
     * Inside the anonymous listeners and actions, this means the inner object, so they use mThis
     * to reach the dialog.
     */
    private GenericDialog mThis = this;
    private String mMessage;
    private MenuButton mIconBig = null;
    private Color mBackgroundColor = null;
    private ParticleEffect mParticleEffectOnIcon = null;
    private Achievement mAchievement = null;
    /**
     * Also sets the button scale (3.6) and the speed of the achievement image's alpha ramp.
     */
    private static final float ACHIEVEMENT_SCALE = 3.0f;
    private Interpolation mInterpolation = Interpolation.pow2Out;
    private float mAchievementPosY = 0, mIconPositionY = 0;
    
    public CircleDialog(String title, String msg) {
        mMessage = msg;
        mTitle = title;
        init();
    }
    
    public CircleDialog(String title) {
        mTitle = title;
        mMessage = "";
        init();
    }

    @Override
    protected boolean isInputBlocked() {
        // Clicks are ignored while the circle is opening or closing, i.e. whenever the scale is
        // below 1.
        return !(mCircleScale >= 1.0f);
    }

    private void fade(boolean in, float duration) {
        if(in) {
            for(Actor a : getActors()) {
                // Alpha is zeroed first so fadeIn starts from invisible; only actors present at
                // call time are affected.
                a.getColor().a = 0.0f;
                a.addAction(Actions.fadeIn(duration));
            }
        } else {
            for(Actor a : getActors()) {
                a.addAction(Actions.fadeOut(duration));
            }               
        }
    }

    public void addButton(Sprite sprite, final Action executeOnClick, final boolean closeOnClick) {
        addButton(new MenuButton(sprite), executeOnClick, closeOnClick);
    }
    
    private void addButton(MenuButton b, final Action executeOnClick, final boolean closeOnClick) {
        mButtons.add(b);
        // 3.0 + 0.6 gives a fixed button scale of 3.6.
        float scale = CircleDialog.ACHIEVEMENT_SCALE + CircleDialog.ACHIEVEMENT_SCALE * 0.2f;
        b.setScale(scale);
        b.disableCentering();
        b.setOrigin(Align.center);
        
        // A listener is attached only when the click has something to do.
        if(executeOnClick != null || closeOnClick) {
            b.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if(executeOnClick != null && closeOnClick) {
                        // a sequence here
                        SequenceAction sequenceAction = new SequenceAction();
                        sequenceAction.addAction(executeOnClick);
                        sequenceAction.addAction(mActionCloseDialog); 
                        addAction(sequenceAction);
                    }
                    else {
                        if(executeOnClick != null)
                            mThis.addAction(executeOnClick);
                        if(closeOnClick)
                            mThis.addAction(mActionCloseDialog);
                    }
                }
            });
        }
        addActor(b);
    }
        
    private void init() {
        mShapeRenderer = new ShapeRenderer();

        mLabelStyle = new LabelStyle();
        mLabelStyle.font = Assets.instance().getGameFont();
        // calc the font scale
        mFontScale = Math.max(getCamera().viewportWidth, getCamera().viewportHeight)/1700.0f;
        if(mFontScale >= 1.6f)
            mFontScale = 1.6f;
        
        mLabelMessage = new Label("" + mMessage, mLabelStyle);
        mLabelMessage.setAlignment(Align.center);
        mLabelMessage.setFontScale(mFontScale*0.8f);
        // pack sizes each label to its text, so act() can centre it using getWidth.
        mLabelMessage.pack();
        mLabelMessage.layout();
        mLabelMessage.getColor().set(0.95f, 0.95f, 0.95f, 1.0f);
        addActor(mLabelMessage);
        
        mLabelTitle = new Label("" + mTitle, mLabelStyle);
        mLabelTitle.setAlignment(Align.center);
        mLabelTitle.setFontScale(mFontScale*0.95f);
        mLabelTitle.pack();
        mLabelTitle.layout();
        mLabelTitle.getColor().set(1.0f, 1.0f, 1.0f, 1.0f);
        addActor(mLabelTitle);

        // Starts the opening circle; isInputBlocked keeps the dialog inert until it completes.
        addAction(mActionCircleIn);
        fade(true, 0.25f);
    }

    private void positionButtons() {
        // do some scaling
        float totalButtonWidth = 0, maxButtonHeight = 0;
        for(MenuButton b : mButtons) {
            totalButtonWidth += b.getWidth()*b.getScaleX();
            float h = b.getHeight()*b.getScaleY();
            if(h > maxButtonHeight)
                maxButtonHeight = h;
        }
        
        // position the buttons
        float posX = -totalButtonWidth/2.0f;
        for(MenuButton b : mButtons) {
            float w = b.getWidth()*b.getScaleX();
            b.setPosition(posX + w/2.0f - w/7.5f, b.getHeight()*2.5f);   
            posX += w;
        }
    }
    
    @Override
    public void act() {
        // During the start delay only the base act runs, so nothing is laid out and draw() also
        // skips rendering.
        if(mDelayToStart > 0) {
            super.act(); // will call the delaytostart mechanism
            return;
        }
        
        positionButtons();
        super.act();
        
        // Icon layout uses fractions of viewport height, e.g. height 1000 puts a 200-high icon at
        // y 800 and centres the title at y 600.
        mIconPositionY = mCamera.viewportHeight*4.0f/5.0f;
        if(mIconBig != null) { 
            float iconHeight = mCamera.viewportHeight/5.0f;
            float scale = iconHeight/mIconBig.getHeight();
            if(mAchievement == null) {
                mIconBig.setScale(scale);
                mIconBig.setPosition(-mIconBig.getWidth()/2.0f, mIconPositionY);
            } else {
                // With an achievement set, draw() paints the achievement image instead, so the
                // icon actor is hidden.
                mIconBig.setVisible(false);
            }
            mLabelTitle.setPosition(-mLabelTitle.getWidth()/2.0f, mCamera.viewportHeight*3.0f/5.0f - mLabelTitle.getHeight()/2.0f);
            mLabelMessage.setPosition(-mLabelMessage.getWidth()/2.0f, mLabelTitle.getY() - mLabelMessage.getHeight() - mLabelTitle.getHeight()*2.0f);
            positionCamera(); // modifies some sizes locations
        } else {
            // titleY is read before the message is moved, so it uses the message's position from
            // the previous frame.
            float titleY = mLabelMessage.getY() + mLabelTitle.getHeight()*4.0f;
            mLabelMessage.setPosition(-mLabelMessage.getWidth()/2.0f, mCamera.viewportHeight/2.0f - mLabelMessage.getHeight()/2.0f);
            mLabelTitle.setPosition(-mLabelTitle.getWidth()/2.0f, titleY);
        }
        
        // center the camera vertically
        mCamera.position.y = mCamera.viewportHeight/2.0f;
        mCamera.update();
    }
    
    private void positionCamera() {
        // find the vertical extent of all actors
        float miny = 9999f, maxy = 0f, sumy = 0f;
        for(Actor a : getActors()) {
            sumy += a.getY();
            float top = a.getY() + a.getHeight();
            float bottom = a.getY() - a.getHeight();
            if(maxy < top)
                maxy = top;
            if(miny > bottom)
                miny = bottom;
        }
        // add achievement icon if available
        if(mAchievement != null) {
            sumy += mAchievementPosY;
            float top = mAchievementPosY + mAchievement.getSprite().getHeight()*ACHIEVEMENT_SCALE;
            float bottom = mAchievementPosY - mAchievement.getSprite().getHeight()*ACHIEVEMENT_SCALE;
            if(maxy < top)
                maxy = top;
            if(miny > bottom)
                miny = bottom;
        }
        
        float centerY = sumy/getActors().size;
        mCamera.position.y = centerY;
        float contentHeight = (maxy - miny);
        // Tall content enlarges the viewport while keeping its aspect ratio, e.g. content 1500 on
        // a 1000 by 600 viewport gives 1500 by 900. The enlarged size is kept on later frames.
        if(contentHeight > mCamera.viewportHeight) {
            float aspect = contentHeight / mCamera.viewportHeight;
            mCamera.viewportHeight = contentHeight;
            mCamera.viewportWidth *= aspect;
        }
    }
    
    @Override
    public void draw() {
        if(mDelayToStart > 0)
            return;

        // Blending lets the background colour's alpha and the fading actors show through.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        
        mShapeRenderer.setProjectionMatrix(mCamera.combined);
        if(mBackgroundColor == null)
            mShapeRenderer.setColor(0, 0, 0, 1);
        else
            mShapeRenderer.setColor(mBackgroundColor);
        
        mShapeRenderer.begin(ShapeType.Filled);
        // scale based on the largest side - to compensate for rotations
        float widthFill = Math.max(mCamera.viewportHeight, mCamera.viewportWidth);
        // The radius uses the larger side, eased by pow2Out, e.g. 1920 by 1080 at scale 0.5 gives
        // 1920 times 0.75 times 0.78, about 1123.
        float radius = (widthFill)*mInterpolation.apply(mCircleScale)*0.78f;
        mShapeRenderer.circle(0, mCamera.viewportHeight/2.0f, radius);
        // The shape renderer is ended before super.draw starts the stage batch.
        mShapeRenderer.end();
        
        getBatch().setProjectionMatrix(mCamera.combined);
        super.draw();
        
        if(mAchievement != null) {
            // The achievement image reaches full alpha once the circle scale passes 1/3.
            float alpha = Math.min(mCircleScale*ACHIEVEMENT_SCALE, 1.0f);
            getBatch().begin();
            float achievementX = -mAchievement.getSpriteLocked().getWidth()/2.0f;
            MainMenuAchievement menuAchievement = MainMenu.getMainMenuAchievement(mAchievement);
            // Scales the image to about a quarter of viewport height (1/3.9), drawn at three
            // quarters of the height.
            float scale = mCamera.viewportHeight/3.9f/menuAchievement.getImageHeight();
            // draw a big image of the achievement in the middle
            float achievementY = mCamera.viewportHeight*3.0f/4.0f;
            menuAchievement.draw(achievementX, achievementY, scale, scale, getBatch(), alpha);
            // particles on icon if unlocked
            if(mAchievement.isCompleted() && mCircleScale > 0.7f && mParticleEffectOnIcon != null && mAchievement != null) {
                mParticleEffectOnIcon.setPosition(achievementX, achievementY);
                mParticleEffectOnIcon.update(Gdx.graphics.getDeltaTime());
                mParticleEffectOnIcon.draw(getBatch());
            }
            getBatch().end();
        }
    }
    
    private void drawSprite(Sprite iconArrowSprite, float x, float y) {
        iconArrowSprite.setPosition(x, y);
        iconArrowSprite.setScale(ACHIEVEMENT_SCALE);       
        // modify alpha based on batch color
        float alpha = getBatch().getColor().a * mInterpolation.apply(mCircleScale);
        iconArrowSprite.draw(getBatch(), alpha);
    }

    public void setIcon(Sprite iconSprite, float iconScale, ParticleEffect effectOnIcon) {
        // Replaces any earlier icon actor rather than stacking a second one.
        if(mIconBig != null)
            mIconBig.remove();
        mIconBig = new MenuButton(iconSprite);
        mIconBig.setScale(iconScale);
        addActor(mIconBig);
        if(effectOnIcon != null) {
            mParticleEffectOnIcon = effectOnIcon;
            // The effect is started here, but draw() advances and renders it only in the
            // achievement branch.
            mParticleEffectOnIcon.start();
        }
    }

    private Action mActionCircleIn = new Action() {
        @Override
        public boolean act(float delta) {
            // Returning true ends the action once the circle is full.
            if(mCircleScale >= 1.0f) {
                mCircleScale = 1.0f;
                return true;
            }
            mCircleScale = Utils.shiftTowards(mCircleScale, 1.0f, delta*APPEAR_ANIM_SPEED);
            return false;
        }
    };

    private Action mActionCircleOut = new Action() {
        @Override
        public boolean act(float delta) {
            if(mCircleScale <= 0) {
                mCircleScale = 0;
                // The dialog removes itself from DialogController only after the circle has fully
                // shrunk.
                DialogController.instance().deleteDialog(mThis);
                return true;
            }
            mCircleScale = Utils.shiftTowards(mCircleScale, 0, delta*APPEAR_ANIM_SPEED);
            return false;
        }
    };
    
    private Action mActionCloseDialog = new Action() {
        @Override
        public boolean act(float delta) {
            // Finishes at once, but the fade and the queued circle-out keep running over later
            // frames.
            fade(false, 0.25f);
            mThis.addAction(mActionCircleOut);
            return true;
        }
    };

    @Override
    public void dispose() {
        // The shape renderer is created in init and owned by this dialog.
        mShapeRenderer.dispose();
        super.dispose();
    }

    public void setBackgroundColor(Color color) {
        // A null colour makes draw() fall back to opaque black.
        mBackgroundColor = color;
    }

    public void setAchievement(Achievement a) {
        // Nothing is cached from this, so setting it after construction still affects act, draw
        // and camera fitting.
        mAchievement = a;
    }
}

/*
 * Menu cup for one Achievement. It is a MenuButton that picks between locked, unlocked and shine
 * sprites according to the achievement's completion, and on click opens the achievement's locked
 * or view dialog unless DialogController is blocking input. Completed cups also get a
 * scale-and-fade entrance. MainMenu creates one per achievement, chooses its row with isEndless,
 * positions it every frame and staggers the onEnter calls.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public class MainMenuAchievement extends MenuButton
{
    MainMenuAchievement mThis = this;
    private Achievement mAchievement = null;
    private Sprite mUnlockedSprite;
    private Sprite mShineSprite;
    private Sprite mLockedSprite;

    public MainMenuAchievement(Achievement achievement)
    {
        // The unlocked sprite goes to MenuButton as its base sprite.
        super(achievement.getSprite());
        mAchievement = achievement;
        mUnlockedSprite = achievement.getSprite();
        mShineSprite = achievement.getSpriteShine();
        mLockedSprite = achievement.getSpriteLocked();

        initListener();
    }

    private void initListener()
    {
        setClickAction(new Action()
        {
            @Override
            public boolean act(float delta)
            {
                // Clicks while the dialog controller blocks input are ignored; the action returns
                // true, so it finishes in one step either way.
                if (!DialogController.instance().isBlockingInput())
                {
                    if (!mAchievement.isCompleted())
                    {
                        mAchievement.openLockedDialog(0.0f);
                    }
                    else
                    {
                        mAchievement.openViewDialog(0.0f);
                    }
                }

                return true;
            }
        });
    }

    public boolean isEndless()
    {
        // A negative level marks an endless achievement; zero and positive levels are placed in
        // the classic row.
        return mAchievement.getLevel() < 0;
    }

    /**
     * Changes only the tint and leaves alpha alone, so the fade set by onEnter and hideCups is
     * kept.
     */
    private void setRGB(Color color)
    {
        getColor().r = color.r;
        getColor().g = color.g;
        getColor().b = color.b;
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        // Folds the actor's alpha into parentAlpha, so fades and hideCups also apply to the
        // sprites drawn below.
        draw(getX(), getY(), getScaleX(), getScaleY(), batch, parentAlpha * getColor().a);
    }

    public void draw(float posX, float posY, float scaleX, float scaleY, Batch batch, float parentAlpha)
    {
        final boolean hasShine = mShineSprite != null;

        // set the sprite position and scale
        if(mShineSprite != null)
        {
            mShineSprite.setScale(scaleX, scaleY);
            mShineSprite.setPosition(posX, posY);
        }
        if(mLockedSprite != null)
        {
            mLockedSprite.setScale(scaleX, scaleY);
            mLockedSprite.setPosition(posX, posY);
        }
        if(mUnlockedSprite != null)
        {
            mUnlockedSprite.setScale(scaleX, scaleY);
            mUnlockedSprite.setPosition(posX, posY);
        }

        // select which sprite to draw
        if (hasShine)
        {
            // For completed cups the locked sprite is drawn first as a base. The unlocked sprite,
            // tinted with the achievement colour, goes on top of it, and the shine is added
            // additively over both.
            setRGB(Color.WHITE);

            if (!mAchievement.isCompleted())
            {
                mLockedSprite.draw(batch, parentAlpha);
            }
            else
            {
                mLockedSprite.draw(batch, parentAlpha);
                setRGB(mAchievement.getColor());

                mUnlockedSprite.setColor(getColor());
                mUnlockedSprite.draw(batch, parentAlpha);

                // draw the shine with additive blending
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

                mShineSprite.setPosition(posX, posY);
                mShineSprite.setScale(scaleX, scaleY);
                mShineSprite.draw(batch, parentAlpha);

                // restore GL blending
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        else
        {
            if (mAchievement.isCompleted())
            {
                mUnlockedSprite.draw(batch, parentAlpha);
            }
            else
            {
                mLockedSprite.draw(batch, parentAlpha);
            }
        }
    }

    public void onEnter(float delay)
    {
        if (!mAchievement.isCompleted())
        {
            return;
        }

        // Starts at 4x scale and alpha 0. After the delay the cup shrinks to 1x over 0.4 s with a
        // swingOut overshoot and fades in over about 0.16 s; the third cup in MainMenu's list
        // waits 0.2 s.
        setScale(4.0f);
        addAction(Actions.delay(delay, Actions.scaleTo(1.0f, 1.0f, 0.4f, Interpolation.swingOut)));
        getColor().a = 0;
        addAction(Actions.delay(delay, Actions.fadeIn(0.16000001f)));
    }

    public boolean isCompleted()
    {
        return mAchievement.isCompleted();
    }
}

/*
 * One tutorial step: a caption plus an animated pointer over a list of table cells. addTablePos
 * appends cells and recomputes the loop length, and onStarted passes the caption to the shared
 * Tutorials instance. draw is called every frame; it advances the step clock and renders one of
 * two things. The first is a hand that taps the first cell, swipes through the others and lifts
 * off the last. The second is a pulsing arrow on every cell. The builder methods return a step, so
 * calls can be chained.
 */
package com.galterix.squaregame.tutorial;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.galterix.squaregame.Assets;
import com.galterix.squaregame.Level;

import java.util.ArrayList;

public class TutorialStep
{
    private static final float POINTER_SCALE = 1.4f;
    private static final float ANIM_TAP_DURATION = 0.4f;
    private static final float ANIM_FIELD_MOVE_DURATION = 0.37f;

    private static final float HAND_ICON_TAP_CENTER_X = 33f;
    private static final float HAND_ICON_TAP_CENTER_Y = -4f;

    private float mAllTime; // all time for this step

    Tutorial.PointerType mStepType;
    private float mTime; // current time
    private Sprite mSprite;
    // array of target fields
    private ArrayList<Vector2> mSwipePositions;
    private Vector2 mTapParticlePosition;
    private Tutorial mTutorial;

    private float mPointerCustomRotation;

    private String mMessage;
    public TutorialStep(Tutorial owner, Tutorial.PointerType type, String text)
    {
        mSprite = null;
        mTutorial = owner;
        mStepType = type;
        mSwipePositions = new ArrayList<Vector2>();
        mMessage = text;
        mTapParticlePosition = new Vector2();
    }

    public TutorialStep addTablePos(int i, int j)
    {
        mSwipePositions.add(new Vector2(i, j));

        refreshNeededTime ();

        return this;
    }

    /**
     * The loop is two tap phases of 0.4 s each plus 0.37 s per cell. Three cells give 0.8 + 1.11 =
     * 1.91 s.
     */
    private void refreshNeededTime ()
    {
        // adjust needed time
        mAllTime =
                0f + 0.8f // tap position delay + tap back
                + ANIM_FIELD_MOVE_DURATION *mSwipePositions.size();
    }

    public void reset()
    {
        mTime = 0f;
    }

    public void draw(Batch batch, float parentAlpha)
    {
        mTime += Gdx.graphics.getDeltaTime();

        // The sprite is fetched once and kept. If it is null, nothing is drawn, but the clock
        // still advances and the fetch is retried on the next frame.
        if (mSprite == null)
        {
            mSprite = getSprite();
            if (mSprite == null)
                return;
            mSprite.setFlip(false, true);
        }

        if (mStepType == Tutorial.PointerType.TYPE_SWIPE)
        {
            mSprite.setOrigin(HAND_ICON_TAP_CENTER_X, HAND_ICON_TAP_CENTER_Y);
            mSprite.setRotation(-10f);

            // When a loop ends, the clock rewinds and the shared tap particle is reset.
            if (mTime > mAllTime)
            { // restart
                Tutorials.instance().resetTapParticle();
                mTime = 0f;
            }

            // With fewer than two cells, no hand is drawn and only the particle appears, at its
            // last stored position.
            if (mSwipePositions.size() >= 2)
            {
                // Tap-in runs for the first 0.4 s with delta rising from 0 to 1. Its cell
                // position, shifted by the hand's tap point, becomes the particle position.
                if (mTime < ANIM_TAP_DURATION)
                { // starting moment
                    mTapParticlePosition = animateTap (batch, parentAlpha, mSwipePositions.get(0), mTime / ANIM_TAP_DURATION);
                    mTapParticlePosition.x += HAND_ICON_TAP_CENTER_X;
                    mTapParticlePosition.y += HAND_ICON_TAP_CENTER_Y;
                }
                if (mTime > mAllTime-ANIM_TAP_DURATION)
                { // ending moment
                    // Tap-out mirrors tap-in on the last cell, with delta falling from 1 to 0 over
                    // the final 0.4 s.
                    animateTap (batch, parentAlpha, mSwipePositions.get(mSwipePositions.size()-1), (mAllTime-mTime)/ANIM_TAP_DURATION);
                }

                if (mTime >= ANIM_TAP_DURATION && mTime <= mAllTime - ANIM_TAP_DURATION)
                {
                    // Dividing by mAllTime − 0.8 maps the swipe window onto 0..1. With a 1.91 s
                    // loop, mTime 0.4 gives 0 and mTime 1.51 gives 1.
                    float delta = (mTime-ANIM_TAP_DURATION)/(mAllTime-0.8f);
                    animateSwipe (batch, parentAlpha, delta);
                }
            }

            Tutorials.instance().drawParticleAt(batch, mTapParticlePosition.x, mTapParticlePosition.y);
        }
        if (mStepType == Tutorial.PointerType.TYPE_ARROW)
        {
            mSprite.setOrigin(mSprite.getWidth()/2f, 0f);

            mSprite.setRotation(90+(-mPointerCustomRotation));
            // xDist and yDist form a unit vector. At angle 90 the rotation is 0, xDist is 0 and
            // yDist is 1, so the arrow sits 70 units above the offset cell position and bobs ±18.
            float xDist = (float)Math.sin(Math.toRadians(mPointerCustomRotation-90f));
            float yDist = (float)Math.cos(Math.toRadians(mPointerCustomRotation-90f));

            for (Vector2 pos: mSwipePositions)
            {
                // Vector2 uses value equality, so equal cells share the index and phase of the
                // first one. Each index shifts the sine by 0.26 rad, which makes the arrows pulse
                // as a ripple.
                float i = mSwipePositions.indexOf(pos);
                Vector2 fpos = Level.getElementPos (pos);
                centerNoOffset(fpos);

                float anim1 = (float)Math.sin(i*0.26f+mTime*2.0);

                mSprite.setScale(0.19f*anim1+POINTER_SCALE);
                mSprite.setPosition(fpos.x + xDist*anim1*18f+xDist*90f,fpos.y +
                        anim1*yDist*18f+yDist*90f-20f);
                mSprite.draw(batch, parentAlpha);
            }
        }
    }

    public TutorialStep addStep(Tutorial.PointerType type, String text)
    {
        return mTutorial.addStep(type, text);
    }

    private void animateSwipe (Batch batch, float parentAlpha, float delta)
    {
        // Sine easing slows the hand at both ends. The eased value times (count − 1) gives the
        // segment index and the fraction within it; with three cells, 0.5 lands exactly on the
        // second cell.
        float posDelta = Interpolation.sine.apply( delta );

        double currentInt = posDelta*(mSwipePositions.size()-1f);
        int pos = (int)Math.floor(currentInt);
        // last
        if (pos == mSwipePositions.size()-1)
            return;

        Vector2 p1 = mSwipePositions.get(pos);
        Vector2 p2 = mSwipePositions.get(pos+1);
        float p1p2Delta = (float)(currentInt-Math.floor(currentInt));

        Vector2 fp1 = Level.getElementPos(p1);
        Vector2 fp2 = Level.getElementPos(p2);

        Vector2 p = new Vector2();
        p.x = fp1.x*(1f-p1p2Delta)+fp2.x*p1p2Delta;
        p.y = fp1.y*(1f-p1p2Delta)+fp2.y*p1p2Delta;


        center(p);

        mSprite.setScale(POINTER_SCALE);
        mSprite.setPosition(p.x,p.y);
        mSprite.draw(batch, parentAlpha);
    }

    private Vector2 animateTap (Batch batch, float parentAlpha, Vector2 tablePos, float delta)
    {
        // The hand is drawn twice, first in black, lifted up to 20 units and enlarged up to 1.6×,
        // then in white, lifted up to 200 units and enlarged up to 2.3×. Both fade in with delta
        // and settle at scale 1.4 on the cell when delta reaches 1. The sprite is left white
        // afterwards, and the swipe pass draws with that color.
        float howFar = Interpolation.pow2Out.apply(delta);
        Vector2 fpos = Level.getElementPos(tablePos);

        float innerOffset = -200f*(1f-howFar);

        center(fpos);

        mSprite.setColor(0f, 0f, 0f, 1f);
        mSprite.setScale((POINTER_SCALE)*(1f+0.6f*(1f-howFar)));
        mSprite.setPosition(fpos.x,fpos.y+innerOffset*0.1f);
        mSprite.draw(batch, parentAlpha*delta);

        mSprite.setScale((POINTER_SCALE)*(1f+1.3f*(1f-howFar)));
        mSprite.setColor(1f, 1f, 1f, 1f);
        mSprite.setPosition(fpos.x,fpos.y+innerOffset);
        mSprite.draw(batch, parentAlpha*delta);

        return fpos;
    }

    private void center(Vector2 fpos)
    {
        fpos.x += 57;
        fpos.y += 94;
    }
    private void centerNoOffset(Vector2 fpos)
    {
        fpos.x += 90;
        fpos.y += 90;
    }

    public void onStarted()
    {
        Tutorials.instance().setCurrentTutorialText(mMessage);

    }

    public Sprite getSprite()
    {
        if (mStepType == Tutorial.PointerType.TYPE_SWIPE)
            return Assets.instance().getPointer ();

        if (mStepType == Tutorial.PointerType.TYPE_ARROW)
            return Assets.instance().getPointerArrow ();

        return null;
    }

    /**
     * The angle is in degrees and affects only arrow steps.
     */
    public TutorialStep setPointerAngle(int angle) {
        mPointerCustomRotation = angle;
        return this;
    }
}

/*
 * Animates a fixed pool of 38 background particles kept in parallel per-slot arrays, where a slot
 * is alive while its life is above zero. Each draw() call does four things in order: it eases the
 * optional global drift, refills the per-second spawn budget, moves and draws every live slot, and
 * respawns a few dead ones. draw() only issues batch.draw calls, so the caller must already have
 * begun the batch. setGlobalVelocity starts a temporary extra drift that fades by itself, and
 * reset kills every slot so particles reappear gradually.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector3;
import com.galterix.squaregame.Util.Utils;

import java.util.Random;

/**
 * This is the background animation that's visible all the time when in game and in some menus
 * Draws particles with various colors and sizes and moves them
 *
 */

public class BackgroundParticles {
    
    private final int MAX_PARTICLES = 38;
    
    /**
     * Spawn budget per one-second window, so an emptied pool refills at about three particles per
     * second instead of all at once.
     */
    private final int MAX_NEW = 3;

    /**
     * Per-particle velocity is picked uniformly in these ranges and added to the position once per
     * draw call, not scaled by frame time.
     */
    private final float VELOCITY_MAX_X = 0.2f, VELOCITY_MIN_X = -0.2f;    
    private final float VELOCITY_MAX_Y = 0.3f, VELOCITY_MIN_Y = -0.3f;    
    /**
     * Lifetime in seconds, since tickParticle subtracts the frame time from it.
     */
    private final float LIFE_MAX = 16f, LIFE_MIN = 1.5f ;
    /**
     * Multiplier applied on top of each layer's own size curve.
     */
    private final float SIZE_MIN = 0.1f, SIZE_MAX = 1.5f;
    
    private Vector3 mGlobalVelocityMin = new Vector3(), mGlobalVelocityMax = new Vector3();
    
    private float mGlobalVelocityAmount = 0f; // 0 to 1
    private float mGlobalVelocityAmountTarget = 0;
    private float mGlobalVelocitySlowdown = 0.66f;
    
    private Vector3[] mPos = new Vector3[MAX_PARTICLES];
    private float[] mLife = new float[MAX_PARTICLES], mLifeMax = new float[MAX_PARTICLES], mVelocityX = new float[MAX_PARTICLES],
            mVelocityY =  new float[MAX_PARTICLES], mSize = new float[MAX_PARTICLES];
    private float[] mRandomPerParticle = new float[MAX_PARTICLES]; // a random number that's stored per particle
    private Random mRandom = new Random();
    
    /**
     * Four overlapping layers: layer t is drawn only while the particle's elapsed life fraction
     * lies strictly inside (mPStart[t], mPEnd[t]), and t also indexes the colour pair, size range
     * and sprite below.
     */
    private float[] mPStart = new float[] {0.0f, 0.25f, 0.7f, 0.1f}, mPEnd = new float[] {0.5f, 0.85f, 1.0f, 0.6f};
    /**
     * RGB start and end colours per layer on a 0 to 255 scale; drawParticle blends them and
     * divides by 255.
     */
    private float[][] mPColorsS = new float[][] {{251, 252, 220}, {244, 230, 200}, {248, 145, 242}, {128, 128, 128}},
                    mPColorsE = new float[][] {{255, 255, 255}, {245, 249, 145}, {41, 13, 88}, {255, 128, 41}};
    private float[] mPSizeStart = new float[] {1.0f, 1.5f, 2.5f, 3.9f}, mPSizeEnd = new float[] {1.1f, 2.2f, 4.8f, 4.4f};
    private Sprite[] mPSprite = null;
    
    private Color mColor = null;
    /**
     * Seconds since the spawn budget was last refilled.
     */
    private float mTimeSec = 0.0f;
    private int mParticlesCreated = 0;
    
    /**
     * Loads the four layer sprites, then reset() leaves every slot dead so draw() spawns the pool
     * gradually.
     */
    public BackgroundParticles() {
        mPSprite = new Sprite[4];
        mPSprite[0] = Assets.instance().getPSharp();
        mPSprite[1] = Assets.instance().getPBlur1();
        mPSprite[2] = Assets.instance().getPBlur2();
        mPSprite[3] = Assets.instance().getPBlur2();

        reset();
    }
    /**
     * Will cause a change in global velocity to the range (minx,miny) - (maxx,maxy)
     */
    public void setGlobalVelocity(float minx, float miny, float maxx, float maxy) {
        // Setting the target to 1 starts the drift; draw() then pulls the target back toward 0, so
        // the push rises and fades rather than staying on.
        mGlobalVelocityAmountTarget = 1.0f;
        mGlobalVelocityMin.x = minx;
        mGlobalVelocityMin.y = miny;
        mGlobalVelocityMax.x = maxx;
        mGlobalVelocityMax.y = maxy;
    }
    
    public void reset() {
        for(int i = 0; i < MAX_PARTICLES; ++i) {
            if(mPos[i] == null)
                mPos[i] = new Vector3();
            mVelocityX[i] = 0;
            mVelocityY[i] = 0;
            // This factor in [0,1) picks each particle's push within the global range so they
            // don't all drift in lockstep.
            mRandomPerParticle[i] = mRandom.nextFloat();
            mLife[i] = 0;
        }
    }
    
    void draw(Batch batch, float a) {
        // modify the global velocity
        float slowdownStep = mGlobalVelocitySlowdown * Gdx.graphics.getDeltaTime();
        // The amount chases the target and the target decays toward 0, both by 0.66 per second of
        // frame time.
        mGlobalVelocityAmount = Utils.shiftTowards(mGlobalVelocityAmount, mGlobalVelocityAmountTarget, slowdownStep);
        if(mGlobalVelocityAmountTarget > 0)
            mGlobalVelocityAmountTarget = Utils.shiftTowards(mGlobalVelocityAmountTarget, 0, slowdownStep);

        mTimeSec += Gdx.graphics.getDeltaTime();
        if(mTimeSec > 1.0f) {
            mTimeSec = 0.0f;
            // Resets the budget roughly once per second; leftover time past 1.0 is dropped, not
            // carried over.
            mParticlesCreated = 0;
        }
        mColor = Level.getCurrent().getColorFromScheme(5);
        
        for(int i = 0; i < MAX_PARTICLES; ++i) {
            if(mLife[i] > 0) {
                tickParticle(i);
                drawParticle(batch, a, i);
            } else {
                // A slot revived here is first moved and drawn on the next call, because it took
                // the else branch this time.
                if(mParticlesCreated < MAX_NEW) {
                    ++mParticlesCreated;
                    newParticle(i);
                }
            }
        }
    }
    
    private void drawParticle(Batch batch, float a, int i) {
        // Elapsed life fraction, for example life 6 of max 8 gives 0.25, which lies inside layer 0
        // (0 to 0.5) with cv 0.5 and inside layer 3 (0.1 to 0.6) with cv 0.3.
        float lifeMiddle = 1.0f - (mLife[i]/mLifeMax[i]);
        for(int t = 0; t < mPStart.length; t++) {
            float sv = mPStart[t], ev = mPEnd[t];
            if(lifeMiddle <= sv || lifeMiddle >= ev)
                continue;
            float cv = (lifeMiddle - sv)/(ev-sv);
            // Alpha follows a half sine over the layer window, peaking at 0.2 mid-window, e.g. cv
            // 0.5 gives 0.2, and reaching 0 at the window's edges.
            float alpha = (float)Math.sin(cv*3.141592654)*.2f;
            // size
            float size = (mPSizeStart[t] + cv * (mPSizeEnd[t] - mPSizeStart[t])) * mSize[i];
            // color based on lifetime
            float r = (mPColorsS[t][0]*(1-cv) + mPColorsE[t][0]*cv)/255.f;
            float g = (mPColorsS[t][1]*(1-cv) + mPColorsE[t][1]*cv)/255.f;
            float b = (mPColorsS[t][2]*(1-cv) + mPColorsE[t][2]*cv)/255.f;

            batch.setColor(r, g, b, alpha);
            float sx = 25, sy = 25;
            // Draws a 50 by 50 quad anchored at the particle position, scaled by size about its
            // centre (origin 25,25), unrotated.
            batch.draw(mPSprite[t], mPos[i].x, mPos[i].y, sx, sy, sx*2, sy*2, size, size, 0);
        }
    }
    
    private void tickParticle(int i) {
        mPos[i].x += mVelocityX[i];
        mPos[i].y += mVelocityY[i];
        // add global velocity
        if(mGlobalVelocityAmount > 0) {
            // The slot's stored random factor picks a fixed point in the global range, e.g. min
            // -1, max 1, factor 0.75 gives 0.5, then scaled by the current amount.
            mPos[i].x += mGlobalVelocityAmount * (mGlobalVelocityMin.x + (mGlobalVelocityMax.x - mGlobalVelocityMin.x) * mRandomPerParticle[i]);
            mPos[i].y += mGlobalVelocityAmount * (mGlobalVelocityMin.y + (mGlobalVelocityMax.y - mGlobalVelocityMin.y) * mRandomPerParticle[i]);
        }
        mLife[i] -= Gdx.graphics.getDeltaTime();
    }
        
    private void newParticle(int i) {
        // place it anywhere
        // Spawn positions are uniform over the viewport centred on the origin. A width of 20 gives
        // x in [-10, 10).
        float width = Level.getCurrent().getViewport().getWorldWidth();
        float height = Level.getCurrent().getViewport().getWorldHeight();
        // Velocity is picked uniformly within the x and y ranges above.
        mVelocityX[i] = VELOCITY_MIN_X + mRandom.nextFloat() * (VELOCITY_MAX_X - VELOCITY_MIN_X);
        mVelocityY[i] = VELOCITY_MIN_Y + mRandom.nextFloat() * (VELOCITY_MAX_Y - VELOCITY_MIN_Y);
        mPos[i].x = (mRandom.nextFloat()*width) - Level.getCurrent().getViewport().getWorldWidth()/2.0f;
        mPos[i].y = (mRandom.nextFloat()*height) - Level.getCurrent().getViewport().getWorldHeight()/2.0f;
        mLifeMax[i] = LIFE_MIN + mRandom.nextFloat() * (LIFE_MAX - LIFE_MIN);
        mLife[i] = mLifeMax[i];
        mSize[i] = SIZE_MIN + mRandom.nextFloat() * (SIZE_MAX - SIZE_MIN);
    }
}

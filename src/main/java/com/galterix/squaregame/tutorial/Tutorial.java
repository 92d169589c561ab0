/*
 * Keeps an ordered list of steps and a cursor on the current one. Steps are appended through
 * addStep, and reset rewinds every step and then starts the first, so at least one step must
 * exist. nextStep advances the cursor and starts each new step, and returns null once it passes
 * the last. Drawing is forwarded only to the current step.
 */
package com.galterix.squaregame.tutorial;

import com.badlogic.gdx.graphics.g2d.Batch;

import java.util.ArrayList;

public class Tutorial
{
    public enum PointerType
    {
        TYPE_SWIPE,
        TYPE_ARROW
    }

    private ArrayList<TutorialStep> mSteps;
    private TutorialStep mCurrentStep;
    private int mUniqueID;
    private int mCompletionID;

    public Tutorial (int uniqueID, int completionID)
    {
        mUniqueID = uniqueID;
        mCompletionID = completionID;
        mSteps = new ArrayList<TutorialStep>();
    }

    public TutorialStep addStep (PointerType type, String text)
    {
        TutorialStep newstep = new TutorialStep(this, type, text);
        mSteps.add(newstep);
        return newstep;
    }

    public void reset()
    {
        for (TutorialStep s: mSteps)
            s.reset();

        mCurrentStep = null;

        nextStep();
    }

    /**
     * On the first call the cursor is null, so it takes element 0, which throws on an empty list.
     * After the last step it returns null but leaves the cursor on that step, so every later call
     * also returns null.
     */
    public TutorialStep nextStep ()
    {
        if (mCurrentStep == null)
        {
            mCurrentStep = mSteps.get(0);

            mCurrentStep.onStarted();
        }
        else
        {
            int i = mSteps.indexOf(mCurrentStep);

            if (i >= mSteps.size()-1)
            { // last
                completeTutorial();
                return null;
            }
            else
            {
                mCurrentStep = mSteps.get(i+1);
                mCurrentStep.onStarted();
            }
        }

        return mCurrentStep;
    }

    private void completeTutorial ()
    {

    }

    public void draw (Batch batch, float parentAlpha)
    {
        if (mCurrentStep != null) {
            mCurrentStep.draw(batch, parentAlpha);
        }
    }

    public int getCompletionID() {
        return mCompletionID;
    }
}

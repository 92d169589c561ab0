/*
 * Tracks table cells whose mHidden holds a positive tag and reveals every cell of a tag as a
 * delayed wave. scanForHiddenFields collects the hidden cells and records a source cell per tag
 * from the level. unhide queues a tag, and act then schedules one stage action per matching cell
 * and drops those cells from the hidden list. Each action fires after a delay that grows with
 * distance from the source. A reveal locks input, spawns a flash, and 0.12 seconds later clears
 * mHidden, activates the cell, refreshes the frame and unlocks input. Queued tags with no matching
 * hidden cells stay queued and are retried on each act.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import java.util.ArrayList;
import java.util.HashMap;

public class HiddenFields {

    private Level 						mLevel 						= null;
    private ArrayList<Level.TableData>  mHiddenFields 				= new ArrayList<>();
    private ArrayList<Integer> 			mUnhideTags 				= new ArrayList<Integer>();
    private ArrayList<Integer> 			mTagsToRemove 				= new ArrayList<Integer>();
    private ArrayList<Level.TableData> 	mHiddenFieldsToUnhide 		= new ArrayList<Level.TableData>();
    /**
     * Tag to the cell returned by getHideBackElementForTag; reveal delays are measured from that
     * cell.
     */
    private HashMap<Integer, Level.TableData> mSourceForHiddenFieldTags = new HashMap<Integer, Level.TableData>();

    public HiddenFields(Level level) {
        mLevel = level;
    }

    public void reset() {
        mUnhideTags.clear();
        mSourceForHiddenFieldTags.clear();
        mTagsToRemove.clear();
        mHiddenFields.clear();
    }

    public void scanForHiddenFields() {
        mSourceForHiddenFieldTags.clear();
        mHiddenFields.clear();

        // Scans the whole grid and skips null cells.
        for (int i = 0; i < Level.mMaxTableSize; i++) {
            for (int j = 0; j < Level.mMaxTableSize; j++) {
                Level.TableData td = mLevel.getTableData(i, j);
                if (td == null)
                    continue;
                // Zero or negative means visible; a positive value is the hidden tag.
                if (td.mHidden <= 0)
                    continue;

                mHiddenFields.add(td);

                // storing tag->field in the hash map
                int tag = td.mHidden;
                // Only the first lookup per tag is stored.
                if (mSourceForHiddenFieldTags.get(tag) == null) {
                    mSourceForHiddenFieldTags.put(tag, mLevel.getHideBackElementForTag(tag));
                }
            }
        }
    }

    /**
     * Unhide the given tag (all of the things with the input tag that are currently in a hidden state)
     * @param tag tag to unhide
     */
    public void unhide(int tag) {
        // already unhiding, ignore
        if (mUnhideTags.indexOf(tag) >= 0)
            return;

        // A tag already queued is ignored, so repeated requests do not schedule duplicate waves.
        mUnhideTags.add(tag);
    }

    public void act() {
        if (mUnhideTags.size() == 0)
            return;

        mTagsToRemove.clear();
        mHiddenFieldsToUnhide.clear();

        // Finished tags are collected and removed after the loop, since removing from mUnhideTags
        // while iterating over it would throw ConcurrentModificationException.
        for (int tag : mUnhideTags) {
            // iterate over all fields
            for (Level.TableData td : mHiddenFields) {
                if (td.mHidden != tag)
                    continue;

                mHiddenFieldsToUnhide.add(td);
            }

            // A tag with no matching cells yet, for example before a scan, stays queued for the
            // next act.
            if (mHiddenFieldsToUnhide.size() <= 0)
                continue;

            mTagsToRemove.add(tag);
            unhideList(mHiddenFieldsToUnhide);
            // Scheduled fields are not picked again by a later request for the same tag.
            mHiddenFields.removeAll(mHiddenFieldsToUnhide);
            mHiddenFieldsToUnhide.clear();
        }

        mUnhideTags.removeAll(mTagsToRemove);
    }

    private void unhideList(ArrayList<Level.TableData> list) {
        for (Level.TableData td : list) {
            Level.TableData source = mSourceForHiddenFieldTags.get(td.mHidden);
            // Cells whose tag has no source get no reveal action.
            if (source == null)
                continue;

            Action unhide = new Action() {
                @Override
                public boolean act (float delta) {
                    HiddenFields.this.unhideTableData(td);
                    return true;
                }
            };

            int si = source.mTablePosX;
            int sj = source.mTablePosY;

            Vector2 offset = new Vector2(td.mTablePosX - si, td.mTablePosY - sj);

            // delay grows with the distance from the source field
            float len = offset.len();
            // A cell offset (3, 4) from the source has length 5 and waits 0.4 s; the source cell
            // itself waits 0.
            float delay = len * 0.08f;
            mLevel.addActionToStage(Actions.delay(delay, unhide));
        }
    }

    private void unhideTableData(Level.TableData toUnhide) {
        // Input stays locked from the flash until the delayed action below runs its matching
        // unlock.
        mLevel.lockInput();

        Vector2 pos = Level.getElementPos(toUnhide.mTablePosX, toUnhide.mTablePosY);
        pos.add(90f, 90f);
        Level.getCurrent().addParticles("particles/p_flash3", pos.x, pos.y, 2.5f);

        Action a = new Action() {
            @Override
            public boolean act (float delta) {
                // The reveal takes effect only now, after the flash has had 0.12 s to show.
                toUnhide.mHidden = 0;
                toUnhide.isActive = true;
                mLevel.forceRefreshFrame();
                mLevel.unlockInput();
                return true;
            }
        };

        mLevel.addActionToStage(Actions.delay(0.12f, a));
    }
}

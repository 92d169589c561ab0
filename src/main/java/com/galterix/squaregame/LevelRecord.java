/*
 * Per-level statistics: level number, completion time, moves, play and success counts and a
 * notified flag. Both constructors start every counter at zero; setters and increments change
 * them, while only moves, completion time and the notified flag have getters.
 */
package com.galterix.squaregame;

public class LevelRecord {
    private int mLevel;
    private int mCompletedTime;
    private int mMoves;
    private int mPlayCount;
    private int mSuccessCount;
    private boolean mNotified;

    public LevelRecord() {
        // Without a level number the record uses -1.
        mLevel = -1;
        mPlayCount = 0;
        mCompletedTime = 0;
        mSuccessCount = 0;
        mNotified = false;
        mMoves = 0;
    }

    public LevelRecord(int levelNum) {
        mLevel = levelNum;
        mPlayCount = 0;
        mCompletedTime = 0;
        mSuccessCount = 0;
        mNotified = false;
        mMoves = 0;
    }

    public void setCompletedTime(int completedTime) {
        mCompletedTime = completedTime;
    }

    public void setPlayCount(int playCount) {
        mPlayCount = playCount;
    }

    public void setSuccessCount(int successCount) {
        mSuccessCount = successCount;
    }

    public void setNotified(boolean notified) {
        mNotified = notified;
    }
    public boolean isNotified() {
        return mNotified;
    }

    /**
     * The counters grow without bound and have no getters here.
     */
    public void incSuccessCount() {
        mSuccessCount++;
    }

    public void incPlayCount() {
        mPlayCount++;
    }

    public void setMoves(int moves) {
        mMoves = moves;
    }
    public int getMoves() {return mMoves;}

    public int getCompletedTime() {
        return mCompletedTime;
    }
}

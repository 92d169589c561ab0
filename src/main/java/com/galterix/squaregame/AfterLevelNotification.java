/*
 * Holds a level number and the notification text tied to it; both are set only by the constructor
 * and never change afterwards.
 */
package com.galterix.squaregame;

class AfterLevelNotification
{
    private int mNotifyAfterLevel = -1;
    private String mNotificationText;

    public AfterLevelNotification( int afterLevel, String text )
    {
        mNotifyAfterLevel = afterLevel;
        mNotificationText = text;
    }

    public final int getLevel()
    {
        return mNotifyAfterLevel;
    }

    public final String getText()
    {
        return mNotificationText;
    }


}

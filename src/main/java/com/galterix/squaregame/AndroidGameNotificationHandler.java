package com.galterix.squaregame;

import com.badlogic.gdx.backends.android.AndroidApplication;

import java.util.ArrayList;

/**
 * Keeps the comeback notification IDs so they can all be cancelled together.
 */
public class AndroidGameNotificationHandler implements GameNotificationHandler
{
    private AndroidApplication mContext = null;

    private ArrayList<Integer> mComebackNotificationIDs = new ArrayList<Integer>();

    public void init( AndroidApplication context )
    {
        mContext = context;
    }

    @Override
    public void scheduleNotification( int id, int seconds, String text )
    {
    }

    @Override
    public void clearComebackNotifications()
    {
        // Cancels by the stored IDs without emptying the list; scheduleComebackNotifications
        // clears it instead.
        for( Integer notificationID : mComebackNotificationIDs)
        {
            cancelNotification( notificationID );
        }
    }

    @Override
    public void scheduleComebackNotifications()
    {
        // Reset first, so only the latest set of IDs, 1 to 7, is remembered.
        mComebackNotificationIDs.clear();

        int i = 1;
        // Delays are in seconds at 86400 per day; the largest, 30 days, is 2592000, well within
        // int range.
        scheduleComebackNotification( i++, 24 * 60 * 60 ); // 1 * day
        scheduleComebackNotification( i++, 24 * 60 * 60 * 3 ); // 3 * day
        scheduleComebackNotification( i++, 24 * 60 * 60 * 5 ); // 5 * day
        scheduleComebackNotification( i++, 24 * 60 * 60 * 7 ); // 7 * day
        scheduleComebackNotification( i++, 24 * 60 * 60 * 10 ); // 10 * day
        scheduleComebackNotification( i++, 24 * 60 * 60 * 14 ); // 14 * day
        scheduleComebackNotification( i++, 24 * 60 * 60 * 30 ); // 30 * day

    }

    private void scheduleComebackNotification(int id, int delay)
    {
        mComebackNotificationIDs.add(id);
        scheduleNotification(id, delay, NotificationTexts.getGenericNotificationText());
    }

    @Override
    public void cancelNotification(int id )
    {
    }


}

/*
 * Schedules one-shot wake-up alarms that fire AlarmReceiver broadcasts, and cancels them by id.
 * init must be given the application first, because every path uses mContext. Comeback reminders
 * use ids 1 to 7 with growing delays, and their ids are recorded so clearComebackNotifications can
 * cancel them.
 */
package com.galterix.squaregame;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidApplication;

import java.util.ArrayList;

public class AndroidGameNotificationHandler implements GameNotificationHandler
{
    private AndroidApplication mContext = null;

    /**
     * Holds only the ids added by scheduleComebackNotifications on this instance.
     */
    private ArrayList<Integer> mComebackNotificationIDs = new ArrayList<Integer>();

    public void init( AndroidApplication context )
    {
        mContext = context;
    }

    @Override
    public void scheduleNotification( int id, int seconds, String text )
    {
        Intent intent = new Intent( mContext, AlarmReceiver.class );
        intent.putExtra( "text", text );
        intent.putExtra( "id", id );
        // The 1000L keeps the product in long: 2,592,000 seconds times 1000 is 2,592,000,000,
        // which is larger than int can hold.
        getAlarmManager().set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, getPendingIntent( id, intent ) );
    }

    // One PendingIntent per id, so that a later call with the same id replaces or cancels it.
    private PendingIntent getPendingIntent( int id, Intent intent )
    {
        return PendingIntent.getBroadcast( mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager) mContext.getSystemService( Context.ALARM_SERVICE );
    }

    @Override
    public void clearComebackNotifications()
    {
        for( Integer notificationID : mComebackNotificationIDs)
        {
            cancelNotification( notificationID );
        }
    }

    @Override
    public void scheduleComebackNotifications()
    {
        // The ids restart at 1 on each call, so rescheduling replaces the same seven alarms rather
        // than adding more.
        mComebackNotificationIDs.clear();

        int i = 1;
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY );
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY * 3 );
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY * 5 );
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY * 7 );
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY * 10 );
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY * 14 );
        scheduleComebackNotification( i++, Constants.TIME_SEC_1_DAY * 30 );

    }

    private void scheduleComebackNotification(int id, int delay)
    {
        mComebackNotificationIDs.add(id);
        // Each reminder's text is taken from NotificationTexts when it is scheduled, not when it
        // fires.
        scheduleNotification(id, delay, NotificationTexts.getGenericNotificationText());
    }

    @Override
    public void cancelNotification(int id )
    {
        // Intents are matched without their extras, so this bare Intent finds the one built with
        // text and id in scheduleNotification.
        PendingIntent pendingIntent = getPendingIntent( id, new Intent( mContext, AlarmReceiver.class ) );
        getAlarmManager().cancel( pendingIntent );
        // Cancels the pending alarm, the PendingIntent itself, and any notification AlarmReceiver
        // already posted under the same id.
        pendingIntent.cancel();
        ((NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE )).cancel( id );
    }


}

/*
 * Turns a broadcast carrying "text" and "id" extras into a status-bar notification that reopens
 * AndroidLauncher with the text attached. The first three newline-separated parts of the text
 * become the title, header and body, and the id lets a new notification replace an earlier one
 * with the same id.
 */
package com.galterix.squaregame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Random;
import java.util.StringTokenizer;

/**
 * Receive notificate messages
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntent = new Intent(context, AndroidLauncher.class);

        String text = intent.getStringExtra("text");

        // A broadcast without text is ignored and shows no notification.
        if( text == null )
        {
            return;
        }

        Bundle extras = new Bundle();
        extras.putBoolean( Constants.KEY_STARTED_FROM_NOTIFICATION, true);
        extras.putString( Constants.KEY_NOTIFICATION_TEXT, text);
        notificationIntent.putExtras( extras );
        // CLEAR_TOP together with SINGLE_TOP brings a running launcher to the front instead of
        // stacking a new one.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Random randomGenerator = new Random();
        // A random request code keeps this PendingIntent separate from earlier ones, so
        // FLAG_UPDATE_CURRENT does not rewrite the extras of an older notification's intent.
        int requestCode = randomGenerator.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity( context,  requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        int notification_id = intent.getIntExtra("id", 0);

        String titleStr = "";
        String headerStr = "";
        String mainText = "";

        // StringTokenizer skips empty lines, so "A\n\nB" gives title A and header B; anything past
        // the third part is dropped.
        StringTokenizer st = new StringTokenizer(text, "\n");
        titleStr = st.nextToken();
        if(st.hasMoreTokens())
        {
            headerStr = st.nextToken();
        }
        if(st.hasMoreTokens())
        {
            mainText = st.nextToken();
        }

        Notification.Builder builder = new Notification.Builder(context);
        // The later setDefaults call replaces the DEFAULT_ALL one, so only sound and lights apply.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon( R.drawable.ic_launcher )
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent( contentIntent );

        if( titleStr.length() > 0 )
        {
            builder.setContentTitle( titleStr );
        }
        if( headerStr.length() > 0 )
        {
            // The main text is shown only when there is a header; with no third part, the content
            // ends in a newline.
            builder.setContentText( headerStr +"\n" + mainText );
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel the previous one with this id
        notificationManager.cancel( notification_id );

        // Builder.build() exists only from API 16, so older devices get no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(notification_id, builder.build());
        }
    }
}

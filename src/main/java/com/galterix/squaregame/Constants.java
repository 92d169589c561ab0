/*
 * Shared values: time spans in seconds and string keys for notification data.
 */
package com.galterix.squaregame;

public class Constants {
    
    /**
     * 3600*24 gives 86400 seconds.
     */
    public static final int TIME_SEC_1_DAY = 3600*24;
    public static final int TIME_SEC_1_HOUR = 3600;
        
    public static final String KEY_NOTIFICATION_TEXT = "notificationText"; // string to be displayed in notification window
    public static final String KEY_STARTED_FROM_NOTIFICATION = "startFromNotification";
}

package com.galterix.squaregame;

/**
 * Platform side of notifications. The game calls these and the platform does the scheduling.
 */
public interface GameNotificationHandler {

    /**
     * Schedule a new notification
     * @param uniqueID a unique ID for the notification
     * @param secondsFromNow number of seconds from now for the notification
     * @param notificationText text to show
     */
    void scheduleNotification(int uniqueID, int secondsFromNow, String notificationText);

    /**
     * Cancels the notification that was scheduled with the same uniqueID.
     */
    void cancelNotification(int uniqueID);

    /**
     * Schedule notifications that should bring the user back to the game after it is stopped
     */
    void scheduleComebackNotifications();

    /**
     * Unregister all comeback notifications scheduled with {@link GameNotificationHandler#scheduleComebackNotifications()}
     */
    void clearComebackNotifications();
}

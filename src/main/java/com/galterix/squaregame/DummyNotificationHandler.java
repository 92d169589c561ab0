/*
 * Notification handler that only writes each request to the application log under its class name.
 * Nothing is scheduled or cancelled.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;

public class DummyNotificationHandler implements GameNotificationHandler {
    @Override
    public void clearComebackNotifications() {
        Gdx.app.log(getClass().getSimpleName(), "Clear comeback notifications");
    }

    @Override
    public void scheduleComebackNotifications() {
        Gdx.app.log(getClass().getSimpleName(), "Schedule comeback notifications");
    }

    @Override
    public void scheduleNotification(int id, int seconds, String text) {
        // The log line gives the id, the delay in seconds and the text exactly as received.
        Gdx.app.log(getClass().getSimpleName(), "Schedule notification: ID: " + id + " delay: " + seconds + " text: " + text);
    }

    @Override
    public void cancelNotification(int id) {
        Gdx.app.log(getClass().getSimpleName(), "Cancel notification " + id);
    }
}

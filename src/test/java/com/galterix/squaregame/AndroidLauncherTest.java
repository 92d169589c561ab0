/*
 * Robolectric tests of the Android launcher. Each test sets up a fresh AndroidLauncher, acts
 * through SquareGame's static entry points or the launcher, and checks what reaches Android:
 * alarms and notifications in the system service shadows, started activities, and answered
 * permission requests. Alarm broadcasts are delivered by calling AlarmReceiver.onReceive by hand.
 * One test changes a static flag of SquareGame, which outlives the activity, and sets it back at
 * its end.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Action;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class AndroidLauncherTest {
    /**
     * One day in milliseconds, 86,400,000; alarm offsets are divided by it and rounded to whole
     * days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private AndroidLauncher mLauncher;
    private Application mApp;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its start-up work,
        // including scheduling the comeback alarms, has run before any test.
        mLauncher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * The test compares these alarms in list order.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent broadcast(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void startCreatesTheGame() {
        assertNotNull(mLauncher.mGame);
        assertSame(mLauncher, Gdx.app);
        assertEquals("Square Game", mLauncher.getString(R.string.app_name));
    }

    @Test
    public void comebackNotificationsAreScheduledDeliveredAndCancelled() {
        List<Long> days = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            // Rounding absorbs the milliseconds since scheduling: an alarm one day ahead seen 20
            // ms later gives 86,399,980 / 86,400,000, about 0.99999977, which rounds to 1.
            days.add(Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / (double) DAY));
            assertEquals(AlarmReceiver.class.getName(), broadcast(alarm).getComponent().getClassName());
        }
        assertEquals(Arrays.asList(1L, 3L, 5L, 7L, 10L, 14L, 30L), days);

        // The "id" extra is the notification id, and the first line of the "text" extra becomes
        // the title, so "Title\nHeader\nText" gives "Title".
        Intent intent = broadcast(alarms().get(0));
        new AlarmReceiver().onReceive(mApp, intent);
        Notification shown = shadowOf(notificationManager()).getNotification(intent.getIntExtra("id", 0));
        String text = intent.getStringExtra("text");
        assertEquals(text.split("\n")[0], shown.extras.getString(Notification.EXTRA_TITLE));

        // Clearing must remove both the pending alarms and any notification already shown.
        SquareGame.getNotificationsHandler().clearComebackNotifications();
        assertTrue(alarms().isEmpty());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void broadcastWithoutTextPostsNothing() {
        new AlarmReceiver().onReceive(mApp, new Intent(mApp, AlarmReceiver.class).putExtra("id", 3));
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void milestoneNotificationAfterLevel50() {
        NotificationTexts.init();
        // Level 50 adds a milestone alarm to the comeback ones; it is told apart by its id 1050.
        new PlayerProfile().checkAndNotifyLevelCompleted(50);
        ScheduledAlarm milestone = null;
        for (ScheduledAlarm alarm : alarms()) {
            if (broadcast(alarm).getIntExtra("id", 0) == 1050) milestone = alarm;
        }
        assertNotNull(milestone);
        // The milestone fires about 900 seconds after now, rounded to whole seconds.
        assertEquals(900, Math.round((milestone.triggerAtTime - System.currentTimeMillis()) / 1000.0));
    }

    @Test
    public void launchFromNotificationOpensTheCurrentLevel() throws Exception {
        // The flag is private and static, so reflection reads and writes it with a null owner.
        Field flag = SquareGame.class.getDeclaredField("mIsOpenFromNotification");
        flag.setAccessible(true);
        assertFalse(flag.getBoolean(null));

        Intent alarm = new Intent(mApp, AlarmReceiver.class).putExtra("text", "Title\nHeader\nText").putExtra("id", 9);
        new AlarmReceiver().onReceive(mApp, alarm);
        // The saved intent of the notification's content PendingIntent must open AndroidLauncher.
        Intent content = shadowOf(shadowOf(notificationManager()).getNotification(9).contentIntent).getSavedIntent();
        assertEquals(AndroidLauncher.class.getName(), content.getComponent().getClassName());

        // A second activity launched with that intent marks the game as opened from a
        // notification.
        Robolectric.buildActivity(AndroidLauncher.class, content).setup();
        assertTrue(flag.getBoolean(null));
        flag.setBoolean(null, false);
    }

    /**
     * Action that only records that it ran; returning true finishes it after one act.
     */
    private static class Flag extends Action {
        boolean mRan;

        @Override
        public boolean act(float delta) {
            mRan = true;
            return true;
        }
    }

    /**
     * Answers the last request with code 200, granting the first permission and giving the second
     * the chosen result. The launcher's reaction is queued as runnables on the application, so
     * they are run here by hand and cleared so none runs twice.
     */
    private void answerStorageRequest(int grant) {
        String[] asked = shadowOf(mLauncher).getLastRequestedPermission().requestedPermissions;
        mLauncher.onRequestPermissionsResult(200, asked, new int[] {PackageManager.PERMISSION_GRANTED, grant});
        for (Runnable r : mLauncher.getRunnables()) r.run();
        mLauncher.getRunnables().clear();
    }

    @Test
    public void storagePermissionResultRunsTheMatchingAction() {
        // A grant must run only the allowed action, a denial only the denied one.
        Flag allowed = new Flag(), denied = new Flag();
        SquareGame.getPermissionsHandler().executeIfHasStoragePermissions(allowed, denied);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(allowed.mRan);
        assertFalse(denied.mRan);

        allowed = new Flag();
        denied = new Flag();
        SquareGame.getPermissionsHandler().executeIfHasStoragePermissions(allowed, denied);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(allowed.mRan);
        assertTrue(denied.mRan);
    }

    @Test
    public void openUrlAndStorePage() {
        SquareGame.openURL("https://example.org/music");
        Intent url = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("https://example.org/music"), url.getData());

        SquareGame.openRateAppPage();
        // The rate page opens as a market: URI with the store id, and the profile is marked as
        // rated.
        assertEquals(Uri.parse("market://details?id=" + SquareGame.PLAY_STORE_ID), shadowOf(mLauncher).getNextStartedActivity().getData());
        assertTrue(LevelProvider.instance().getPlayerProfile().isAppRated());

        // No store app: the store's web page opens instead.
        shadowOf(mApp).checkActivities(true);
        // With checkActivities on, starting an unresolved activity fails; only the web URL
        // resolves, to a made-up browser, so the market URI fails and the launcher falls back.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(SquareGame.PLAY_STORE_URL));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(web, browser);
        mLauncher.openRateAppPage(SquareGame.PLAY_STORE_ID);
        assertEquals(Uri.parse(SquareGame.PLAY_STORE_URL), shadowOf(mLauncher).getNextStartedActivity().getData());
    }

    @Test
    public void shareImageOpensTheChooserWithAContentUriTheReceiverCanRead() throws Exception {
        // Any bytes do; the test only checks that the same ones are read back.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        FileHandle file = Gdx.files.external("Screenshot_26-12-17-7-5-3.png");
        file.writeBytes(png, false);
        SquareGame.shareImage(file, "Get this game");

        Intent chooser = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Get this game", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI with the read-grant flag lets the receiving app read the image.
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the URI maps to the file just written.
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }
}

/*
 * Robolectric tests that drive BackgroundMode through a Host, as the JavaScript bridge would, and
 * check the notification it posts and what each of its buttons does. setUp enables the
 * notification before every test, so each test starts with one notification whose buttons are
 * labelled One, Two and Three. tap sends a button's PendingIntent, runs the main looper so the
 * broadcast is delivered, and asserts the event URL loaded into the web view.
 */
package de.garderel.cordova.plugin.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import evreLix.Host;

@RunWith(RobolectricTestRunner.class)
public class BackgroundModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private Host host;

    @Before
    public void setUp() throws Exception {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        host = new Host();
        host.exec("BackgroundMode", "enable", "Title", "Text", "One", "Two", "Three");
    }

    /** Taps button n of the notification, and tells whether the system dialogs were closed. */
    private boolean tap(int n) throws Exception {
        // Actions are indexed from 0, so button n is actions[n - 1]; send() only queues the
        // broadcast.
        notifications.getAllNotifications().get(0).actions[n - 1].actionIntent.send();
        // Broadcast delivery and the web view load both happen on the main looper, so it is run
        // until idle before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:cordova.plugins.backgroundMode.fireEvent('actionButton" + n + "',null);",
            shadowOf((WebView) host.webView.getView()).getLastLoadedUrl());
        // Looks at every broadcast sent since setUp, not just the latest one.
        return shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(intent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()));
    }

    @Test
    public void enablePostsThreeButtonsAndDisableRemovesThem() throws Exception {
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(3, notification.actions.length);
        assertEquals("Three", notification.actions[2].title);

        host.exec("BackgroundMode", "disable");
        // disable cancels by the fixed id, so no notification is left.
        assertEquals(0, notifications.size());
    }

    @Test
    public void buttonOneFiresItsEventOnly() throws Exception {
        assertEquals(false, tap(1));
        // Button one must neither start an activity nor close the system dialogs.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void buttonTwoBringsTheAppForward() throws Exception {
        assertEquals(true, tap(2));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(true, started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The launcher intent must name the host's own activity class.
        assertEquals(host.activity.getClass().getName(), started.getComponent().getClassName());
    }

    @Test
    public void buttonThreeClosesTheDialogs() throws Exception {
        assertEquals(true, tap(3));
    }
}

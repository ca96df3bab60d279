/*
 * Demo rather than a check: it runs both plugins through a short session and prints every answer
 * and state. Yanap loads two players, plays one past a loop point, changes its volume, starts the
 * other with play2, then stops and releases both; the lists a and b keep growing because load
 * keeps its callback open. For BackgroundMode it taps each notification button in turn and prints
 * the event URL, any started activity and whether close-dialogs was sent.
 */
package evreLix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/**
 * The start: hosts both plugins as a Cordova app does and runs their jobs, printing what they
 * answer. Robolectric's MediaPlayer only keeps time, so each sound is given a length of 2 s.
 * Run with: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Advances the main looper's clock and runs the work that falls due; pass(0) only runs what is
     * already queued.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        // Every data source reports 2000 ms with no preparation delay, so 2500 ms after play, a
        // has passed its first loop point.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Host host = new Host();

        List<String> a = host.exec("Yanap", "load", "a", "loop.wav", 0.8);
        List<String> b = host.exec("Yanap", "load", "b", "loop.wav", 1.0);
        // Runs the queued load work so both players are ready before play.
        pass(0);
        System.out.println("play a: " + host.exec("Yanap", "play", "a"));
        pass(2500);
        System.out.println("2.5 s later, past a loop point; setVolume a: " + host.exec("Yanap", "setVolume", "a", 0.4, 0.4));
        System.out.println("play2 b: " + host.exec("Yanap", "play2", "b"));
        pass(1000);
        for (String uid : new String[] { "a", "b" }) {
            System.out.println("stop " + uid + ": " + host.exec("Yanap", "stop", uid));
            System.out.println("release " + uid + ": " + host.exec("Yanap", "release", uid));
        }
        System.out.println("states of a: " + a + "\nstates of b: " + b);
        // c was never loaded, so this prints the no player error.
        System.out.println("play c: " + host.exec("Yanap", "play", "c"));

        System.out.println("enable: " + host.exec("BackgroundMode", "enable", "Playing", "Tap a button", "One", "Two", "Three"));
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowApplication app = shadowOf(host.activity.getApplication());
        for (Notification.Action action : shadowOf(manager).getAllNotifications().get(0).actions) {
            action.actionIntent.send();
            pass(0);
            Intent started = app.getNextStartedActivity();
            System.out.println("tap " + action.title + ": " + shadowOf((WebView) host.webView.getView()).getLastLoadedUrl()
                + "\n  started: " + started + "\n  close dialogs sent: "
                + app.getBroadcastIntents().removeIf(intent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())));
        }
        System.out.println("disable: " + host.exec("BackgroundMode", "disable") + ", notifications left: " + shadowOf(manager).size());
    }
}

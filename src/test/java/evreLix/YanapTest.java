/*
 * Robolectric tests of Yanap's looping, in which every sound reports 2000 ms and each MediaPlayer
 * shadow is recorded in creation order. A load builds two players: players.get(0) sounds first and
 * players.get(1) takes over at the loop point. Tests send commands through Host, advance the main
 * looper's clock to reach switch points, and read states from the list the load call keeps
 * filling.
 */
package evreLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YanapTest {

    private Host host;
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(2000, 0));
        // Called for each MediaPlayer constructed during the test, giving access to its state,
        // position and volumes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new Host();
    }

    private List<String> load() throws Exception {
        List<String> states = host.exec("Yanap", "load", "a", "loop.wav", 0.5);
        // Runs pending work so the players exist and LOADED has been sent.
        idle(0);
        return states;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String state(String name) {
        // Expected text of a state answer without a message, as Host renders it.
        return "OK {\"uid\":\"a\",\"state\":\"" + name + "\"}";
    }

    @Test
    public void playLoopsBetweenTwoPlayersAtTheLoadedVolume() throws Exception {
        List<String> states = load();
        assertEquals(Arrays.asList(state("LOADING"), state("LOADED")), states);
        ShadowMediaPlayer current = players.get(0), next = players.get(1);

        host.exec("Yanap", "play", "a");
        assertEquals(state("PLAYING"), states.get(2));
        assertEquals(State.STARTED, current.getState());

        // The switch starts 600 ms before the end; 300 ms later the players swap volumes.
        idle(1800);
        assertEquals(State.STARTED, next.getState());
        assertEquals(0.5f, next.getLeftVolume(), 0);
        assertEquals(State.PAUSED, current.getState());
        assertEquals(0f, current.getLeftVolume(), 0);

        // And back. (Robolectric's player ends the rewound one early, counting from before its seek.)
        idle(1400);
        assertEquals(0.5f, current.getLeftVolume(), 0);
        assertEquals(State.PAUSED, next.getState());
        assertEquals(0f, next.getLeftVolume(), 0);
    }

    @Test
    public void play2StartsInTheFirstHalf() throws Exception {
        List<String> states = load();
        host.exec("Yanap", "play2", "a");
        assertEquals(state("PLAYING"), states.get(2));
        assertEquals(State.STARTED, players.get(0).getState());
        // With a 2000 ms sound, the first half is below 1000 ms.
        assertTrue(players.get(0).getCurrentPositionRaw() < 1000);
    }

    @Test
    public void stopPausesAndRewinds() throws Exception {
        List<String> states = load();
        host.exec("Yanap", "play", "a");
        idle(500);
        // The stop call itself answers OK at once; STOPPED comes through the load callback once
        // the looper runs.
        assertEquals(Arrays.asList("OK \"OK\""), host.exec("Yanap", "stop", "a"));
        idle(0);
        assertEquals(state("STOPPED"), states.get(3));
        assertEquals(State.PAUSED, players.get(0).getState());
        // Rewound to 0, so the next play starts from the beginning.
        assertEquals(0, players.get(0).getCurrentPositionRaw());
    }

    @Test
    public void playAfterAStopAroundASwitchSoundsOnTheFirstPlayer() throws Exception {
        load();
        ShadowMediaPlayer current = players.get(0);
        // Stopped inside the switch's 300 ms overlap: the pending volume swap is dropped.
        host.exec("Yanap", "play", "a");
        // 1500 ms lies between 1400, where the switch starts, and 1700, where the volumes would
        // swap.
        idle(1500);
        host.exec("Yanap", "stop", "a");
        host.exec("Yanap", "play", "a");
        // 300 ms is long enough to pass the point where the dropped swap would have happened.
        idle(300);
        assertEquals(State.STARTED, current.getState());
        assertEquals(0.5f, current.getLeftVolume(), 0);

        // Stopped while the second player carries the sound.
        idle(1500);
        // About 1800 ms into the restarted sound, past the 1700 ms swap, the first player is
        // silent.
        assertEquals(0f, current.getLeftVolume(), 0);
        host.exec("Yanap", "stop", "a");
        host.exec("Yanap", "play", "a");
        // play restarts the first player at once, without the looper having to run.
        assertEquals(State.STARTED, current.getState());
        assertEquals(0.5f, current.getLeftVolume(), 0);
    }

    @Test
    public void setVolumeReachesBothPlayers() throws Exception {
        load();
        host.exec("Yanap", "setVolume", "a", 0.25, 0.75);
        for (ShadowMediaPlayer player : players) {
            // Both players get both channel values, not just the left one.
            assertEquals(0.25f, player.getLeftVolume(), 0);
            assertEquals(0.75f, player.getRightVolume(), 0);
        }
    }

    @Test
    public void releaseFreesThePlayersAndForgetsTheUid() throws Exception {
        List<String> states = load();
        host.exec("Yanap", "release", "a");
        assertEquals(state("RELEASED"), states.get(2));
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.END, players.get(1).getState());
        // After RELEASED the uid is gone from the plugin's maps, so later commands answer no
        // player.
        assertEquals(Arrays.asList("Error \"no player a\""), host.exec("Yanap", "play", "a"));
    }

    @Test
    public void releaseWhileLoadingIsCarriedOutOnceLoaded() throws Exception {
        List<String> states = host.exec("Yanap", "load", "a", "loop.wav", 0.5);
        host.exec("Yanap", "release", "a");
        idle(0);
        // The release arrives while the player is still loading; once the looper runs, RELEASED is
        // the last state sent.
        assertEquals(state("RELEASED"), states.get(states.size() - 1));
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.END, players.get(1).getState());
    }

    @Test
    public void missingAssetAnswersAnError() throws Exception {
        // openFd fails for a missing asset, so load answers the error at once and stores no
        // callback.
        assertEquals(Arrays.asList("Error \"unable to open none.wav\""), host.exec("Yanap", "load", "a", "none.wav", 1));
    }
}

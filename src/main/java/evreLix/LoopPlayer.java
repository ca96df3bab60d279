/*
 * Loops one audio asset without an audible gap by running two MediaPlayer instances on the same
 * descriptor and handing playback from one to the other near the end of each pass. The constructor
 * prepares both. play() or play2() starts the active one and posts the switcher runnable. Each
 * switcher run starts the idle player muted from zero, then unmutes it, mutes and pauses the old
 * one, and posts the next switch. ikinci records which player is active, caliyor gates each
 * switcher run, and the mediaLoading flags let release() wait for preparations in progress.
 */
package evreLix;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.Random;

/**
 * A looping player that alternates between two MediaPlayers on the same file
 * to hide the gap at the loop point.
 */

public class LoopPlayer extends YanapPlayer {

    public static final String TAG = LoopPlayer.class.getSimpleName();

    // Cargo
    private MediaPlayer mCurrentPlayer = null;                                                                      // First player
    private MediaPlayer mNextPlayer = null;                                                                         // Second player
    /**
     * Set only from the current player's prepared listener; every switch delay is derived from it.
     */
    private long mpDuration;                                                                                        // Duration of files
    private long mpPosition;                                                                                        // Position of the file we're on
    private AssetFileDescriptor afd;                                                                                // File pointer

    // Status
    private boolean releasePending = false;                                                                         // Release requested while loading
    private boolean mediaLoadingC = false;                                                                          // Current media is loading
    private boolean mediaLoadingN = false;                                                                          // Next media is loading
    /**
     * Set by play() and play2() even before their state check, and cleared by stop() and
     * release(); the prepared listeners and the switcher only advance the loop while it is true.
     */
    private boolean caliyor = false;                                                                                // Loop is playing
    /**
     * False means mCurrentPlayer carries the sound. switcher flips this at every switch, and
     * stop() resets it.
     */
    private boolean ikinci = false;                                                                                 // Second player is the active one

    // Constantes
    private long tolerans1 = 600;                                                                                   // Lead time before the end to switch players (ms)
    private long tolerans2 = 300;                                                                                   // Delay before muting the old player (ms)
    private float currentVolumeMono = 1.0f;                                                                         // Set volume

    // Containers and triggers
    private Handler handler = new Handler();                                                                        // Schedules player switches

    /**
     *
     * Constructor.
     *
     * @param yanap the initiator
     * @param afd the file pointer
     * @param uid the player id
     * @param volume the volume
     *
     */
    public LoopPlayer (	Yanap yanap, AssetFileDescriptor afd, String uid, float volume ) {

        super (yanap, uid, volume);
        // LOADING is reported first; the current player's prepared listener moves the state to
        // LOADED because it is set up with first true.
        stateUpdate(Yanap.STATE.LOADING);

        this.afd = afd;
        currentVolumeMono = volume;
        // Both players open the same descriptor; once prepared, the next player, also set up with
        // first true, is muted, paused and rewound so it waits silently.
        currentSetup(true, false);
        nextSetup(true, false);
    }

    // Crossfade to the next player
    public void nAlt() {
        // Starts the idle next player from zero while muted, so the old player is still the one
        // heard during the overlap.
        if ( mNextPlayer != null ) {
            mNextPlayer.seekTo(0);
            mNextPlayer.setVolume(0.0f, 0.0f);
            mNextPlayer.start();

            // If start() left it not playing, the player is rebuilt with basla true, and while
            // caliyor holds its prepared listener starts it and re-enters nAlt.
            if ( !mNextPlayer.isPlaying() ) {
                nextSetup ( false, true );
            }
            else {
                // Posted on handler, so stop(), play() and release() also cancel this delayed
                // nAlt2. nAlt2 checks both players for null.

                if ( mCurrentPlayer!=null && mpDuration-mCurrentPlayer.getCurrentPosition() > tolerans2 ) {
                    // Example with mpDuration 10000: the switch fires at 9400 ms, the old player
                    // has about 600 ms left, which is more than tolerans2, so the handover waits
                    // 300 ms; with 300 ms or less left it happens at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nAlt2();
                        }
                    }, tolerans2);
                }
                else {
                    nAlt2();
                }
            }
        }
        else {
            nextSetup ( false, true );
        }
    }

    /**
     * Completes the handover: the new player gets the stored volume, the old one is muted and
     * paused, and the next switch is timed from the new player's position. Continuing the example,
     * a position of 300 gives 10000-300-600 = 9100 ms.
     */
    public void nAlt2() {
        if ( mNextPlayer != null && mCurrentPlayer != null ) {
            mNextPlayer.setVolume(currentVolumeMono, currentVolumeMono);
            mCurrentPlayer.setVolume(0.0f, 0.0f);

            if ( mCurrentPlayer.isPlaying() ) {
                mCurrentPlayer.pause();
            }
            handler.postDelayed(switcher, mpDuration-mNextPlayer.getCurrentPosition()-tolerans1);
        }
        else {
            // With either player missing, no handover happens; the switcher is posted a full pass
            // minus the lead time later, where a switch is attempted again.
            handler.postDelayed(switcher, mpDuration-tolerans1);
        }
    }

    /**
     * Mirror of nAlt with the roles swapped: the current player restarts muted from zero and cAlt2
     * hands the sound back to it.
     */
    public void cAlt() {
        if ( mCurrentPlayer != null ) {
            mCurrentPlayer.seekTo(0);
            mCurrentPlayer.setVolume(0.0f, 0.0f);
            mCurrentPlayer.start();

            if ( !mCurrentPlayer.isPlaying() ) {
                currentSetup(false, true);
            }
            else {
                if ( mNextPlayer!=null && mpDuration-mNextPlayer.getCurrentPosition() > tolerans2 ) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cAlt2();
                        }
                    }, tolerans2);
                }
                else {
                    cAlt2();
                }
            }
        }
        else {
            currentSetup(false, true);
        }
    }

    /**
     * Mirror of nAlt2: unmutes the current player, mutes and pauses the next one, and times the
     * following switch from the current player's position.
     */
    public void cAlt2() {
        if ( mNextPlayer != null && mCurrentPlayer != null ) {
            mCurrentPlayer.setVolume(currentVolumeMono, currentVolumeMono);
            mNextPlayer.setVolume(0.0f, 0.0f);

            if ( mNextPlayer.isPlaying() ) {
                mNextPlayer.pause();
            }
            handler.postDelayed(switcher, mpDuration-mCurrentPlayer.getCurrentPosition()-tolerans1);
        }
        else {
            handler.postDelayed(switcher, mpDuration-tolerans1);
        }
    }

    /**
     * Create and prepare the current player.
     */
    public void currentSetup (Boolean first, final Boolean basla) {
        // Any existing current player is stopped and released before a fresh one replaces it, so
        // each rebuild starts from an unprepared MediaPlayer.
        if ( mCurrentPlayer!=null ) {
            if ( mCurrentPlayer.isPlaying() ) {
                mCurrentPlayer.stop();
            }
            mCurrentPlayer.reset();
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }
        mCurrentPlayer = new MediaPlayer();
        mCurrentPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mpc) {
                // Loading is marked finished before anything else, so release() stops deferring
                // for this player even when the state is ERROR.
                mediaLoadingC = false;

                if ( state != Yanap.STATE.ERROR ) {
                    mpDuration = mpc.getDuration();

                    // A release requested during preparation is carried out here instead of
                    // playback.
                    if ( releasePending==true ) {
                        release();
                        return;
                    }

                    if ( first==true ) {
                        stateUpdate(Yanap.STATE.LOADED);
                    }

                    // basla is true only for the rebuild after a failed start in cAlt, so the
                    // player is started before cAlt runs again.
                    if ( caliyor==true ) {
                        if ( basla==true ) {
                            mpc.start();
                        }
                        cAlt();
                    }
                }
            }
        });

        // prepare() blocks until the player is ready; an IOException from setDataSource or prepare
        // marks the state as ERROR.
        try {
            mCurrentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mCurrentPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            mCurrentPlayer.setVolume(currentVolumeMono, currentVolumeMono);
            // Set just before prepare so release() defers while this player is loading.
            mediaLoadingC = true;
            mCurrentPlayer.prepare();
        }
        catch (IOException e) {
            mediaLoadingC = false;
            stateUpdate(Yanap.STATE.ERROR, "unable to load file");
        }
    }



    /**
     * Create and prepare the next player.
     */
    public void nextSetup (Boolean first, final Boolean basla) {
        // Same rebuild as currentSetup for the next player, except that its prepared listener
        // neither checks for an error state nor reads the duration.
        if ( mNextPlayer!=null ) {
            if ( mNextPlayer.isPlaying() ) {
                mNextPlayer.stop();
            }
            mNextPlayer.reset();
            mNextPlayer.release();
            mNextPlayer = null;
        }
        mNextPlayer = new MediaPlayer();
        mNextPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mpn) {
                mediaLoadingN = false;

                if ( releasePending==true ) {
                    release();
                    return;
                }

                // On the first setup the next player is parked, muted, at position zero until the
                // first switch starts it.
                if ( first == true ) {
                    mpn.setVolume(0.0f, 0.0f);
                    if ( mpn.isPlaying() ) {
                        mpn.pause();
                    }
                    mpn.seekTo(0);
                }

                if ( caliyor==true ) {
                    if ( basla==true ) {
                        mpn.start();
                    }
                    nAlt();
                }
            }
        });

        try {
            mNextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mNextPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            mNextPlayer.setVolume(currentVolumeMono, currentVolumeMono);
            mediaLoadingN = true;
            mNextPlayer.prepare();
        }
        catch (IOException e) {
            mediaLoadingN = false;
            stateUpdate(Yanap.STATE.ERROR, "unable to load file");
        }
    }


    /**
     * Start from scratch.
     */
    public void play () {
        caliyor = true;

        // Only a LOADED or STOPPED player starts; in any other state the call only sets caliyor.
        if (state==Yanap.STATE.LOADED || state==Yanap.STATE.STOPPED) {
            // Resumes whichever player ikinci marks as active; after stop() that is
            // mCurrentPlayer, because stop() clears ikinci.
            if ( ikinci==false ) {
                mCurrentPlayer.seekTo(0);
                mCurrentPlayer.start();
            }
            else {
                mNextPlayer.seekTo(0);
                mNextPlayer.start();
            }
            // Drops any pending switch so only one switcher chain runs.
            handler.removeCallbacksAndMessages(null);
            // The first switch fires tolerans1 before the end, e.g. 9400 ms into a 10000 ms file.
            handler.postDelayed(switcher, mpDuration-tolerans1);
            stateUpdate(Yanap.STATE.PLAYING);
        }
    }

    /**
     * Start from random point.
     */
    public void play2 () {
        caliyor = true;

        if (state==Yanap.STATE.LOADED || state==Yanap.STATE.STOPPED) {
            handler.removeCallbacksAndMessages(null);
            Random rand = new Random();
            // rndm falls in the first half of the file: for a 10000 ms file it is 0 to 4999.
            int rndm = rand.nextInt((int) mpDuration /2);

            if ( ikinci==false ) {
                mCurrentPlayer.seekTo(rndm);
                mCurrentPlayer.start();
                // The switch delay counts from the reached position, e.g. a seek to 3000 gives
                // about 10000-3000-600 = 6400 ms.
                handler.postDelayed(switcher, mpDuration - mCurrentPlayer.getCurrentPosition() - tolerans1);
            }
            else {
                mNextPlayer.seekTo(rndm);
                mNextPlayer.start();
                handler.postDelayed(switcher, mpDuration - mNextPlayer.getCurrentPosition() - tolerans1);
            }
            stateUpdate(Yanap.STATE.PLAYING);
        }
    }

    /**
     * Stop playing the loop.
     */
    public void stop () {
        // Clearing caliyor also keeps the prepared listeners of players rebuilt mid-switch from
        // resuming playback.
        caliyor = false;
        ikinci = false;
        handler.removeCallbacksAndMessages(null);

        if ( mCurrentPlayer.isPlaying() ) {
            mCurrentPlayer.pause();
            mCurrentPlayer.seekTo(0);
        }
        if ( mNextPlayer.isPlaying() ) {
            mNextPlayer.pause();
            mNextPlayer.seekTo(0);
        }
        // A switch may have muted mCurrentPlayer, and the next play() starts on it.
        mCurrentPlayer.setVolume(currentVolumeMono, currentVolumeMono);
        stateUpdate(Yanap.STATE.STOPPED);
    }

    /**
     * Clean ourselves.
     */
    public void release () {
        // A second release() returns at once, since the players and the descriptor are already
        // gone.
        if ( state==Yanap.STATE.RELEASED ) {
            return;
        }

        // While a player is preparing the release is only recorded. Its onPrepared calls release()
        // again, and the last one to finish carries it out.
        if ( mediaLoadingN || mediaLoadingC ) {
            releasePending = true;
            return;
        }

        releasePending = false;
        mediaLoadingN = false;
        mediaLoadingC = false;
        ikinci = false;
        caliyor = false;

        // Removing callbacks drops any queued switcher or delayed handover that would otherwise
        // reach the freed players.
        handler.removeCallbacksAndMessages(null);

        if ( mCurrentPlayer !=null ) {
            if ( mCurrentPlayer.isPlaying() ) {
                mCurrentPlayer.stop();
            }
            mCurrentPlayer.reset();
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }

        if ( mNextPlayer !=null ) {
            if ( mNextPlayer.isPlaying() ) {
                mNextPlayer.stop();
            }
            mNextPlayer.reset();
            mNextPlayer.release();
            mNextPlayer = null;
        }

        afd = null;
        stateUpdate(Yanap.STATE.RELEASED);
        yanap = null;
        uid = null;
    }

    /**
     * Set the volume of both players.
     */
    public void setVolume (float vol, float vol2) {
        // Both channels go to the players now, but only the left value is kept, and later
        // handovers unmute the incoming player with it on both sides.
        super.setVolume(vol,vol2);
        currentVolumeMono = vol;

        if ( mCurrentPlayer != null ) {
            mCurrentPlayer.setVolume(vol, vol2);
        }
        if ( mNextPlayer != null ) {
            mNextPlayer.setVolume(vol, vol2);
        }
    }

    /**
     * Runs on the looper of the thread that constructed this player, since the Handler was created
     * there. Each run flips ikinci and starts the handover to the other player.
     */
    private Runnable switcher = new Runnable() {
        @Override public synchronized void run() {

            if (caliyor==true ) {

                if (ikinci == false) {
                    ikinci = true;

                    // If both players exist and neither is playing, the idle one is rebuilt with
                    // basla false; its prepared listener then calls nAlt, which starts it.
                    if ( mNextPlayer != null && mCurrentPlayer != null &&
                        !mCurrentPlayer.isPlaying() && !mNextPlayer.isPlaying() ) {
                        nextSetup ( false, false );
                    }
                    else {
                        nAlt();
                    }
                }
                else {
                    ikinci = false;

                    if ( mNextPlayer != null && mCurrentPlayer != null &&
                        !mCurrentPlayer.isPlaying() && !mNextPlayer.isPlaying() ) {
                        currentSetup ( false, false );
                    }
                    else {
                        cAlt();
                    }
                }
            }
            else {
                // Once caliyor is false, any queued handover is dropped and the switch chain ends.
                handler.removeCallbacksAndMessages(null);
            }
        }
    };

}

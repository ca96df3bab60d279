/*
 * Keeps looping sound players by uid and runs every JavaScript command on them on the UI thread.
 * load opens the asset, stores its file and callback, and builds a LoopPlayer, which reports its
 * states back through stateUpdate; the other actions look the player up, call it and answer OK or
 * an error. A uid stays in all three maps until its player reports RELEASED, and at that point its
 * file is closed. OK answers only mean a call returned; state changes arrive separately on the
 * load callback.
 */
package evreLix;

import android.content.res.AssetFileDescriptor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * Cordova plugin that plays looping sounds from the app's www folder.
 *
 * load [uid, path, volume] keeps its callback open for the player's states; play, play2, stop,
 * setVolume [uid, left, right] and release take the uid of a loaded player.
 */

public class Yanap extends CordovaPlugin {

    /**
     * Sent to JavaScript by name in the "state" field of each load-callback result.
     */
    public enum STATE { LOADING, LOADED, PLAYING, STOPPED, ERROR, RELEASED }

    private final HashMap<String, YanapPlayer> players = new HashMap<String, YanapPlayer>();                       // Players by uid
    private final HashMap<String, CallbackContext> callbacks = new HashMap<String, CallbackContext>();            // Load callbacks by uid
    private final HashMap<String, AssetFileDescriptor> files = new HashMap<String, AssetFileDescriptor>();        // Open files by uid

    @Override
    public boolean execute (final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Every action, load included, takes the uid first, so a missing uid throws JSONException
        // before anything is queued.
        final String uid = args.getString(0);

        if ( action.equals("load") ) {
            final String path = args.getString(1);
            // Falls back to 1.0 when the value is absent or not a number; it is passed on without
            // clamping.
            final float volume = (float) args.optDouble(2, 1.0);

            // The players build Handlers and get MediaPlayer callbacks, so they live on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AssetFileDescriptor afd;
                    try {
                        // Paths are relative to www, so "loop.wav" opens assets/www/loop.wav;
                        // openFd also fails for assets stored compressed.
                        afd = cordova.getActivity().getAssets().openFd("www/" + path);
                    }
                    catch (IOException e) {
                        callbackContext.error("unable to open " + path);
                        return;
                    }
                    // The callback is stored before the player is built, so states reported during
                    // construction already find it; a repeated uid overwrites the earlier entries.
                    callbacks.put(uid, callbackContext);
                    files.put(uid, afd);
                    players.put(uid, new LoopPlayer(Yanap.this, afd, uid, volume));
                }
            });
            // Returns at once; the callback is answered later, by the open error or by the
            // player's states.
            return true;
        }
        // Unknown actions are rejected here, before any Runnable is queued.
        if ( !action.equals("play") && !action.equals("play2") && !action.equals("stop") &&
            !action.equals("setVolume") && !action.equals("release") ) {
            return false;
        }

        // Commands run on the UI thread in the order they were sent, after any earlier load.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YanapPlayer player = players.get(uid);

                if ( player == null ) {
                    callbackContext.error("no player " + uid);
                    return;
                }
                try {
                    if ( action.equals("play") ) {
                        player.play();
                    }
                    else if ( action.equals("play2") ) {
                        player.play2();
                    }
                    else if ( action.equals("stop") ) {
                        player.stop();
                    }
                    else if ( action.equals("setVolume") ) {
                        // Missing or non-numeric volumes throw here, and the catch turns that into
                        // an error answer instead of OK.
                        player.setVolume((float) args.getDouble(1), (float) args.getDouble(2));
                    }
                    else {
                        player.release();
                    }
                    // OK says only that the call returned; the resulting state, such as STOPPED,
                    // arrives on the load callback.
                    callbackContext.success();
                }
                catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * Sends a player's new state to the callback of the load call that made it. A released
     * player's uid is forgotten and its file closed.
     */
    void stateUpdate (String uid, STATE state, String message) {
        // Read before the RELEASED branch removes it, so the RELEASED state itself still reaches
        // JavaScript.
        CallbackContext callbackContext = callbacks.get(uid);

        if ( state == STATE.RELEASED ) {
            players.remove(uid);
            callbacks.remove(uid);
            try {
                files.remove(uid).close();
            }
            catch (IOException e) {
                // Closing a file that was only read loses nothing.
            }
        }
        // After a release the uid has no callback, so later states for it go nowhere.
        if ( callbackContext == null ) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uid", uid);
            json.put("state", state.name());
            if ( message != null ) {
                json.put("message", message);
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            // Keeping the callback open lets the single load call receive every later state as a
            // stream of OK results.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
        catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }
}

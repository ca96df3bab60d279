/*
 * Shared base of the players that Yanap builds: it holds the plugin, uid, last state and volume.
 * Every state change goes through stateUpdate, which records the state before the plugin passes it
 * to JavaScript, so the player's state always matches the last one reported.
 */
package evreLix;

/**
 * Base of the Yanap players: keeps the player's id, state and volume, and hands every state
 * change to the plugin, which answers the JavaScript that loaded the player.
 */

public abstract class YanapPlayer implements IYanapPlayer {

    protected Yanap yanap;                                                                                          // The initiator
    protected String uid;                                                                                           // Player id
    protected Yanap.STATE state;                                                                                    // Current state
    protected float volume;                                                                                         // Left volume

    public YanapPlayer (Yanap yanap, String uid, float volume) {
        this.yanap = yanap;
        this.uid = uid;
        this.volume = volume;
    }

    /**
     * Most states carry no message, so the JSON then has only uid and state.
     */
    protected void stateUpdate (Yanap.STATE state) {
        stateUpdate(state, null);
    }

    protected void stateUpdate (Yanap.STATE state, String message) {
        this.state = state;
        yanap.stateUpdate(uid, state, message);
    }

    /**
     * Only the left value is kept in volume; the right one is left to subclasses.
     */
    public void setVolume (float vol, float vol2) {
        volume = vol;
    }
}

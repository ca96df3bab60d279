package evreLix;

/**
 * Interface for Yanap Player.
 */

interface IYanapPlayer {
    /**
     * Start playing the sound from the beginning.
     */
    void play();

    /**
     * Start playing the sound on a random position.
     */
    void play2();

    /**
     * Stop the sound if it is playing.
     */
    void stop();

    /**
     * Set the volume for this player.
     *
     * @param vol The left volume (0.0 - 1.0).
     * @param vol2 The right volume (0.0 - 1.0).
     */
    void setVolume(float vol, float vol2);

    /**
     * Release the player.
     */
    void release();

}

package net.syvitro.player.tube.service;

/**
 * Represents the state of a MediaPlayer object.
 *
 */
public enum PlayerState {
    IDLE,
    /**
     * The service also reports this state when it has no player.
     */
    RELEASE,
    ERROR,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    COMPLETED;
}

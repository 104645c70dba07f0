package net.syvitro.player.tube.service;

/**
 * Represents the modes of repeating.
 *
 */
public enum RepeatMode {
    /**
     * No repeat.
     */
    REPEAT_NONE,
    /**
     * Repeat the playlist.
     */
    REPEAT_ALL,
    /**
     * Repeat the current song.
     */
    REPEAT_CURRENT
}

/*
 * Records the last audio focus change the playback service received.
 */
package net.syvitro.player.tube.service;

public enum AudioFocusState {
    AUDIOFOCUS_LOSS,
    AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
    AUDIOFOCUS_LOSS_TRANSIENT,
    AUDIOFOCUS_GAIN
}

/*
 * Media-key commands the playback service accepts through its start intents.
 */
package net.syvitro.player.tube.service;

public enum MediaKeyCommand {
    CMDSTOP,
    CMDTOGGLEPAUSE,
    CMDNEXT,
    CMDPREVIOUS,
    CMDPAUSE,
    CMDPLAY;
}

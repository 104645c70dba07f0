/*
 * Names the notification buttons; each constant's string is the broadcast action they send.
 */
package net.syvitro.player.tube.service;

public enum NotificationAction {
    ACTION_CLOSE("stop"),
    ACTION_PLAY_PAUSE("play_pause"),
    ACTION_NEXT("next"),
    ACTION_PREVIOUS("previous");

    public final String name;

    NotificationAction(String name) {
        this.name = name;
    }
}

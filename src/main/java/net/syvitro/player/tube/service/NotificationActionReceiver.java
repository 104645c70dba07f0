/*
 * Dispatches notification button broadcasts to the service it was created with: play-pause
 * toggles, previous and next change track and then broadcast the change, and close stops playback.
 * The action strings come from NotificationAction and match the filter the service registers.
 */
package net.syvitro.player.tube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification actions.
 *
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private MusicServiceLocal service;

    /**
     * Constructor to setup the reference to the music service instance.
     *
     * @param service
     */
    NotificationActionReceiver(MusicServiceLocal service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(NotificationAction.ACTION_PLAY_PAUSE.name)) {
            service.togglePlayPause();
        } else if (action.equals(NotificationAction.ACTION_PREVIOUS.name)) {
            service.playPrevious();
            // Announced after the step so open screens pick up the new current song.
            service.notifyTrackChanged();
        } else if (action.equals(NotificationAction.ACTION_NEXT.name)) {
            service.playNext();
            service.notifyTrackChanged();
        } else if (action.equals(NotificationAction.ACTION_CLOSE.name)) {
            service.stopPlayback();
        }
    }
}

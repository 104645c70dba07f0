package net.syvitro.player.tube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the sleep timer's alarm: playback pauses and the timer is cleared.
 */
public class SleepTimerReceiver extends BroadcastReceiver {

    private MusicServiceLocal service;

    public void setService(MusicServiceLocal service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.pause();
        // Also unregisters this receiver.
        service.cancelSleepTimer();
    }
}

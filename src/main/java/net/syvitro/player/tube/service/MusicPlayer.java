/*
 * Wraps MediaPlayer so the service always knows the playback state. Each overridden lifecycle call
 * runs the platform method first and then records the matching PlayerState, and the prepared,
 * completion and error callbacks do the same. After each change except reset and the initial IDLE,
 * notifyStateChanged pushes the new state to the service's notification, state broadcast and
 * remote-control updates. The service is also told when a track finishes so it can choose what
 * plays next.
 */
package net.syvitro.player.tube.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

public class MusicPlayer extends MediaPlayer {

    private MusicServiceLocal service;

    private PlayerState state;

    public MusicPlayer(final MusicServiceLocal service) {

        // Super class init.
        super();

        // Init service.
        this.service = service;

        // Init properties.
        super.setWakeMode(this.service, PowerManager.PARTIAL_WAKE_LOCK);
        super.setAudioStreamType(AudioManager.STREAM_MUSIC);

        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = PlayerState.PREPARED;
                notifyStateChanged();
                // Prepared playback starts at once through this class's own start override, so the
                // state moves on from PREPARED to STARTED with a second notification.
                start();
            }
        });

        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Handle completion only when not in error state.
                if (state != PlayerState.ERROR) {
                    // Returning false from the error listener below makes MediaPlayer also invoke
                    // this completion listener, so this check keeps an error from advancing the
                    // playlist. The service is asked to advance before COMPLETED is recorded.
                    service.handleCompletion();
                }

                state = PlayerState.COMPLETED;
                notifyStateChanged();
            }

        });

        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                state = PlayerState.ERROR;
                notifyStateChanged();

                return false;
            }
        });

        state = PlayerState.IDLE;
    }

    /**
     * Notify the service about the player state change.
     */
    private void notifyStateChanged() {
        // Notify the service.
        service.updateNotification(state);
        service.broadcastStateChange(state);
        service.updateRemoteControl(state);
    }

    public PlayerState getState() {
        return state;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        state = PlayerState.PAUSED;
        notifyStateChanged();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        state = PlayerState.PREPARED;
        notifyStateChanged();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
        state = PlayerState.PREPARING;
        notifyStateChanged();
    }

    @Override
    public void release() {
        super.release();
        state = PlayerState.RELEASE;
        notifyStateChanged();
    }

    @Override
    public void reset() {
        super.reset();
        // Records IDLE without notifying the service; playCurrent follows reset with
        // setDataSource, which reports INITIALIZED.
        state = PlayerState.IDLE;
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        super.setDataSource(path);
        state = PlayerState.INITIALIZED;
        notifyStateChanged();
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        state = PlayerState.STARTED;
        notifyStateChanged();
    }

    @Override
    public void stop() {
        super.stop();
        state = PlayerState.STOPPED;
        notifyStateChanged();
    }

}

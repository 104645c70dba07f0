/*
 * Tests the music service through the app: starting and binding from the main screen, the
 * foreground notification and its buttons, and song ends under each repeat mode. It also covers
 * shuffle, audio focus changes and the sleep-timer alarm. Songs start from taps on rows of the
 * song list, and time moves on only by idling the main looper, so a song ends once its remaining
 * duration has passed. The notification is inflated into real views so its buttons can be clicked.
 * The rows are, in order, Lantern Walk, Morning Tide, Quiet Engine and Salt Wind.
 */
package net.syvitro.player.tube;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.service.PlayerState;
import net.syvitro.player.tube.service.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest extends AppHarness {

    private RecyclerView songs;

    private void play(int row) {
        // The main activity is started only on the first call, and later calls reuse its song list
        // so that every tap reaches the same activity and service.
        if (songs == null)
            songs = view(startMain(), R.id.rv_song);
        tapRow(songs, row);
    }

    private View notificationView() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Inflating the notification's RemoteViews gives real views whose text can be read and
        // whose buttons can be clicked.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private void tapNotification(int id) {
        click(notificationView().findViewById(id));
    }

    private int playIcon() {
        ImageView button = notificationView().findViewById(R.id.notify_btn_play);
        // The play button's icon is identified by the drawable resource it was made from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String playing() {
        return service.getCurrentSong().getTitle();
    }

    /** Lets the current song play to its end. */
    private void finishSong() {
        // Idles past the remaining time plus 100 ms so the completion has fired; for example, a
        // 3000 ms song at position 500 gets 2600 ms.
        idleFor(service.getDuration() - service.getCurrentPosition() + 100);
    }

    @Test
    public void playsInTheBackgroundWithANotification() {
        // Starting the main activity on its own has already started the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MusicServiceLocal.class), started.getComponent());
        play(1);
        // Playing a song also binds to the service.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(1111, shadowOf(service).getLastForegroundNotificationId());
        View n = notificationView();
        assertEquals("Morning Tide", text(n, R.id.notify_song_name));
        assertEquals("Nora Vale", text(n, R.id.notify_artist));
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Tapping the body of the notification must open the main activity.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void playsTheNextSongWhenOneEnds() {
        play(1);
        finishSong();
        assertEquals("Quiet Engine", playing());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("Quiet Engine", text(notificationView(), R.id.notify_song_name));
    }

    @Test
    public void notificationButtonsControlPlayback() {
        play(1);
        tapNotification(R.id.notify_btn_play);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_min, playIcon());
        tapNotification(R.id.notify_btn_play);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(R.drawable.ic_pause_min, playIcon());

        // Old broadcasts are cleared so that the check below sees only the one sent by next.
        shadowOf(app).clearBroadcastIntents();
        tapNotification(R.id.notify_btn_next);
        assertEquals("Quiet Engine", playing());
        assertTrue(broadcast("ACTION_NEXT_PREV_FROM_SERVICE_ALM"));
        tapNotification(R.id.notify_btn_prev);
        assertEquals("Morning Tide", playing());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        service.setSleepTimer(SystemClock.elapsedRealtime() + 60000);
        // Closing from the notification must take the service out of the foreground, release the
        // player and cancel the sleep timer's alarm.
        tapNotification(R.id.notif_btn_close_notif);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void audioFocusLossPausesAndTransientLossResumes() {
        play(1);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the gain that follows resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        // A loss that allows ducking keeps the song playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        // After a permanent loss, a later gain must not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
    }

    @Test
    public void sleepTimerPausesWhenItExpires() {
        play(1);
        long end = SystemClock.elapsedRealtime() + 60000;
        service.setSleepTimer(end);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm is set for exactly the requested end time.
        assertEquals(end, alarm.getTriggerAtMs());
        alarms().fireAlarm(alarm);
        idle();
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        // Firing the alarm pauses playback and clears the stored timer to 0.
        assertEquals(0, service.getSleepTimer());
    }

    @Test
    public void nextAndPreviousWrapOnlyUnderRepeatAll() {
        play(3);
        // Under the default repeat mode, next on the last song stays there and shows a toast.
        tapNotification(R.id.notify_btn_next);
        assertEquals("Salt Wind", playing());
        assertEquals(string(R.string.msg_last_song), latestToast());

        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        play(0);
        // REPEAT_CURRENT does not wrap either, so previous on the first song stays on Lantern
        // Walk.
        tapNotification(R.id.notify_btn_prev);
        assertEquals("Lantern Walk", playing());
        assertEquals(string(R.string.msg_first_song), latestToast());

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        // Only REPEAT_ALL wraps, and it does so in both directions.
        tapNotification(R.id.notify_btn_prev);
        assertEquals("Salt Wind", playing());
        tapNotification(R.id.notify_btn_next);
        assertEquals("Lantern Walk", playing());
    }

    @Test
    public void songEndFollowsTheRepeatMode() {
        play(3);
        // With no repeat, the end of the last song leaves it as the current song but stopped.
        finishSong();
        assertEquals("Salt Wind", playing());
        assertFalse(service.isPlaying());

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        play(2);
        finishSong();
        // Under REPEAT_ALL, the end of Quiet Engine moves to Salt Wind, and the end of Salt Wind
        // wraps round to Lantern Walk.
        assertEquals("Salt Wind", playing());
        finishSong();
        assertEquals("Lantern Walk", playing());

        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        finishSong();
        assertEquals("Lantern Walk", playing());
        assertTrue(service.isPlaying());
        // REPEAT_CURRENT replays the same song from its start, so the position is back under one
        // second.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentSongUnlessRepeatCurrent() {
        service.setShuffle(true);
        play(3);
        for (int i = 0; i < 4; i++) {
            String before = playing();
            // Four rounds alternate next and previous, each followed by a song end, and every
            // change must land on a different song.
            tapNotification(i % 2 == 0 ? R.id.notify_btn_next : R.id.notify_btn_prev);
            assertNotEquals(before, playing());
            before = playing();
            finishSong();
            assertNotEquals(before, playing());
        }
        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        String before = playing();
        finishSong();
        // Once REPEAT_CURRENT is set, a song end keeps the same song even with shuffle on.
        assertEquals(before, playing());
        assertTrue(service.isPlaying());
    }

    private boolean broadcast(String action) {
        // Searches every broadcast recorded since the last clear.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (action.equals(sent.getAction()))
                return true;
        return false;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}

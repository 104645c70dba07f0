/*
 * Checks how hardware media keys and the noisy-audio broadcast reach playback. Each key goes out
 * as a media-button broadcast, and the receiver turns it into a service start. The starts are only
 * recorded, so the test feeds each one to the service's onStartCommand itself. Every test begins
 * with the second song, Morning Tide, playing, and with the receiver's static key-time and launch
 * flags reset so that results do not depend on test order.
 */
package net.syvitro.player.tube;

import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import net.syvitro.player.tube.service.MediaButtonIntentReceiver;
import net.syvitro.player.tube.service.MusicServiceLocal;
import net.syvitro.player.tube.service.NotificationAction;
import net.syvitro.player.tube.service.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaKeysTest extends AppHarness {

    /** Key times on the uptime clock, well past boot as on a device. */
    private long time = 1000000;

    @Before
    public void playSecondSong() {
        // Static fields survive between tests in one JVM; without these resets, an earlier test's
        // last key time could turn a first press into a double press.
        ReflectionHelpers.setStaticField(MediaButtonIntentReceiver.class, "mLastKeyEventTime", 0L);
        ReflectionHelpers.setStaticField(MediaButtonIntentReceiver.class, "mLaunched", false);
        RecyclerView songs = view(startMain(), R.id.rv_song);
        tapRow(songs, 1);
        // Clears the start made while the app opened, so the delivery loop sees only starts caused
        // by keys.
        shadowOf(app).clearStartedServices();
    }

    /** Android broadcasts the key's down and up to the manifest's receiver, which starts the service. */
    private void press(int keyCode, long gap) {
        // Each press moves the shared clock on by gap, which puts press timing under the test's
        // control; the up event comes 50 ms after its down.
        time += gap;
        broadcast(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0));
        broadcast(new KeyEvent(time, time + 50, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private void press(int keyCode) {
        press(keyCode, 1000);
    }

    private void broadcast(KeyEvent event) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        deliverServiceStarts();
    }

    private void deliverServiceStarts() {
        idle();
        Intent start;
        // Each queued start is checked to target the music service and is then delivered, with an
        // idle after each so that any follow-up starts are picked up too.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(MusicServiceLocal.class.getName(), start.getComponent().getClassName());
            service.onStartCommand(start, 0, 1);
            idle();
        }
    }

    private String playing() {
        return service.getCurrentSong().getTitle();
    }

    @Test
    public void headsetKeysPauseResumeAndSkip() {
        // From Morning Tide, play/pause toggles the state twice, and next moves on to Quiet
        // Engine.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Quiet Engine", playing());
    }

    @Test
    public void unpluggingHeadphonesPauses() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliverServiceStarts();
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
    }

    @Test
    public void eachMediaKeyMapsToItsCommand() {
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        // A second pause leaves the player paused instead of toggling.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        // Previous from Morning Tide goes back to Lantern Walk, and the headset hook after stop
        // starts playback again.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Lantern Walk", playing());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        // A volume key is expected to change nothing here.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        time += 1000;
        broadcast(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0));
        // The held next key sends a repeated down (repeat count 1) before its release, and only
        // one skip must result, from Lantern Walk to Morning Tide.
        broadcast(new KeyEvent(time, time + 1500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1));
        broadcast(new KeyEvent(time, time + 1600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0));
        assertEquals("Morning Tide", playing());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    @Test
    public void stopKeyAfterTheNotificationClosedThePlayerDoesNothing() {
        // Closing from the notification releases the player, and a later stop key must leave it
        // released.
        app.sendBroadcast(new Intent(NotificationAction.ACTION_CLOSE.name));
        idle();
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlayerState.RELEASE, service.getPlayerState());
    }

    @Test
    public void quickDoublePressOfTheHeadsetButtonSkips() {
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        // A hook press 200 ms after the previous one counts as a double press, which skips to the
        // next song and keeps playing.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 200);
        assertEquals("Quiet Engine", playing());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        press(KeyEvent.KEYCODE_HEADSETHOOK, 200);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        // After a double press, a press 200 ms later acts as a single press and pauses, and one
        // 400 ms later also acts as a single press, resuming with no skip.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 400);
        assertEquals("Quiet Engine", playing());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }
}

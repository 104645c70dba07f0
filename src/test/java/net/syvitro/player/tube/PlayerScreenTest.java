/*
 * Tests the player screen against the music service: what it shows for the song, the transport,
 * shuffle and repeat buttons, seeking, the favourite heart and the more menu. It also covers
 * playlist adds, ringtone and effect actions, the queue page, the background chooser, the sleep
 * timer and leaving the player. Each test plays a tab row and taps it again to open the player,
 * and then pauses the frame clock. From then on, time passes only through frame() or idleFor. Most
 * checks compare shown text and the resources that icons came from against the service's state.
 * The song rows are Lantern Walk, Morning Tide, Quiet Engine and Salt Wind.
 */
package net.syvitro.player.tube;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import net.syvitro.player.tube.activities.BgChooserActivity;
import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.adapter.BackgroundPagerAdapter;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.service.PlayerState;
import net.syvitro.player.tube.service.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends AppHarness {

    private PlayerActivity openPlayer(int row) {
        // Tab 0 is the song list.
        return openPlayer(0, R.id.rv_song, row);
    }

    /** A returning user plays a row of a tab, taps it again and gets the player the app asked for. */
    private PlayerActivity openPlayer(int tab, int listId, int row) {
        RecyclerView list = openTab(tab, listId);
        // The first tap starts the song, and the second tap on the playing row starts the player
        // activity.
        tapRow(list, row);
        tapRow(list, row);
        // The spinning artwork asks for frames without end; unpaused, each frame moves the clock on.
        ShadowChoreographer.setPaused(true);
        // The player is built from the intent the main activity started.
        PlayerActivity player = openStarted(PlayerActivity.class);
        frame();
        return player;
    }

    /** Lets a few frames pass: with frames paused, layout and posted work wait for the clock. */
    private static void frame() {
        // Four steps of 20 ms move the clock on 80 ms in all.
        for (int i = 0; i < 4; i++)
            idleFor(20);
    }

    private static void tap(View v) {
        click(v);
        frame();
    }

    private static int icon(View button) {
        // An icon is identified by the drawable resource it was made from.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private static String shown(PlayerActivity player, int id) {
        return text(player.getWindow().getDecorView(), id);
    }

    /** Drags the thumb of a seek bar to {@code percent} of its track and lets go. */
    private static void drag(SeekBar bar, int percent) {
        // A bar that was never laid out has width 0, which would put every touch at its start, so
        // it is first given a size of 1000 by 60 pixels.
        if (bar.getWidth() == 0) {
            bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, 1000, 60);
        }
        // The touch x lies that percent of the way along the track between the paddings; for
        // example, with 20 px paddings, 50 percent gives 20 + 960 × 0.5 = 500.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, halfway down the 60 px bar, set the progress there and
        // end the drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 30, 0));
        frame();
    }

    private List<String> openMoreMenu(PlayerActivity player) {
        tap(view(player, R.id.ib_more));
        // The menu opens in a pop-up window, whose ListView holds one MenuItem per entry.
        ListView list = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private void chooseFromMore(PlayerActivity player, int title) {
        openMoreMenu(player);
        // chooseMenuItem picks the entry with this title from the open menu.
        chooseMenuItem(string(title));
        frame();
    }

    @Test
    public void showsTheSongThatPlays() {
        PlayerActivity player = openPlayer(1);
        assertEquals("Morning Tide", shown(player, R.id.tv_song_title));
        assertEquals("Nora Vale", shown(player, R.id.tv_song_artist));
        // Morning Tide lasts three seconds.
        assertEquals("00:03", shown(player, R.id.tv_duration));
        // While a song plays, the play button shows the pause icon.
        assertEquals(R.drawable.ic_pause_max, icon(view(player, R.id.ib_play)));
    }

    @Test
    public void artworkIsDrawnAgainWhenThePlayerPageGetsANewView() {
        PlayerActivity player = openPlayer(1);
        // -1 means the artwork drawable was not made from a resource.
        assertEquals(-1, shadowOf(((ImageView) view(player, R.id.iv_song_avatar)).getDrawable()).getCreatedFromResId());

        FragmentManager fm = player.getSupportFragmentManager();
        // This is the tag that FragmentPagerAdapter gives the page at position 1 of that pager.
        Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.vp_playlist + ":1");
        fm.beginTransaction().detach(page).commitNow();
        // Detaching and then attaching destroys and recreates the page's view, and the new view
        // must get the artwork again.
        fm.beginTransaction().attach(page).commitNow();
        frame();
        assertEquals(-1, shadowOf(((ImageView) view(player, R.id.iv_song_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void screenFollowsTheSongThatStartsWhenOneEnds() {
        PlayerActivity player = openPlayer(1);
        // 3300 ms passes the end of the three-second song, so the next song starts and the screen
        // follows it.
        idleFor(3300);
        frame();
        assertEquals("Quiet Engine", shown(player, R.id.tv_song_title));
        assertEquals("00:06", shown(player, R.id.tv_duration));
        assertEquals(R.drawable.ic_pause_max, icon(view(player, R.id.ib_play)));
    }

    @Test
    public void playButtonPausesAndResumes() {
        PlayerActivity player = openPlayer(0);
        View play = view(player, R.id.ib_play);
        tap(play);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, icon(play));

        tap(play);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(R.drawable.ic_pause_max, icon(play));
    }

    @Test
    public void nextAndPreviousChangeTheSongAndToastAtTheEnds() {
        PlayerActivity player = openPlayer(0);
        // From the first song, previous shows a toast and stays on Lantern Walk.
        tap(view(player, R.id.ib_prev));
        assertEquals(string(R.string.msg_first_song), latestToast());
        assertEquals("Lantern Walk", shown(player, R.id.tv_song_title));

        tap(view(player, R.id.ib_next));
        assertEquals("Morning Tide", shown(player, R.id.tv_song_title));
        assertEquals("Morning Tide", service.getCurrentSong().getTitle());
        tap(view(player, R.id.ib_next));
        tap(view(player, R.id.ib_next));
        // The fourth next, from Salt Wind, shows a toast and stays on the last song.
        tap(view(player, R.id.ib_next));
        assertEquals(string(R.string.msg_last_song), latestToast());
        assertEquals("Salt Wind", shown(player, R.id.tv_song_title));
        tap(view(player, R.id.ib_prev));
        assertEquals("Quiet Engine", shown(player, R.id.tv_song_title));
    }

    @Test
    public void draggingTheProgressBarSeeksAndThePositionFollows() {
        PlayerActivity player = openPlayer(2);
        drag(view(player, R.id.sb_progress), 50);
        // Dragging to 50 percent seeks to within 200 ms of half the duration.
        assertTrue(Math.abs(service.getCurrentPosition() - service.getDuration() / 2) < 200);
        idleFor(300);
        frame();
        // Quiet Engine lasts six seconds, so halfway plus 300 ms shows 00:03 once the position
        // display updates.
        assertEquals("00:03", shown(player, R.id.tv_position));
    }

    @Test
    public void shuffleTogglesAndRepeatCycles() {
        PlayerActivity player = openPlayer(0);
        View shuffle = view(player, R.id.ib_shuffle);
        assertEquals(R.drawable.ic_no_shuffter, icon(shuffle));
        // Shuffle toggles on and off, and its icon changes with it.
        tap(shuffle);
        assertTrue(service.isShuffle());
        assertEquals(R.drawable.ic_shuffter_sel, icon(shuffle));
        tap(shuffle);
        assertFalse(service.isShuffle());
        assertEquals(R.drawable.ic_no_shuffter, icon(shuffle));

        View repeat = view(player, R.id.ib_repeat);
        assertEquals(R.drawable.ic_no_repeat, icon(repeat));
        // Repeat cycles through NONE, ALL, CURRENT and back to NONE, with one icon per mode.
        tap(repeat);
        assertEquals(RepeatMode.REPEAT_ALL, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_all, icon(repeat));
        tap(repeat);
        assertEquals(RepeatMode.REPEAT_CURRENT, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one, icon(repeat));
        tap(repeat);
        assertEquals(RepeatMode.REPEAT_NONE, service.getRepeatMode());
        assertEquals(R.drawable.ic_no_repeat, icon(repeat));
    }

    @Test
    public void heartAddsAndRemovesTheFavouriteTheMenuAddsAndTheHeartFollowsTheSong() {
        PlayerActivity player = openPlayer(1);
        View heart = view(player, R.id.ib_favorite);
        assertEquals(R.drawable.ic_favorite_2, icon(heart));
        // The heart adds the playing song to Favorites and turns active, and a second tap removes
        // the song.
        tap(heart);
        assertEquals("Morning Tide", trackTitles("Favorites").get(0));
        assertEquals(string(R.string.msg_added_song_to_favorite), latestToast());
        assertEquals(R.drawable.ic_favorite_2_active, icon(heart));

        tap(heart);
        assertEquals(0, trackTitles("Favorites").size());
        assertEquals(string(R.string.msg_removed_song_to_favorite), latestToast());
        assertEquals(R.drawable.ic_favorite_2, icon(heart));

        // The more menu adds the song as well, and the heart reflects the change.
        chooseFromMore(player, R.string.label_add_to_favorites);
        assertEquals("Morning Tide", trackTitles("Favorites").get(0));
        assertEquals(R.drawable.ic_favorite_2_active, icon(heart));
        // The heart follows the current song: Quiet Engine is not a favourite, while Morning Tide
        // is.
        tap(view(player, R.id.ib_next));
        assertEquals(R.drawable.ic_favorite_2, icon(heart));
        tap(view(player, R.id.ib_prev));
        assertEquals(R.drawable.ic_favorite_2_active, icon(heart));
    }

    @Test
    public void menuLeavesOutAddToFavouritesWhenPlayingFromFavorites() {
        saveFavorites("Salt Wind/Nora Vale");
        // Plays the only favourite from the Favorites tab, which is tab 1.
        PlayerActivity player = openPlayer(1, R.id.rv_favorite, 0);
        assertEquals(R.drawable.ic_favorite_2_active, icon(view(player, R.id.ib_favorite)));
        // When the source is Favorites, the more menu has only these three entries and no
        // add-to-favourites entry.
        assertEquals(Arrays.asList(string(R.string.label_add_to_playlist), string(R.string.label_set_as_ringtone),
                string(R.string.label_equalizer)), openMoreMenu(player));
    }

    @Test
    public void addsTheSongToAChosenPlaylist() {
        PlayerActivity player = openPlayer(3);
        // With no playlists, the button only shows a toast.
        tap(view(player, R.id.ib_add_to_playlist));
        assertEquals(string(R.string.msg_no_playlist), latestToast());

        PlaylistDao.getInstance(app).createPlaylist("Road");
        tap(view(player, R.id.ib_add_to_playlist));
        // Once a playlist exists, the button opens a menu of playlists, and choosing Road adds the
        // song.
        chooseMenuItem("Road");
        assertEquals("Salt Wind", trackTitles("Road").get(0));
        assertEquals(string(R.string.msg_added_song_to_playlist), latestToast());
    }

    @Test
    public void setsTheSongAsRingtone() {
        PlayerActivity player = openPlayer(1);
        String path = service.getCurrentSong().getPath();
        chooseFromMore(player, R.string.label_set_as_ringtone);

        // The toast names the song in brackets before the success message.
        assertEquals("[Morning Tide] " + string(R.string.msg_set_as_ringtone_ok), latestToast());
        // Looks up the media store row for the song's file path.
        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path),
                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_RINGTONE},
                MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // That row's ringtone flag is set to 1.
        assertEquals(1, row.getInt(1));
        String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        // The system ringtone setting points at that media row's id.
        assertTrue(ringtone, ringtone.endsWith("/audio/media/" + row.getLong(0)));
        row.close();
    }

    @Test
    public void audioEffectsOpenTheEffectPanelOrToastWhenNoneExists() {
        PlayerActivity player = openPlayer(0);
        chooseFromMore(player, R.string.label_equalizer);
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        // The effect panel is started for a result and carries the service's audio session id.
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.intent.getAction());
        assertEquals(service.getAudioSessionId(), started.intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));

        // With activity checking on, no activity resolves the effect intent, so starting it fails
        // and the player shows a toast instead.
        shadowOf(app).checkActivities(true);
        chooseFromMore(player, R.string.label_equalizer);
        assertEquals(string(R.string.msg_no_support_sound_effect), latestToast());
    }

    @Test
    public void tappingASongOnTheQueuePagePlaysItAndMarksItsRow() {
        PlayerActivity player = openPlayer(0);
        ((ViewPager) view(player, R.id.vp_playlist)).setCurrentItem(0);
        frame();
        ListView queue = view(player, R.id.lv_playlist);
        assertEquals(4, queue.getAdapter().getCount());
        // Clicking position 3 this way needs no row view.
        queue.performItemClick(null, 3, 3);
        frame();
        assertEquals("Salt Wind", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("Salt Wind", shown(player, R.id.tv_song_title));
        for (int i = 0; i < 4; i++)
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, queue.getAdapter().getView(i, null, queue)
                    .findViewById(R.id.iv_item_song_playing).getVisibility());
    }

    @Test
    public void chosenBackgroundIsShownAndKeptAndBackChangesNothing() {
        PlayerActivity player = openPlayer(0);
        tap(view(player, R.id.ib_bg));
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        // Starting for a result only records the request, so the chooser is built from the
        // requested intent.
        BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, request.intent).setup().get();
        // On the first background the previous arrow is hidden, and moving on shows it.
        assertEquals(View.GONE, view(chooser, R.id.iv_pre_bg).getVisibility());
        tap(view(chooser, R.id.iv_next_bg));
        assertEquals(View.VISIBLE, view(chooser, R.id.iv_pre_bg).getVisibility());
        tap(view(chooser, R.id.btn_set_bg));
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back to the player by hand.
        shadowOf(player).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        frame();
        // Setting from the second page applies the background at index 1.
        int chosen = BackgroundPagerAdapter.backgrounds[1];
        assertEquals(chosen, shadowOf(view(player, R.id.rl_app_bg).getBackground()).getCreatedFromResId());

        tap(view(player, R.id.ib_bg));
        request = shadowOf(player).getNextStartedActivityForResult();
        chooser = Robolectric.buildActivity(BgChooserActivity.class, request.intent).setup().get();
        ((ViewPager) view(chooser, R.id.vp_bg_chooser)).setCurrentItem(8);
        frame();
        assertEquals(View.GONE, view(chooser, R.id.iv_next_bg).getVisibility());
        // Going back from the chooser must leave the background as it was.
        chooser.onBackPressed();
        shadowOf(player).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        frame();
        // A new player instance shows the same background, so the choice is stored and not only
        // held by the first instance.
        PlayerActivity later = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        frame();
        assertEquals(chosen, shadowOf(view(player, R.id.rl_app_bg).getBackground()).getCreatedFromResId());
        assertEquals(chosen, shadowOf(view(later, R.id.rl_app_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void sleepTimerSetsAnAlarmAndSwitchingItOffCancels() {
        PlayerActivity player = openPlayer(0);
        tap(view(player, R.id.ib_timer));
        View dialog = latestDialog().getWindow().getDecorView();
        long now = SystemClock.elapsedRealtime();
        // Dragging the timer bar to 25 percent sets a 30-minute timer.
        drag((SeekBar) dialog.findViewById(R.id.sb_timer), 25);

        assertEquals(now + 30 * 60000, service.getSleepTimer());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm wakes the device on the elapsed-realtime clock and carries the timer action.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 30 * 60000, alarm.getTriggerAtMs());
        assertEquals("ACTION_SET_TIMER_ALM", shadowOf(alarm.operation).getSavedIntent().getAction());

        latestDialog().onBackPressed();
        frame();
        tap(view(player, R.id.ib_timer));
        dialog = latestDialog().getWindow().getDecorView();
        // On reopening, the dialog shows progress 29 for the 30-minute timer.
        assertEquals(29, ((SeekBar) dialog.findViewById(R.id.sb_timer)).getProgress());
        // Switching the duration off clears both the timer and its alarm.
        tap(dialog.findViewById(R.id.sw_duration));
        assertEquals(0, service.getSleepTimer());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void homeAndBackLeaveThePlayerToAFavoritesTabThatFollowsTheHeart() {
        PlayerActivity player = openPlayer(1);
        tap(view(player, R.id.ib_favorite));
        // Home finishes the player while playback goes on, and the Favorites tab then shows the
        // song just added.
        tap(view(player, R.id.ib_home));
        assertTrue(player.isFinishing());
        backToMain();
        frame();
        RecyclerView favorites = view(main, R.id.rv_favorite);
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        // Morning Tide is already playing, so one tap on its row opens the player.
        tapRow(view(main, R.id.rv_song), 1);
        player = openStarted(PlayerActivity.class);
        frame();
        tap(view(player, R.id.ib_favorite));
        // Back also finishes the player, and the same Favorites list view empties because the
        // heart removed the song.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        backToMain();
        frame();
        assertEquals(0, favorites.getAdapter().getItemCount());
    }
}

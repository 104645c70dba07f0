/*
 * Robolectric tests of the songs tab on the app's main screen, run against a music folder whose
 * four MP3 files are Lantern Walk, Morning Tide, Quiet Engine and Salt Wind, going by the titles
 * and file names the assertions expect. Each test starts the main screen and drives the tab
 * through its list rows, search bar, pull-to-refresh and per-song menu. It then checks rows,
 * toasts, started activities, the playback service, files on disk and stored playlists. addSong
 * copies an existing MP3 under a new name and inserts its row into the media provider, so a test
 * can make new music appear. Rows are sorted by title, so row positions such as 3 for Salt Wind
 * follow alphabetical order.
 */
package net.syvitro.player.tube;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.activities.SettingsActivity;
import net.syvitro.player.tube.activities.SongToPlaylistActivity;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.PlayerState;
import net.syvitro.player.tube.tasks.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongsTabTest extends AppHarness {

    @Test
    @SuppressWarnings("unchecked")
    public void listsTheDeviceMusicByFileNameInTitleOrder() throws Exception {
        // Amber Hill is a byte copy of Salt Wind.mp3, so its row can read Amber Hill only when
        // titles follow the file name rather than anything copied inside the file. Door Bell goes
        // in with IS_MUSIC 0 and must be left out, so six files give five titles.
        addSong("Amber Hill", "Salt Wind.mp3", 1);
        addSong("Door Bell", "Salt Wind.mp3", 0);
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        assertEquals(Arrays.asList("Amber Hill", "Lantern Walk", "Morning Tide", "Quiet Engine", "Salt Wind"),
                titles(list));
        assertEquals("Nora Vale", text(row(list, 0), R.id.tv_item_song_artist));
        assertEquals(View.GONE, view(main, R.id.tv_song_no_song).getVisibility());

        // Covers arrive after the list is drawn. After a second of looper time, the third song
        // (Morning Tide) in the shared list at AppState index 0 holds its bitmap, and assertSame
        // demands that row 2 shows that same object rather than a fresh decode.
        idleFor(1000);
        Bitmap cover = ((List<Song>) AppState.getInstance().get(0)).get(2).getBitmap();
        assertNotNull(cover);
        assertSame(cover, ((BitmapDrawable) ((ImageView) row(list, 2).findViewById(R.id.iv_item_song_avatar)).getDrawable()).getBitmap());
    }

    @Test
    public void playsATappedSongAndReTapOpensThePlayer() {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        // Row 3 is Salt Wind. A first tap starts it with the whole four-song list as the playlist,
        // marks the row as playing and opens no other screen.
        tapRow(list, 3);
        assertEquals("Salt Wind", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(4, service.getPlaylist().size());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.iv_item_song_playing).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Tapping the song that is already current opens the player and leaves the current song
        // unchanged.
        tapRow(list, 3);
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Salt Wind", service.getCurrentSong().getTitle());
    }

    @Test
    public void searchFiltersByTitleAndClosesBackToTheWholeList() {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        click(view(main, R.id.ib_song_search));
        assertEquals(View.VISIBLE, view(main, R.id.rl_song_search).getVisibility());
        TextView input = view(main, R.id.actv_song_search_track);
        // Matching ignores case, so WIND finds Salt Wind, and a tap then queues only the one
        // filtered song, not all four.
        input.setText("WIND");
        idle();
        assertEquals(Collections.singletonList("Salt Wind"), titles(list));
        tapRow(list, 0);
        assertEquals(1, service.getPlaylist().size());

        input.setText("zzz");
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(main, R.id.tv_song_no_song).getVisibility());

        // Clearing the text restores every row but leaves the search bar open. Only the back
        // button closes it, and closing it also drops a typed filter such as tide.
        click(view(main, R.id.ib_song_clear_search_text));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(main, R.id.rl_song_search).getVisibility());
        input.setText("tide");
        idle();
        click(view(main, R.id.ib_song_search_back));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view(main, R.id.rl_song_search).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.ib_song_search).getVisibility());
    }

    @Test
    public void pullToRefreshFindsNewMusic() throws Exception {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        // The new file is added after the list was built, so it shows only once a pull reloads the
        // music. Since A sorts first, it becomes row 0, and the refresh spinner must be stopped
        // afterwards.
        addSong("Amber Hill", "Salt Wind.mp3", 1);
        pull(view(main, R.id.srl_song));
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Amber Hill", text(row(list, 0), R.id.tv_item_song_title));
        assertFalse(((SwipeRefreshLayout) view(main, R.id.srl_song)).isRefreshing());
    }

    @Test
    public void addToPlaylistOpensThePickerForThatSong() {
        startMain();
        songMenu(view(main, R.id.rv_song), 1, R.id.pw_song_add_playlist);
        SongToPlaylistActivity picker = openStarted(SongToPlaylistActivity.class);
        // Row 1 is Morning Tide, and the picker receives the whole Song under the SELECTED_SONG
        // extra, with an absolute file path.
        Song song = (Song) picker.getIntent().getSerializableExtra("SELECTED_SONG");
        assertEquals(new File(music, "Morning Tide.mp3").getAbsolutePath(), song.getPath());
        assertEquals("Morning Tide", text(picker.getWindow().getDecorView(), R.id.tv_song_to_pl_selected));
    }

    @Test
    public void addToFavouritesShowsTheSongOnTheFavoritesTab() {
        startMain();
        songMenu(view(main, R.id.rv_song), 2, R.id.pw_song_add_favorite);
        assertEquals(string(R.string.msg_added_song_to_favorite), latestToast());
        // Tab 1 is the favourites tab, whose list must now hold the song from row 2, Quiet Engine.
        click(((TabLayout) view(main, R.id.sliding_tabs)).getTabAt(1).view);
        RecyclerView favorites = view(main, R.id.rv_favorite);
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertEquals("Quiet Engine", text(row(favorites, 0), R.id.tv_item_pl_detail_title));
    }

    @Test
    public void renameRenamesTheFileTheRowAndPlaylistTracks() {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        // Favouriting Lantern Walk first gives the rename a stored track to update. The new name
        // Night Bus then re-sorts the row between Morning Tide and Quiet Engine.
        songMenu(list, 0, R.id.pw_song_add_favorite);
        rename(list, 0, "Night Bus");
        assertEquals(string(R.string.msg_rename_song_ok), latestToast());
        assertTrue(new File(music, "Night Bus.mp3").exists());
        assertFalse(new File(music, "Lantern Walk.mp3").exists());
        assertEquals(Arrays.asList("Morning Tide", "Night Bus", "Quiet Engine", "Salt Wind"), titles(list));
        List<Song> favorites = PlaylistDao.getInstance(app).getTracks("Favorites");
        assertEquals("Night Bus", favorites.get(0).getTitle());
        assertEquals(new File(music, "Night Bus.mp3").getPath(), favorites.get(0).getPath());
    }

    @Test
    public void deleteRemovesTheFileTheRowAndPlaylistTracks() {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        songMenu(list, 3, R.id.pw_song_add_favorite);
        // Salt Wind is put in Favorites and copied into a second playlist, Road, so the delete
        // must remove its track from both playlists, not just one.
        PlaylistDao.getInstance(app).createPlaylist("Road");
        PlaylistDao.getInstance(app).addTracks(PlaylistDao.getInstance(app).getTracks("Favorites"), "Road");
        songMenu(list, 3, R.id.pw_song_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.msg_delete_song_ok), latestToast());
        assertFalse(new File(music, "Salt Wind.mp3").exists());
        assertEquals(Arrays.asList("Lantern Walk", "Morning Tide", "Quiet Engine"), titles(list));
        assertEquals(0, PlaylistDao.getInstance(app).getTracks("Favorites").size());
        assertEquals(0, PlaylistDao.getInstance(app).getTracks("Road").size());
    }

    @Test
    public void theGearOnEveryTabOpensSettings() {
        startMain();
        int[] gears = {R.id.ib_song_settings, R.id.ib_favorite_settings, R.id.ib_album_settings,
                R.id.ib_artist_settings, R.id.ib_playlist_settings};
        for (int i = 0; i < gears.length; i++) {
            // Tabs run songs, favourites, albums, artists, playlists, matching the order of gears.
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass checks
            // a fresh start.
            click(((TabLayout) view(main, R.id.sliding_tabs)).getTabAt(i).view);
            click(view(main, gears[i]));
            assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void renameRefusesEmptyInvalidAndTakenNames() {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        // Each case pairs a name with the toast it must raise. Empty text, a colon or angle
        // bracket, the name of another file, and the row's own current name are all refused.
        String[][] cases = {{"", string(R.string.msg_song_name_empty)},
                {"Live: Part 1", string(R.string.msg_song_name_invalid)},
                {"a<b", string(R.string.msg_song_name_invalid)},
                {"Salt Wind", string(R.string.msg_song_name_exist)},
                {"Lantern Walk", string(R.string.msg_song_name_exist)}};
        for (String[] c : cases) {
            rename(list, 0, c[0]);
            // The tried name is the failure message, so a broken case is named in the report, and
            // afterwards the folder must be untouched.
            assertEquals(c[0], c[1], latestToast());
        }
        assertEquals(Arrays.asList("Lantern Walk.mp3", "Morning Tide.mp3", "Quiet Engine.mp3", "Salt Wind.mp3"),
                fileNames());
    }

    @Test
    public void renameAndDeleteAreRefusedForThePlayingSong() {
        startMain();
        RecyclerView list = view(main, R.id.rv_song);
        // Row 1, Morning Tide, is now playing, so both menu actions must stop at a toast: no
        // confirm dialog opens and all four files stay.
        tapRow(list, 1);
        songMenu(list, 1, R.id.pw_song_rename);
        assertEquals(string(R.string.msg_song_playing_song_rename), latestToast());
        songMenu(list, 1, R.id.pw_song_delete);
        assertEquals(string(R.string.msg_song_playing_song_delete), latestToast());
        assertNull(latestDialog());
        assertEquals(4, fileNames().size());
    }

    @Test
    public void refusedStorageShowsTheEmptyStateUntilGrantedOnRefresh() {
        // With storage refused at start, the tab shows its empty-state text, image and ad area,
        // and a search has nothing to filter.
        startMain(false);
        RecyclerView list = view(main, R.id.rv_song);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(main, R.id.tv_song_no_song).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.iv_song_no_song).getVisibility());
        assertEquals(View.VISIBLE, view(main, R.id.ll_ads_container_empty_song).getVisibility());

        click(view(main, R.id.ib_song_search));
        ((TextView) view(main, R.id.actv_song_search_track)).setText("wind");
        idle();
        assertEquals(0, list.getAdapter().getItemCount());

        click(view(main, R.id.ib_song_search_back));
        // The grant is answered only after the pull, so the refresh itself must lead to the new
        // storage request that then loads all four songs and hides the empty text.
        pull(view(main, R.id.srl_song));
        answerStorage(true);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, view(main, R.id.tv_song_no_song).getVisibility());
    }

    private void addSong(String name, String from, int isMusic) throws Exception {
        // Files.copy without options throws if the target already exists, so each name can be
        // added once per folder. Only DATA and IS_MUSIC are given, leaving title and the other
        // columns for the provider to fill.
        File file = new File(music, name + ".mp3");
        Files.copy(new File(music, from).toPath(), file.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void rename(RecyclerView list, int position, String name) {
        songMenu(list, position, R.id.pw_song_rename);
        typeAndAnswer(name);
    }

    private static List<String> titles(RecyclerView list) {
        return texts(list, R.id.tv_item_song_title);
    }

    private List<String> fileNames() {
        // File.list gives no set order, so the names are sorted before being compared.
        List<String> names = new ArrayList<>(Arrays.asList(music.list()));
        Collections.sort(names);
        return names;
    }
}

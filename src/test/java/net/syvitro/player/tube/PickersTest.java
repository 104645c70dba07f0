/*
 * Covers the two pickers: one adds the chosen song to every ticked playlist, and the other adds
 * ticked songs to a playlist or to favourites. Playlists are created through the shared
 * PlaylistDao, and each picker is reached through the main screen's menus or add buttons and built
 * from the intent that was started. Outcomes are read back from the store, from the toasts and
 * from the main screen after returning.
 */
package net.syvitro.player.tube;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import net.syvitro.player.tube.activities.PlaylistAddSongActivity;
import net.syvitro.player.tube.activities.SongToPlaylistActivity;
import net.syvitro.player.tube.database.PlaylistDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PickersTest extends AppHarness {

    private PlaylistDao dao;

    @Before
    public void setUpDao() {
        // The same dao instance seeds playlists and checks their tracks.
        dao = PlaylistDao.getInstance(app);
    }

    private SongToPlaylistActivity pickPlaylistsFor(int song) {
        // Opens the row's pop-up menu and picks add-to-playlist, which starts the picker for that
        // song.
        songMenu(view(startMain(), R.id.rv_song), song, R.id.pw_song_add_playlist);
        return openStarted(SongToPlaylistActivity.class);
    }

    private static void tap(ListView list, int position) {
        // performItemClick needs a row view, so the adapter builds one for that position; idling
        // then runs what the click posts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static String name(ListView list, int position, int id) {
        // Reads a label from a freshly built row view, not from one on screen.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private void newPlaylist(Activity picker, String name) {
        // The add button opens a name dialog, which typeAndAnswer fills in and confirms.
        click(view(picker, R.id.btn_song_to_pl_add_playlist));
        typeAndAnswer(name);
    }

    @Test
    public void addsASongToEveryTickedPlaylist() {
        dao.createPlaylist("Gym");
        dao.createPlaylist("Road");
        dao.createPlaylist("Sleep");
        dao.createPlaylist("Favorites");
        // Row 3 of the song list is Salt Wind.
        SongToPlaylistActivity picker = pickPlaylistsFor(3);
        assertEquals("Salt Wind", text(picker.getWindow().getDecorView(), R.id.tv_song_to_pl_selected));
        ListView list = view(picker, R.id.lv_song_to_pl_data);
        // Four playlists exist but only three are listed, because Favorites is left out of this
        // picker; Road sits at row 1.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Road", name(list, 1, R.id.tv_item_song_to_pl_name));

        tap(list, 0);
        tap(list, 2);
        // Ticking a row shows its chosen mark.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.iv_item_song_to_pl_chosen).getVisibility());
        click(view(picker, R.id.ib_song_to_pl_save));

        assertEquals(string(R.string.msg_add_song_to_playlist_ok), latestToast());
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList("Salt Wind"), trackTitles("Gym"));
        // Only ticked playlists get the song, so Road, left unticked, stays empty.
        assertEquals(0, dao.countTracks("Road"));
        assertEquals(Arrays.asList("Salt Wind"), trackTitles("Sleep"));

        backToMain();
        RecyclerView playlists = view(main, R.id.rv_playlist);
        // After returning, the first row of the playlists tab shows the new count.
        assertEquals("1 song", text(row(playlists, 0), R.id.tv_playlist_info));
    }

    @Test
    public void songToPlaylistCreatesPlaylistsAndNeedsATick() {
        SongToPlaylistActivity picker = pickPlaylistsFor(0);
        // With no playlists, the save button is hidden and a no-playlist message shows.
        assertEquals(View.GONE, view(picker, R.id.ib_song_to_pl_save).getVisibility());
        assertEquals(View.VISIBLE, view(picker, R.id.tv_song_to_pl_no_pl).getVisibility());

        newPlaylist(picker, "");
        // An empty name is refused with one toast, and a repeated name with another.
        assertEquals(string(R.string.msg_playlist_name_empty), latestToast());
        newPlaylist(picker, "Road");
        newPlaylist(picker, "Road");
        assertEquals(string(R.string.msg_playlist_name_exist), latestToast());
        // "Favorites" is accepted as a new name here and listed in lower case, so the list grows
        // to two.
        newPlaylist(picker, "Favorites");
        ListView list = view(picker, R.id.lv_song_to_pl_data);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("favorites", name(list, 1, R.id.tv_item_song_to_pl_name));
        assertEquals(View.VISIBLE, view(picker, R.id.ib_song_to_pl_save).getVisibility());

        click(view(picker, R.id.ib_song_to_pl_save));
        // Saving with no playlist ticked shows a toast, keeps the picker open and adds nothing.
        assertEquals(string(R.string.msg_add_at_least_one_playlist), latestToast());
        assertFalse(picker.isFinishing());
        assertEquals(0, dao.countTracks("Road"));
    }

    @Test
    public void picksSongsIntoAPlaylist() {
        dao.createPlaylist("Road");
        startMain();
        // Opens Road's detail page, whose add button starts the song picker titled with that
        // playlist.
        tapRow((RecyclerView) view(main, R.id.rv_playlist), 0);
        click(view(main, R.id.ib_pl_detail_add));
        PlaylistAddSongActivity picker = openStarted(PlaylistAddSongActivity.class);
        assertEquals("Road", text(picker.getWindow().getDecorView(), R.id.tv_add_song_selected));

        click(view(picker, R.id.ib_add_song_save));
        // Saving with no song ticked is refused, and the picker stays open.
        assertEquals(string(R.string.msg_add_at_least_one_song), latestToast());
        assertFalse(picker.isFinishing());

        ListView songs = view(picker, R.id.lv_add_song);
        tap(songs, 0);
        tap(songs, 2);
        click(view(picker, R.id.ib_add_song_save));
        assertEquals(string(R.string.msg_add_song_to_playlist_ok), latestToast());
        assertTrue(picker.isFinishing());
        // Ticked rows 0 and 2 are stored in list order.
        assertEquals(Arrays.asList("Lantern Walk", "Quiet Engine"), trackTitles("Road"));

        backToMain();
        RecyclerView detail = view(main, R.id.rv_pl_detail);
        assertEquals("Quiet Engine", text(row(detail, 1), R.id.tv_item_pl_detail_title));
    }

    @Test
    public void picksSongsIntoFavorites() {
        startMain();
        click(view(main, R.id.ib_favorite_add));
        PlaylistAddSongActivity picker = openStarted(PlaylistAddSongActivity.class);
        tap((ListView) view(picker, R.id.lv_add_song), 1);
        click(view(picker, R.id.ib_add_song_save));

        // Adding to favourites gives its own toast, and after returning the song shows on the
        // Favorites tab.
        assertEquals(string(R.string.msg_added_song_to_favorite), latestToast());
        assertEquals(Arrays.asList("Morning Tide"), trackTitles("Favorites"));

        backToMain();
        RecyclerView favorites = view(main, R.id.rv_favorite);
        assertEquals("Morning Tide", text(row(favorites, 0), R.id.tv_item_pl_detail_title));
    }
}

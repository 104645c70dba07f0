/*
 * Exercises the albums tab of the main screen through AppHarness: each test starts the main screen
 * with storage already granted, swipes to tab 2, and drives the grid, the album detail list and
 * their menus with taps. Checks are made on the playback service, the on-screen rows, toasts, the
 * copied music folder and the playlist database. Playing a song from an album's list makes that
 * album and its songs refuse deletion and renaming. Only songs from other lists can be removed.
 */
package net.syvitro.player.tube;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTabTest extends AppHarness {

    /**
     * Opens the album at this grid position and returns the album detail list that replaces the
     * grid.
     */
    private RecyclerView openAlbum(int position) {
        tapRow(openTab(2, R.id.rv_album), position);
        return view(main, R.id.rv_album_detail);
    }

    @Test
    public void listsAlbumsWithTheirArtists() {
        RecyclerView grid = openTab(2, R.id.rv_album);
        assertEquals(Arrays.asList("Coastline", "Night Roads"), texts(grid, R.id.tv_item_album_name));
        assertEquals(Arrays.asList("Nora Vale", "The Copper Owls"), texts(grid, R.id.tv_item_album_info));
    }

    @Test
    public void opensAnAlbumPlaysFromItAndGoesBack() {
        // Position 1 is "Night Roads", whose two songs come in the order the assertion below
        // lists.
        RecyclerView list = openAlbum(1);
        assertEquals("Night Roads", text(main.getWindow().getDecorView(), R.id.tv_album_detail_title));
        assertEquals(Arrays.asList("Lantern Walk", "Quiet Engine"), texts(list, R.id.tv_item_song_title));

        tapRow(list, 1);
        // The first tap on a row plays it, with the album as the queue: its name is the source and
        // both its songs are the playlist.
        assertEquals("Quiet Engine", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("Night Roads", service.getSourceName());
        assertEquals(2, service.getPlaylist().size());

        // A second tap on the song that is already playing opens the player screen instead of
        // restarting playback.
        tapRow(list, 1);
        assertEquals(new ComponentName(app, PlayerActivity.class), shadowOf(main).getNextStartedActivity().getComponent());

        // The back button drops the detail list and brings the grid back with both albums.
        click(view(main, R.id.ib_album_detail_back));
        assertNull(view(main, R.id.rv_album_detail));
        assertEquals(2, ((RecyclerView) view(main, R.id.rv_album)).getAdapter().getItemCount());
    }

    @Test
    public void deletesAnAlbumButNotOneThatPlaysFromItsList() {
        // Lantern Walk now plays from "Night Roads", so deleting that album must be refused and
        // its file kept.
        tapRow(openAlbum(1), 0);
        click(view(main, R.id.ib_album_detail_more));
        chooseMenuItem(string(R.string.label_delete_album));
        assertEquals(string(R.string.msg_song_playing_song_delete_album), latestToast());
        assertTrue(new File(music, "Lantern Walk.mp3").exists());

        click(view(main, R.id.ib_album_detail_back));
        // The favourite is written straight to the database. The deletion below must also clear it
        // from Favorites.
        saveFavorites("Salt Wind/Nora Vale");
        // The grid is shown again after back, so row 0 ("Coastline") is tapped without reopening
        // the tab.
        tapRow(view(main, R.id.rv_album), 0);
        click(view(main, R.id.ib_album_detail_more));
        chooseMenuItem(string(R.string.label_delete_album));
        // The deletion only happens after the confirmation dialog is answered. Both of the album's
        // files go, and its entry leaves the grid.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.msg_delete_album_ok), latestToast());
        assertFalse(new File(music, "Salt Wind.mp3").exists());
        assertFalse(new File(music, "Morning Tide.mp3").exists());
        assertEquals(0, PlaylistDao.getInstance(app).getTracks("Favorites").size());
        assertEquals(Arrays.asList("Night Roads"), texts(view(main, R.id.rv_album), R.id.tv_item_album_name));
    }

    @Test
    public void songMenuInAnAlbumRefusesTheSongPlayingFromIt() {
        RecyclerView list = openAlbum(1);
        // Row 0 now plays, so both its delete and rename options answer with a refusal toast and
        // leave the file alone.
        tapRow(list, 0);
        songMenu(list, 0, R.id.pw_song_delete);
        assertEquals(string(R.string.msg_song_playing_song_delete), latestToast());
        songMenu(list, 0, R.id.pw_song_rename);
        assertEquals(string(R.string.msg_song_playing_song_rename), latestToast());
        assertTrue(new File(music, "Lantern Walk.mp3").exists());

        // Row 1 is not playing, so once the dialog is confirmed it is deleted from disk and from
        // the shown list.
        songMenu(list, 1, R.id.pw_song_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(music, "Quiet Engine.mp3").exists());
        assertEquals(Arrays.asList("Lantern Walk"), texts(list, R.id.tv_item_song_title));
    }
}

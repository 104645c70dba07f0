/*
 * Drives the playlists tab of the main screen through its UI: listing, creating, renaming and
 * deleting playlists, opening one, playing from it, shuffling, saving a copy and removing songs.
 * Each test checks toasts, list rows, the player service and the stored data. startWith opens the
 * tab and seeds playlists with songs from the library, then pulls to refresh so the list shows
 * them. Playlists written straight to the store need another save call before the list reflects
 * them. playlistMenu taps a row's more button and then a popup option, and dialogs are answered
 * through the harness.
 */
package net.syvitro.player.tube;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.PlayerState;
import net.syvitro.player.tube.tasks.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTabTest extends AppHarness {

    private PlaylistDao dao;

    /**
     * The tab is shown before save is called, because save looks up and pulls that tab's refresh
     * view. The store is fetched with the harness's app context.
     */
    private RecyclerView startWith(Object... nameThenSongs) {
        startMain();
        showTab(4);
        dao = PlaylistDao.getInstance(app);
        return save(nameThenSongs);
    }

    /** Saves playlists of library songs (given by their place in the library), then pulls the list to refresh. */
    private RecyclerView save(Object... nameThenSongs) {
        // The library is read from the shared app state at index 0. An Integer argument is a place
        // in this list, so startWith("Road", 0, 1) puts library songs 0 and 1 into Road.
        @SuppressWarnings("unchecked")
        List<Song> library = (List<Song>) AppState.getInstance().get(0);
        String name = null;
        // Each String creates a new playlist, and later Integers go into the most recent one. An
        // Integer placed before any String would call addTracks with a null name.
        for (Object o : nameThenSongs) {
            if (o instanceof String) {
                name = (String) o;
                dao.createPlaylist(name);
            } else {
                dao.addTracks(Arrays.asList(library.get((Integer) o)), name);
            }
        }
        // Pulling makes the list reread the store, and the RecyclerView is looked up only after
        // the pull.
        pull(view(main, R.id.srl_playlist));
        return view(main, R.id.rv_playlist);
    }

    private void playlistMenu(RecyclerView list, int row, int option) {
        click(row(list, row).findViewById(R.id.ib_item_playlist_more));
        click(popupView(option));
    }

    private RecyclerView openPlaylist(RecyclerView list, int row) {
        tapRow(list, row);
        return view(main, R.id.rv_pl_detail);
    }

    @Test
    public void listsPlaylistsWithTheirSongCounts() {
        RecyclerView list = startWith();
        assertEquals(View.VISIBLE, view(main, R.id.tv_playlist_no_playlist).getVisibility());

        // Song counts use the plural only above one: Road with songs 0 and 1 shows "2 songs", and
        // Solo with song 2 shows "1 song".
        list = save("Road", 0, 1, "Solo", 2, "Favorites", 3);
        assertEquals(View.GONE, view(main, R.id.tv_playlist_no_playlist).getVisibility());
        assertEquals("Road", text(row(list, 0), R.id.tv_playlist_name));
        assertEquals("2 songs", text(row(list, 0), R.id.tv_playlist_info));
        assertEquals("Solo", text(row(list, 1), R.id.tv_playlist_name));
        assertEquals("1 song", text(row(list, 1), R.id.tv_playlist_info));
        // The test saves three playlists and expects the adapter to hold three items.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void createsAPlaylist() {
        RecyclerView list = startWith();
        click(view(main, R.id.ib_playlist_add_new_playlist));
        typeAndAnswer("Road");

        assertEquals(string(R.string.msg_playlist_create_ok), latestToast());
        assertEquals("Road", text(row(list, 0), R.id.tv_playlist_name));
        // Zero also takes the singular form, which gives "0 song".
        assertEquals("0 song", text(row(list, 0), R.id.tv_playlist_info));
        assertNotNull(dao.getPlaylist("Road"));
    }

    @Test
    public void newPlaylistNameMustBeFilledAndFree() {
        RecyclerView list = startWith("Road");
        click(view(main, R.id.ib_playlist_add_new_playlist));
        // An empty name and a name already in use are each refused with a toast.
        typeAndAnswer("");
        assertEquals(string(R.string.msg_playlist_name_empty), latestToast());

        click(view(main, R.id.ib_playlist_add_new_playlist));
        typeAndAnswer("Road");
        assertEquals(string(R.string.msg_playlist_name_exist), latestToast());

        click(view(main, R.id.ib_playlist_add_new_playlist));
        typeAndAnswer("Favorites");
        // Typing "Favorites" stores the playlist under the lowercase "favorites" and not under the
        // typed form.
        assertNotNull(dao.getPlaylist("favorites"));
        assertNull(dao.getPlaylist("Favorites"));
        assertEquals("favorites", text(row(list, 1), R.id.tv_playlist_name));

        click(view(main, R.id.ib_playlist_add_new_playlist));
        // A second "Favorites" now collides with the stored "favorites", and the count stays at 2
        // (Road and favorites), so the refused try added nothing.
        typeAndAnswer("Favorites");
        assertEquals(string(R.string.msg_playlist_name_exist), latestToast());
        assertEquals(2, dao.getPlaylistsExceptFavorites().size());
    }

    @Test
    public void renamesAPlaylistAndItsSongsFollow() {
        RecyclerView list = startWith("Road", 0, 1);
        playlistMenu(list, 0, R.id.pw_playlist_rename);
        typeAndAnswer("Trip");

        assertEquals("Trip", text(row(list, 0), R.id.tv_playlist_name));
        assertEquals("2 songs", text(row(list, 0), R.id.tv_playlist_info));
        assertNull(dao.getPlaylist("Road"));
        assertEquals(2, dao.getTracks("Trip").size());
    }

    @Test
    public void renameNameMustBeFilledAndFree() {
        RecyclerView list = startWith("Road", 0, "Solo");
        playlistMenu(list, 0, R.id.pw_playlist_rename);
        typeAndAnswer("");
        assertEquals(string(R.string.msg_playlist_name_empty), latestToast());

        playlistMenu(list, 0, R.id.pw_playlist_rename);
        typeAndAnswer("Solo");
        assertEquals(string(R.string.msg_playlist_name_exist), latestToast());

        playlistMenu(list, 0, R.id.pw_playlist_rename);
        // Renaming to the playlist's own current name also counts as taken, and its one track
        // stays in place.
        typeAndAnswer("Road");
        assertEquals(string(R.string.msg_playlist_name_exist), latestToast());
        assertEquals(1, dao.countTracks("Road"));

        playlistMenu(list, 0, R.id.pw_playlist_rename);
        // A rename to "Favorites" is lowercased just as creation is, and the track follows to
        // "favorites".
        typeAndAnswer("Favorites");
        assertEquals("favorites", text(row(list, 0), R.id.tv_playlist_name));
        assertEquals(1, dao.countTracks("favorites"));
        assertNull(dao.getPlaylist("Favorites"));
    }

    @Test
    public void deletesAPlaylistWithItsSongs() {
        RecyclerView list = startWith("Road", 0, 1, "Solo", 2);
        playlistMenu(list, 0, R.id.pw_playlist_delete);
        // Deletion goes through a confirmation dialog, accepted here with the positive button.
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        assertEquals(string(R.string.msg_delete_playlist_ok), latestToast());
        // With Road gone, Solo moves up to row 0.
        assertEquals("Solo", text(row(list, 0), R.id.tv_playlist_name));
        assertNull(dao.getPlaylist("Road"));
        assertEquals(0, dao.countTracks("Road"));
        assertEquals(1, dao.countTracks("Solo"));
    }

    @Test
    public void aPlayingPlaylistCannotBeRenamedOrDeleted() {
        RecyclerView list = startWith("Road", 0, 1, "Solo", 2);
        // Playing a song from Road, then going back, makes Road the playlist in use.
        tapRow(openPlaylist(list, 0), 1);
        click(view(main, R.id.ib_pl_detail_back));
        // The list is looked up again after returning from the detail view instead of reusing the
        // earlier reference.
        list = view(main, R.id.rv_playlist);

        playlistMenu(list, 0, R.id.pw_playlist_rename);
        assertEquals(string(R.string.msg_song_playing_song_rename_playlist), latestToast());
        playlistMenu(list, 0, R.id.pw_playlist_delete);
        assertEquals(string(R.string.msg_song_playing_song_delete_playlist), latestToast());
        assertNotNull(dao.getPlaylist("Road"));

        // Solo is not playing, so it can still be deleted.
        playlistMenu(list, 1, R.id.pw_playlist_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(dao.getPlaylist("Solo"));
    }

    @Test
    public void opensAPlaylistAndPlaysATappedSongWithoutShuffle() {
        // Road holds library songs 0 and 3, and the test expects row 1 of the detail list to be
        // Salt Wind.
        RecyclerView detail = openPlaylist(startWith("Road", 0, 3), 0);
        assertEquals("Road", text(main.findViewById(R.id.tb_pl_detail), R.id.tv_pl_detail_title));
        assertEquals("Salt Wind", text(row(detail, 1), R.id.tv_item_pl_detail_title));

        // The first tap plays the song from a queue of Road's two songs, with shuffle left off.
        tapRow(detail, 1);
        assertEquals("Salt Wind", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(2, service.getPlaylist().size());
        assertFalse(service.isShuffle());

        // Tapping the song that is already playing opens PlayerActivity instead, and playback
        // stays started.
        tapRow(detail, 1);
        assertEquals(new ComponentName(app, PlayerActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        click(view(main, R.id.ib_pl_detail_back));
        assertNotNull(view(main, R.id.rv_playlist));
    }

    @Test
    public void shuffleAllTurnsShuffleOnAndPlaysASongOfThePlaylist() {
        // Road holds library songs 1 and 2, which the test expects to be Morning Tide and Quiet
        // Engine.
        openPlaylist(startWith("Road", 1, 2), 0);
        click(view(main, R.id.ib_pl_detail_more));
        chooseMenuItem(string(R.string.label_shuffle_all));

        assertTrue(service.isShuffle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("Road", service.getSourceName());
        // The shuffled pick may be either song, so the check accepts both titles.
        assertTrue(Arrays.asList("Morning Tide", "Quiet Engine").contains(service.getCurrentSong().getTitle()));
    }

    @Test
    public void saveAsCopiesThePlaylistUnderAFreeName() {
        openPlaylist(startWith("Road", 0, 1, "Solo"), 0);
        click(view(main, R.id.ib_pl_detail_more));
        chooseMenuItem(string(R.string.label_save_as_playlist));
        // An empty name and then the existing Solo are both refused before a copy is made.
        typeAndAnswer("");
        assertEquals(string(R.string.msg_playlist_name_empty), latestToast());

        click(view(main, R.id.ib_pl_detail_more));
        chooseMenuItem(string(R.string.label_save_as_playlist));
        typeAndAnswer("Solo");
        assertEquals(string(R.string.msg_playlist_name_exist), latestToast());
        // Solo still has no tracks, so the refused copy did not write into the existing playlist.
        assertEquals(0, dao.countTracks("Solo"));

        click(view(main, R.id.ib_pl_detail_more));
        chooseMenuItem(string(R.string.label_save_as_playlist));
        // The name field is prefilled with "Copy of " and the playlist name, and that default is
        // accepted unchanged.
        assertEquals("Copy of Road", find(latestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.msg_playlist_copy_ok), latestToast());
        assertEquals(2, dao.countTracks("Copy of Road"));
        assertEquals(2, dao.countTracks("Road"));

        RecyclerView list = view(main, R.id.rv_playlist);
        // The copy appears as the third row, after Road and Solo.
        assertEquals("Copy of Road", text(row(list, 2), R.id.tv_playlist_name));
    }

    @Test
    public void removesASongButNotTheOnePlaying() {
        RecyclerView detail = openPlaylist(startWith("Road", 0, 1, 2), 0);
        // Row 0 is started, so it becomes the song that cannot be removed.
        tapRow(detail, 0);

        // Removing the playing row is refused with a toast, and the store keeps all three tracks.
        removeTrack(detail, 0);
        assertEquals(string(R.string.msg_song_playing_song_remove), latestToast());
        assertEquals(3, dao.countTracks("Road"));

        removeTrack(detail, 1);
        assertEquals(2, dao.countTracks("Road"));
        // After row 1 is removed, the former third row, Quiet Engine, moves up to row 1.
        assertEquals("Quiet Engine", text(row(detail, 1), R.id.tv_item_pl_detail_title));
    }
}

/*
 * Exercises the artists tab of the main screen, tab 3, through AppHarness. It covers the artist
 * rows with their album and song counts, opening an artist to play from their songs, and deleting
 * artists through a row's popup. An artist cannot be deleted while a song plays from their own
 * list. Deleting another artist removes their files and clears their tracks from Favorites.
 * Results are read from the service, the rows, toasts, the music folder and the Favorites tab.
 */
package net.syvitro.player.tube;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistsTabTest extends AppHarness {

    /**
     * Taps the row's "more" button, then the popup's delete option. The app then shows either a
     * refusal toast or a confirmation dialog.
     */
    private void deleteArtist(RecyclerView list, int position) {
        click(row(list, position).findViewById(R.id.ib_item_artist_more));
        click(popupView(R.id.pw_artist_delete));
    }

    @Test
    public void listsArtistsWithTheirAlbumAndSongCounts() throws Exception {
        File extra = new File(music, "Sea Glass.mp3");
        Files.copy(new File(music, "Salt Wind.mp3").toPath(), extra.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, extra.getAbsolutePath());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.ALBUM, "Harbour");
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        RecyclerView list = openTab(3, R.id.rv_artist);
        assertEquals(Arrays.asList("Nora Vale", "The Copper Owls"), texts(list, R.id.tv_item_artist_name));
        assertEquals(Arrays.asList("2 albums, 3 songs", "1 album, 2 songs"), texts(list, R.id.tv_item_artist_info));
    }

    @Test
    public void opensAnArtistAndPlaysFromIt() {
        // Row 1 is "The Copper Owls". Tapping it replaces the artist list with their detail list.
        tapRow(openTab(3, R.id.rv_artist), 1);
        RecyclerView list = view(main, R.id.rv_artist_detail);
        assertEquals("The Copper Owls", text(main.getWindow().getDecorView(), R.id.tv_artist_detail_title));
        assertEquals(Arrays.asList("Lantern Walk", "Quiet Engine"), texts(list, R.id.tv_item_song_title));

        // Playing from the artist's list makes the artist's name the source and their two songs
        // the playlist. A second tap on the playing row opens the player screen.
        tapRow(list, 1);
        assertEquals("Quiet Engine", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("The Copper Owls", service.getSourceName());
        assertEquals(2, service.getPlaylist().size());

        tapRow(list, 1);
        assertEquals(new ComponentName(app, PlayerActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void deletesAnArtistButNotOneThatPlaysFromTheirList() {
        RecyclerView list = openTab(3, R.id.rv_artist);
        saveFavorites("Salt Wind/Nora Vale", "Lantern Walk/The Copper Owls");
        // Lantern Walk is played from The Copper Owls' own list, then the back key, sent as down
        // and up, returns to the artist list.
        tapRow(list, 1);
        tapRow(view(main, R.id.rv_artist_detail), 0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // Fetched again so the rows checked below are those of the list shown after going back.
        list = view(main, R.id.rv_artist);

        // Row 1's artist owns the playing list, so deletion is refused with a toast and their
        // other file stays.
        deleteArtist(list, 1);
        assertEquals(string(R.string.msg_song_playing_song_delete_artist), latestToast());
        assertTrue(new File(music, "Quiet Engine.mp3").exists());

        // Nora Vale's deletion goes ahead after confirmation. Both of their files are removed.
        deleteArtist(list, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.msg_delete_artist_ok), latestToast());
        assertFalse(new File(music, "Salt Wind.mp3").exists());
        assertFalse(new File(music, "Morning Tide.mp3").exists());
        assertEquals(Arrays.asList("The Copper Owls"), texts(list, R.id.tv_item_artist_name));
        // Favorites, tab 1, keeps only the other artist's track once Salt Wind is deleted.
        showTab(1);
        assertEquals(Arrays.asList("Lantern Walk"), texts(view(main, R.id.rv_favorite), R.id.tv_item_pl_detail_title));
    }
}

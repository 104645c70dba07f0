package net.syvitro.player.tube;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistsTabTest extends AppHarness {

    private MainActivity main;

    /** A returning user (storage granted) on the Artists tab. */
    private RecyclerView openArtists() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = startMain();
        ((ViewPager) view(main, R.id.viewpager)).setCurrentItem(3);
        idle();
        return view(main, R.id.rv_artist);
    }

    /** The texts with this id in the list's rows, ad rows left out. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (row(list, i).findViewById(id) != null)
                texts.add(text(row(list, i), id));
        return texts;
    }

    private void deleteArtist(RecyclerView list, int position) {
        click(row(list, position).findViewById(R.id.ib_item_artist_more));
        click(popupView(R.id.pw_artist_delete));
    }

    private Song favorite(String title, String artist) {
        return new Song(0, title, artist, "", "4000", new File(music, title + ".mp3").getPath());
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

        RecyclerView list = openArtists();
        assertEquals(Arrays.asList("Nora Vale", "The Copper Owls"), texts(list, R.id.tv_item_artist_name));
        assertEquals(Arrays.asList("2 albums, 3 songs", "1 album, 2 songs"), texts(list, R.id.tv_item_artist_info));
    }

    @Test
    public void opensAnArtistAndPlaysFromIt() {
        tapRow(openArtists(), 1);
        RecyclerView list = view(main, R.id.rv_artist_detail);
        assertEquals("The Copper Owls", text(main.getWindow().getDecorView(), R.id.tv_artist_detail_title));
        assertEquals(Arrays.asList("Lantern Walk", "Quiet Engine"), texts(list, R.id.tv_item_song_title));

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
        RecyclerView list = openArtists();
        PlaylistDao.getInstance(app).createPlaylist("Favorites");
        PlaylistDao.getInstance(app).addTracks(Arrays.asList(
                favorite("Salt Wind", "Nora Vale"), favorite("Lantern Walk", "The Copper Owls")), "Favorites");
        tapRow(list, 1);
        tapRow(view(main, R.id.rv_artist_detail), 0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        list = view(main, R.id.rv_artist);

        deleteArtist(list, 1);
        assertEquals(string(R.string.msg_song_playing_song_delete_artist), latestToast());
        assertTrue(new File(music, "Quiet Engine.mp3").exists());

        deleteArtist(list, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.msg_delete_artist_ok), latestToast());
        assertFalse(new File(music, "Salt Wind.mp3").exists());
        assertFalse(new File(music, "Morning Tide.mp3").exists());
        assertEquals(Arrays.asList("The Copper Owls"), texts(list, R.id.tv_item_artist_name));
        ((ViewPager) view(main, R.id.viewpager)).setCurrentItem(1);
        idle();
        assertEquals(Arrays.asList("Lantern Walk"), texts(view(main, R.id.rv_favorite), R.id.tv_item_pl_detail_title));
    }
}

package net.syvitro.player.tube;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.activities.PlaylistAddSongActivity;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest extends AppHarness {

    private MainActivity main;

    /** A returning user (storage granted) with these favourites, on the Favorites tab. */
    private RecyclerView openFavorites(String... songs) {
        PlaylistDao dao = PlaylistDao.getInstance(app);
        dao.createPlaylist("Favorites");
        for (String song : songs) {
            String[] f = song.split("/");
            dao.addTracks(Arrays.asList(new Song(0, f[0], f[1], "", "4000",
                    new File(music, f[0] + ".mp3").getAbsolutePath())), "Favorites");
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = startMain();
        ((ViewPager) view(main, R.id.viewpager)).setCurrentItem(1);
        idle();
        return view(main, R.id.rv_favorite);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (row(list, i).findViewById(R.id.tv_item_pl_detail_title) != null)
                titles.add(text(row(list, i), R.id.tv_item_pl_detail_title));
        return titles;
    }

    private List<String> favorites() {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaylistDao.getInstance(app).getTracks("Favorites"))
            titles.add(song.getTitle());
        return titles;
    }

    private void remove(RecyclerView list, int position) {
        click(row(list, position).findViewById(R.id.ib_item_pl_detail_more));
        click(popupView(R.id.pw_pl_detail_remove));
    }

    @Test
    public void listsFavouritesPlaysFromThemAndReopensThePlayer() {
        RecyclerView list = openFavorites("Salt Wind/Nora Vale", "Gone Song/Nora Vale", "Lantern Walk/The Copper Owls");
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), titles(list));
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), favorites());

        tapRow(list, 1);
        assertEquals("Lantern Walk", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("Favorites", service.getSourceName());
        assertEquals(2, service.getPlaylist().size());

        tapRow(list, 1);
        assertEquals(new ComponentName(app, PlayerActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    @Test
    public void plusOpensTheSongPickerForFavorites() {
        openFavorites();
        click(view(main, R.id.ib_favorite_add));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(app, PlaylistAddSongActivity.class), intent.getComponent());
        assertEquals("Favorites", intent.getStringExtra("SELECTED_PLAYLIST_TITLE"));
        assertEquals(true, intent.getBooleanExtra("IS_ADDING_TO_FAVORITE", false));
    }

    @Test
    public void removesAFavouriteButNotTheOnePlayingFromFavorites() {
        RecyclerView list = openFavorites("Salt Wind/Nora Vale", "Lantern Walk/The Copper Owls", "Morning Tide/Nora Vale");
        tapRow(list, 0);
        remove(list, 0);
        assertEquals(string(R.string.msg_song_playing_song_remove), latestToast());
        assertEquals(3, favorites().size());

        remove(list, 2);
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), favorites());
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), titles(list));

        remove(list, 1);
        assertEquals(Arrays.asList("Salt Wind"), favorites());
        assertEquals(Arrays.asList("Salt Wind"), titles(list));
    }
}

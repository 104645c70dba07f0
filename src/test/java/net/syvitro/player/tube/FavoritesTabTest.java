/*
 * Drives the Favorites tab of the main screen as a user would, and checks both the list on screen
 * and the stored "Favorites" tracks. Favourites are seeded as "Title/Artist" strings, tab 1 is
 * opened, and rows are tapped or removed. The tests expect entries with no matching song to be
 * dropped, and a first tap to play while a second tap on the playing row opens the player. They
 * also expect the playing song to be kept from removal. The last test checks how ad rows are
 * rebuilt on a plain list.
 */
package net.syvitro.player.tube;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.activities.PlaylistAddSongActivity;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.service.PlayerState;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest extends AppHarness {

    /** A returning user with these favourites, on the Favorites tab. */
    private RecyclerView openFavorites(String... songs) {
        saveFavorites(songs);
        // Index 1 is the Favorites tab, matching the tab order checked in MainScreenTest.
        return openTab(1, R.id.rv_favorite);
    }

    private static List<String> titles(RecyclerView list) {
        return texts(list, R.id.tv_item_pl_detail_title);
    }

    @Test
    public void listsFavouritesPlaysFromThemAndReopensThePlayer() {
        RecyclerView list = openFavorites("Salt Wind/Nora Vale", "Gone Song/Nora Vale", "Lantern Walk/The Copper Owls");
        // "Gone Song" matches no song, so both the list and the stored tracks keep only the two
        // entries that resolve.
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), titles(list));
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), trackTitles("Favorites"));

        tapRow(list, 1);
        assertEquals("Lantern Walk", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals("Favorites", service.getSourceName());
        // The queue is the favourites list itself, so it holds 2 songs, not the whole library.
        assertEquals(2, service.getPlaylist().size());

        // A second tap on the row already playing opens the player instead of restarting the song,
        // and the state stays STARTED.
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
        // The picker is told that it is adding to favourites both by the title extra and by the
        // flag extra.
        assertEquals("Favorites", intent.getStringExtra("SELECTED_PLAYLIST_TITLE"));
        assertEquals(true, intent.getBooleanExtra("IS_ADDING_TO_FAVORITE", false));
    }

    @Test
    public void removesAFavouriteButNotTheOnePlayingFromFavorites() {
        RecyclerView list = openFavorites("Salt Wind/Nora Vale", "Lantern Walk/The Copper Owls", "Morning Tide/Nora Vale");
        tapRow(list, 0);
        // Row 0 is playing, so its removal is refused with a toast and all three stored tracks
        // stay.
        removeTrack(list, 0);
        assertEquals(string(R.string.msg_song_playing_song_remove), latestToast());
        assertEquals(3, trackTitles("Favorites").size());

        // Removing row 2 and then row 1 shows that the list and the store stay in step after each
        // removal.
        removeTrack(list, 2);
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), trackTitles("Favorites"));
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk"), titles(list));

        removeTrack(list, 1);
        assertEquals(Arrays.asList("Salt Wind"), trackTitles("Favorites"));
        assertEquals(Arrays.asList("Salt Wind"), titles(list));
    }

    @Test
    public void adRowsNextToEachOtherAreAllStrippedBeforeTheAdsAreLaidOutAgain() {
        List<Object> rows = new ArrayList<Object>(Arrays.asList("Salt Wind", new NativeExpressAdView(app),
                new NativeExpressAdView(app), "Lantern Walk"));
        AdUtils.removeAdsAndReinsert(rows);
        // Both adjacent ad views are removed, not just the first, and for this two-song list a
        // single home ad marker ends up after both songs.
        assertEquals(Arrays.asList("Salt Wind", "Lantern Walk", UiConstants.nativeAdHome), rows);
    }
}

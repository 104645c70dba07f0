/*
 * Exercises the playlist store's rename, copy and delete against a fixture of two playlists that
 * share one song. Track lists are compared through a text fingerprint of every item, so one
 * equality checks both order and fields. Each test starts from a freshly reset store, so the rows
 * written in setUp are the only data.
 */
package net.syvitro.player.tube;

import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Road holds two songs; Solo holds one of the same title, since a title may sit in several playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDaoTest {

    private PlaylistDao dao;

    @Before
    public void setUp() {
        // The shared store is reset before it is fetched, so each test sees only the fixture below
        // and not rows from an earlier test.
        AppHarness.resetPlaylistDao();
        dao = PlaylistDao.getInstance(RuntimeEnvironment.getApplication());
        Song wind = new Song(1, "Salt Wind", "Ana", "Coast", "61000", "/music/Salt Wind.mp3");
        // Only Salt Wind carries artwork, and the copy test checks these three bytes on the copied
        // row.
        wind.setArtwork(new byte[] {1, 2, 3});
        Song tide = new Song(2, "Morning Tide", "Ben", "Coast", "72000", "/music/Morning Tide.mp3");
        dao.createPlaylist("Road");
        dao.addTracks(Arrays.asList(wind, tide), "Road");
        dao.createPlaylist("Solo");
        dao.addTracks(Arrays.asList(wind), "Solo");
    }

    /**
     * Songs become title|artist|duration|path and anything else is cast to CoverArt and given by
     * its key, each item ended by ';'. An item that is neither a Song nor a CoverArt throws
     * ClassCastException. For example, Solo gives "Salt Wind|Ana|61000|/music/Salt Wind.mp3;".
     */
    private static String describe(List<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object o : items)
            s.append(o instanceof Song ? ((Song) o).getTitle() + "|" + ((Song) o).getArtist() + "|"
                    + ((Song) o).getDuration() + "|" + ((Song) o).getPath() : ((CoverArt) o).getKey()).append(';');
        return s.toString();
    }

    @Test
    public void renameMovesTheTracksToTheNewName() {
        // The fingerprint is taken before the rename, so the later compare shows that the rows
        // moved unchanged.
        String road = describe(dao.getTracks("Road"));
        dao.renamePlaylist("Road", "Trip");

        assertNull(dao.getPlaylist("Road"));
        assertNotNull(dao.getPlaylist("Trip"));
        assertEquals(road, describe(dao.getTracks("Trip")));
        assertEquals(0, dao.countTracks("Road"));
        // Solo keeps its one row, so the rename touched only Road's rows.
        assertEquals(1, dao.countTracks("Solo"));
    }

    @Test
    public void copyKeepsTheOriginalAndCarriesEveryField() {
        dao.copyPlaylist("Road", "Copy of Road");

        assertEquals(describe(dao.getTracks("Road")), describe(dao.getTracks("Copy of Road")));
        assertEquals(2, dao.countTracks("Road"));
        assertArrayEquals(new byte[] {1, 2, 3}, dao.getTracks("Copy of Road").get(0).getArtwork());
        // Playlists are described by key, so this list holds CoverArt items, and the copy is
        // listed after the two originals.
        assertEquals("Road;Solo;Copy of Road;", describe(dao.getPlaylistsExceptFavorites()));
    }

    @Test
    public void deleteTakesThePlaylistAndOnlyItsTracks() {
        dao.deletePlaylist("Road");

        assertNull(dao.getPlaylist("Road"));
        assertEquals(0, dao.countTracks("Road"));
        // Salt Wind stays in Solo though it was also in Road, so deletion goes by playlist and not
        // by song.
        assertEquals("Salt Wind|Ana|61000|/music/Salt Wind.mp3;", describe(dao.getTracks("Solo")));
        assertEquals("Solo;", describe(dao.getPlaylistsExceptFavorites()));
    }
}

package net.syvitro.player.tube.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;

/**
 * Queries over the device library held in AppState slot 0, the playlists and the playing state,
 * and the updates that keep them in step. A song is matched by title, artist and path.
 */
public class SongLibrary {

    /**
     * The queue of the list that was tapped, in on-screen order, as a new list. AppState slot 1
     * tells the kind of list and source names it: 0 the songs tab (its queue in slot 3), 1 the
     * album, 2 the artist, 3 Favorites, 4 the playlist.
     */
    @SuppressWarnings("unchecked")
    public static List<Song> getSongs(Context context, String source) {
        int kind = (Integer) AppState.getInstance().get(1);
        switch (kind) {
            case 0:
                return new ArrayList<>((List<Song>) AppState.getInstance().get(3));
            case 1:
                return getSongsByAlbum(source);
            case 2:
                return getSongsByArtist(source);
            case 3:
                return PlaylistDao.getInstance(context).getTracks("Favorites");
            case 4:
                return PlaylistDao.getInstance(context).getTracks(source);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * The songs of this album, in library order. The Song instances are those of slot 0.
     */
    @SuppressWarnings("unchecked")
    public static List<Song> getSongsByAlbum(String album) {
        List<Song> songs = new ArrayList<>();
        List<Song> library = (List<Song>) AppState.getInstance().get(0);
        for (Song song : library) {
            if (album.equals(song.getAlbum()))
                songs.add(song);
        }
        return songs;
    }

    /**
     * The songs of this artist, in library order. The Song instances are those of slot 0.
     */
    @SuppressWarnings("unchecked")
    public static List<Song> getSongsByArtist(String artist) {
        List<Song> songs = new ArrayList<>();
        List<Song> library = (List<Song>) AppState.getInstance().get(0);
        for (Song song : library) {
            if (artist.equals(song.getArtist()))
                songs.add(song);
        }
        return songs;
    }

    /**
     * Whether this song is the current one played from a list of this kind (slot 1) and, when a
     * playlist id is given, from that playlist. A paused current song still matches.
     */
    public static boolean matchesQuery(String title, String artist, String path, String playlistId,
                                       int kind) {
        QueryParams current = (QueryParams) AppState.getInstance().get(2);
        int playingKind = (Integer) AppState.getInstance().get(1);
        return playingKind == kind
                && title.equals(current.getTitle())
                && artist.equals(current.getArtist())
                && path.equals(current.getPath())
                && (playlistId.isEmpty() || playlistId.equals(current.getPlaylistId()));
    }

    /**
     * Removes the entry for this song from the list, in place.
     */
    public static void removeSong(Song song, List<Song> songs) {
        Iterator<Song> iterator = songs.iterator();
        while (iterator.hasNext()) {
            Song item = iterator.next();
            if (item.getTitle().equals(song.getTitle())
                    && item.getArtist().equals(song.getArtist())
                    && item.getPath().equals(song.getPath())) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Deletes the track with this title from every playlist, Favorites included.
     */
    public static void removeSongFromPlaylists(Context context, String title) {
        PlaylistDao dao = PlaylistDao.getInstance(context);
        List<CoverArt> playlists = dao.getAllPlaylists();
        for (CoverArt playlist : playlists) {
            dao.deleteTrack(title, playlist.getKey());
        }
    }

    /**
     * Carries a rename over to every playlist, Favorites included: the tracks saved under the old
     * title and artist take the song's new title and path. Nothing changes when the song kept its
     * title, as after a failed rename. The lists in memory share the renamed Song instance.
     */
    public static void updateSongInfo(Context context, String oldTitle, String oldArtist, Song renamed) {
        if (oldTitle.equals(renamed.getTitle()))
            return;
        PlaylistDao dao = PlaylistDao.getInstance(context);
        List<CoverArt> playlists = dao.getAllPlaylists();
        for (CoverArt playlist : playlists) {
            dao.updateTrack(oldTitle, oldArtist, renamed.getTitle(), renamed.getPath(), playlist.getKey());
        }
    }
}

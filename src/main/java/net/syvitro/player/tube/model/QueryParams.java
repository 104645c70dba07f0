package net.syvitro.player.tube.model;

/**
 * What is playing now: the current song's title, artist and path, the source name of the list it
 * plays from (the playlist id) and whether the player is started. Immutable; stored in AppState
 * slot 2.
 */
public class QueryParams {

    private final String title;
    private final String artist;
    private final String path;
    private final String playlistId;
    private final boolean playing;

    private QueryParams(String title, String artist, String path, String playlistId, boolean playing) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.playlistId = playlistId;
        this.playing = playing;
    }

    public static QueryParams obtain(String title, String artist, String path, String playlistId,
                                     boolean playing) {
        return new QueryParams(title, artist, path, playlistId, playing);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public boolean isPlaying() {
        return playing;
    }
}

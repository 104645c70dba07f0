package net.syvitro.player.tube.model;

import android.net.Uri;

/**
 * An album of the device library. The id is the MediaStore album id; artist holds the text shown
 * under the name (the artist of the album's first song).
 */
public class AlbumInfo {

    private long id;
    private String name;
    private String artist;
    private Uri artworkUri;

    public AlbumInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Uri getArtworkUri() {
        return artworkUri;
    }

    public void setArtworkUri(Uri artworkUri) {
        this.artworkUri = artworkUri;
    }
}

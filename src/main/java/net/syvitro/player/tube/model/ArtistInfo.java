package net.syvitro.player.tube.model;

import android.net.Uri;

/**
 * An artist of the device library. The id is the album id of the artist's first song, used for
 * its artwork.
 */
public class ArtistInfo {

    private long id;
    private String name;
    private Uri artworkUri;

    public ArtistInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getArtworkUri() {
        return artworkUri;
    }

    public void setArtworkUri(Uri artworkUri) {
        this.artworkUri = artworkUri;
    }
}

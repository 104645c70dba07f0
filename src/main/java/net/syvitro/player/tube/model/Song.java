package net.syvitro.player.tube.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One audio file of the device library or one track of a playlist. It travels as a Serializable
 * Intent extra; the decoded thumbnail is transient and stays out of it.
 */
public class Song implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String title;
    private String artist;
    private String album;
    /** Length in milliseconds, as a decimal string. */
    private String duration;
    /** Absolute path of the file (MediaStore DATA). */
    private String path;
    private byte[] artwork;
    private transient Bitmap bitmap;
    private long albumId;

    public Song() {
    }

    public Song(long id, String title, String artist, String album, String duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getArtwork() {
        return artwork;
    }

    public void setArtwork(byte[] artwork) {
        this.artwork = artwork;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }
}

package net.syvitro.player.tube.model;

import android.graphics.Bitmap;

/**
 * A playlist: its name (the key of toh_playlist) and the artwork shown for it.
 */
public class CoverArt {

    private String key;
    private byte[] data;
    private Bitmap bitmap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

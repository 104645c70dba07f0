package net.syvitro.player.tube.tasks;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.syvitro.player.tube.adapter.SongAdapter;
import net.syvitro.player.tube.model.Song;

/**
 * Reads the embedded artwork of each song that has none, in the background, then refreshes the
 * list. Used after a library scan that skipped the artwork.
 */
public class PictureLoadTask extends AsyncTask<String, Void, Void> {

    private SongAdapter adapter;
    private List<Song> songs;

    public PictureLoadTask(SongAdapter adapter, List<Song> songs) {
        this.adapter = adapter;
        // A copy, because the screen may remove songs from the list while this task runs.
        this.songs = new ArrayList<>(songs);
    }

    @Override
    protected Void doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        for (Song song : songs) {
            if (song.getArtwork() == null)
                readArtwork(retriever, song);
        }
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
        return null;
    }

    /**
     * Sets the song's embedded artwork, read with this retriever. A song whose file can't be
     * opened or has no artwork keeps none.
     */
    public static void readArtwork(MediaMetadataRetriever retriever, Song song) {
        boolean sourceSet = true;
        try {
            retriever.setDataSource(song.getPath());
        } catch (Exception e) {
            // If the plain path fails, it is retried through the overload that takes a
            // header map, here an empty one.
            try {
                retriever.setDataSource(song.getPath(), new HashMap<String, String>());
            } catch (Exception ex) {
                sourceSet = false;
            }
        }
        // If both attempts fail, the song is still listed, just without artwork.
        if (sourceSet) {
            try {
                byte[] art = retriever.getEmbeddedPicture();
                // Empty byte arrays are not stored, so a song without artwork keeps
                // none set.
                if (art != null && art.length > 0)
                    song.setArtwork(art);

            } catch (Exception e) {
                // songs without readable artwork are still listed
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        adapter.notifyDataSetChanged();
    }
}

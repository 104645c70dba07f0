package net.syvitro.player.tube.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.BitmapUtils;
import net.syvitro.player.tube.fragments.SongFragment;
import net.syvitro.player.tube.model.Song;

/**
 * Decodes the thumbnail of each song that has artwork but no bitmap yet, in the background, then
 * refreshes the songs tab's list. The context is the activity holding that tab; it is null when
 * the screen has gone away before the task starts, and then nothing is done.
 */
public class ArtworkDecodeTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private List<Song> songs;

    public ArtworkDecodeTask(Context context, List<Song> songs) {
        this.context = context;
        // A copy, because the screen may remove songs from the list while this task runs.
        this.songs = new ArrayList<>(songs);
    }

    @Override
    protected Void doInBackground(String... params) {
        if (context == null)
            return null;
        int thumbnailSize = (int) context.getResources().getDimension(R.dimen.dp_thumbnail_image_size);
        for (Song song : songs) {
            byte[] artwork = song.getArtwork();
            if (artwork != null && song.getBitmap() == null)
                song.setBitmap(BitmapUtils.decodeSampledBitmap(artwork, thumbnailSize, thumbnailSize));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (context instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) context).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof SongFragment)
                    ((SongFragment) fragment).refreshAdapter();
            }
        }
    }
}

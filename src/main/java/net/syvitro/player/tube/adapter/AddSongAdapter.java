/*
 * Backs a list from which the user picks songs, showing each song's cover, title, artist and a
 * check mark on picked rows. Picks live in a boolean array parallel to the song list.
 * resetSelection sizes it to the current list, setSelected changes one position, and getView reads
 * it on every bind. resetSelection therefore has to run before the first bind and again whenever
 * the list changes size. Rows are recycled through a view holder kept in each row's tag.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.model.Song;

public class AddSongAdapter extends BaseAdapter {

    private Context context;
    private List<Song> songs;
    /**
     * One flag per song position, indexed like songs. It is null until resetSelection runs.
     */
    private boolean[] selected;

    public AddSongAdapter(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    public Song getSong(int pos) {
        return songs.get(pos);
    }

    public void resetSelection() {
        // A new array starts all false, so this also clears every earlier pick. Its length is the
        // list size at call time, so positions are valid only below that size until the next call.
        selected = new boolean[songs.size()];
    }

    public void setSelected(int pos, boolean value) {
        selected[pos] = value;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int pos) {
        return getSong(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids change whenever songs are added or removed.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        Song song = getSong(pos);
        AddSongViewHolder viewHolder;

        // Only a new row inflates the layout and looks up its child views. A recycled row reuses
        // the holder stored in its tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_playlist_add_song, parent, false);
            viewHolder = new AddSongViewHolder();

            viewHolder.cover = (ImageView) view.findViewById(R.id.iv_item_add_song_avatar);
            viewHolder.titleView = (TextView) view.findViewById(R.id.tv_item_add_song_title);
            viewHolder.artistView = (TextView) view.findViewById(R.id.tv_item_add_song_artist);
            viewHolder.checkedView = (ImageView) view.findViewById(R.id.iv_item_add_song_chosen);

            view.setTag(viewHolder);

        } else {
            viewHolder = (AddSongViewHolder) view.getTag();
        }

        viewHolder.titleView.setText(song.getTitle());
        viewHolder.artistView.setText(song.getArtist());

        // A song that already holds a bitmap shows it directly. Only songs without one go through
        // Glide with their artwork reference.
        if (song.getBitmap() == null) {
            Glide.with(context).load(song.getArtwork()).placeholder(R.drawable.ic_img_song_default)
                    .error(R.drawable.ic_img_song_default).into(viewHolder.cover);
        } else {
            // A load started for the song this row showed before would overwrite the bitmap.
            Glide.clear(viewHolder.cover);
            viewHolder.cover.setImageBitmap(song.getBitmap());
        }

        if (selected[pos]) {
            viewHolder.checkedView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
            // shift when the mark toggles.
            viewHolder.checkedView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private static class AddSongViewHolder {
        ImageView cover;
        TextView titleView;
        TextView artistView;
        ImageView checkedView;
    }
}

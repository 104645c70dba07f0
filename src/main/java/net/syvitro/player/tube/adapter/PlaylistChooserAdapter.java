/*
 * Backs a list of playlists to pick from. Each row shows a default image, the playlist's key as
 * its name, and a mark when its position is flagged as chosen. Choices live in a boolean array
 * indexed by position that only resetChosen creates. It must therefore be called before the list
 * is drawn or setChosen is used, and again whenever the playlists list changes size.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.model.CoverArt;

public class PlaylistChooserAdapter extends BaseAdapter {

    /**
     * Stored as given, so the caller's later changes appear at the next getView.
     */
    private List<CoverArt> playlists;
    private Context context;
    /**
     * Null until resetChosen runs; getView and setChosen throw NullPointerException before then,
     * and ArrayIndexOutOfBoundsException for positions past its length.
     */
    private boolean[] chosen;

    public PlaylistChooserAdapter(Context context, List<CoverArt> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    public CoverArt getPlaylist(int position) {
        return playlists.get(position);
    }

    public void resetChosen() {
        // All entries start false, which clears any earlier choices.
        chosen = new boolean[playlists.size()];
    }

    public void setChosen(int position, boolean chosen) {
        this.chosen[position] = chosen;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlaylist(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not survive changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoverArt playlist = getPlaylist(position);
        SongChoiceViewHolder holder;
        // A row is inflated only when no recycled view is given, and its child views are cached in
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song_to_playlist, parent, false);
            holder = new SongChoiceViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_item_song_to_pl_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_item_song_to_pl_name);
            holder.chosen = (ImageView) convertView.findViewById(R.id.iv_item_song_to_pl_chosen);
            convertView.setTag(holder);
        } else {
            holder = (SongChoiceViewHolder) convertView.getTag();
        }

        // Always the default image, which also overwrites whatever a recycled row showed.
        holder.avatar.setImageResource(R.drawable.ic_img_playlist_default);
        holder.name.setText(playlist.getKey());
        if (chosen[position]) {
            holder.chosen.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so the row layout does not shift when the choice
            // changes.
            holder.chosen.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class SongChoiceViewHolder {
        ImageView avatar;
        TextView name;
        ImageView chosen;
    }
}

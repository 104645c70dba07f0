/*
 * Shows a ListView of songs mixed with native ads from one list, using two recycled row types.
 * Song rows show cover, title, artist and formatted duration. The row whose title, artist and path
 * all equal the QueryParams kept in AppState slot 2 also shows an animated or a static icon,
 * depending on its playing state. getSongs extracts only the songs from the mixed list.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;

public class SongListAdapter extends BaseAdapter {

    private Context context;
    private List<Object> items;

    public SongListAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    public List<Song> getSongs() {
        List<Song> songs = new ArrayList<>();

        // The cast to NativeExpressAdView succeeds for ads and throws ClassCastException for
        // songs, which the catch then adds. An entry of neither type fails the Song cast inside
        // the catch, and that exception leaves the method.
        for (int i = 0; i < items.size(); i++) {
            // Items that are not ads are songs
            try {
                NativeExpressAdView adsTemplate = (NativeExpressAdView) items.get(i);

            } catch (Exception e) {
                songs.add((Song) items.get(i));
            }
        }

        return songs;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemViewType(int pos) {

        // A type of 1 marks an ad, and getView branches on the same value.
        return AdUtils.isAdAt(items, pos);
    }

    @Override
    public int getViewTypeCount() {
        // Two types let ListView keep separate recycle pools, so the convertView handed to getView
        // comes from a row of the same type and its tag cast holds.
        return 2;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        if (getItemViewType(pos) == 1) {
            SongAdViewHolder adHolder;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                adHolder = new SongAdViewHolder();
                adHolder.container = (ViewGroup) view.findViewById(R.id.ll_ads_container);
                view.setTag(adHolder);
            } else {
                adHolder = (SongAdViewHolder) view.getTag();
            }

            // The container is emptied and the ad is detached from any previous parent before
            // being added, since a view takes only one parent and addView throws otherwise.
            adHolder.container.removeAllViews();
            NativeExpressAdView template = (NativeExpressAdView) getItem(pos);
            ViewGroup parentContainer = (ViewGroup) template.getParent();

            if (parentContainer != null)
                parentContainer.removeView(template);

            // Visibility is set to VISIBLE on each bind, whatever state the ad object was left in.
            template.setVisibility(View.VISIBLE);
            adHolder.container.addView(template);

        } else {
            Song song = (Song) getItem(pos);
            SongViewHolder viewHolder;

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
                viewHolder = new SongViewHolder();

                viewHolder.cover = (ImageView) view.findViewById(R.id.iv_item_song_avatar);
                viewHolder.titleView = (TextView) view.findViewById(R.id.tv_item_song_title);
                viewHolder.artistView = (TextView) view.findViewById(R.id.tv_item_song_artist);
                viewHolder.durationView = (TextView) view.findViewById(R.id.tv_item_song_duration);
                viewHolder.playingIcon = (ImageView) view.findViewById(R.id.iv_item_song_playing);

                ImageButton moreButton = (ImageButton) view.findViewById(R.id.ib_item_song_more);
                // The more button is hidden once, at inflation, and recycled rows keep it hidden.
                moreButton.setVisibility(View.GONE);

                view.setTag(viewHolder);
            } else {
                viewHolder = (SongViewHolder) view.getTag();
            }

            viewHolder.titleView.setText(song.getTitle());
            viewHolder.artistView.setText(song.getArtist());
            viewHolder.durationView.setText(AdUtils.parseAndFormatDuration(song.getDuration()));

            // Colors are set on every bind, so each recycled row shows these colors whatever it
            // showed before.
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
            viewHolder.artistView.setTextColor(ContextCompat.getColor(context, R.color.gray));
            viewHolder.durationView.setTextColor(ContextCompat.getColor(context, R.color.white));

            if (song.getBitmap() == null) {
                Glide.with(context).load(song.getArtwork()).placeholder(R.drawable.ic_img_song_default)
                        .error(R.drawable.ic_img_song_default).into(viewHolder.cover);
            } else {
                // A load started for the song this row showed before would overwrite the bitmap.
                Glide.clear(viewHolder.cover);
                viewHolder.cover.setImageBitmap(song.getBitmap());
            }

            // The entry in slot 2 has to be a non-null QueryParams, since its fields are read for
            // every song row.
            QueryParams current = (QueryParams) AppState.getInstance().get(2);

            // Pairs title with getTitle, artist with getArtist and path with getPath.
            if (song.getTitle().equals(current.getTitle()) && song.getArtist().equals(current.getArtist())
                    && song.getPath().equals(current.getPath())) {
                viewHolder.playingIcon.setVisibility(View.VISIBLE);
                // isPlaying chooses between the animated raw icon and the static inactive
                // drawable.
                if (current.isPlaying()) {
                    viewHolder.playingIcon.setContentDescription("Gif");
                    // The GIF is loaded from the raw resource with its source cached on disk.
                    // dontAnimate and dontTransform turn off Glide's crossfade and its
                    // transformations.
                    Glide.with(context).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(viewHolder.playingIcon);
                } else {
                    viewHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                }
            } else {
                // GONE removes the icon's space on rows that do not match.
                viewHolder.playingIcon.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private static class SongViewHolder {

        ImageView cover;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageView playingIcon;
    }

    private static class SongAdViewHolder {

        ViewGroup container;
    }
}

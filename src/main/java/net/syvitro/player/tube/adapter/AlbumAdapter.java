/*
 * Feeds a RecyclerView from one mixed list of AlbumInfo entries and NativeExpressAdView objects.
 * AdUtils.isAdAt supplies the view type for each position. Type 1 gets an ad row whose root view
 * hosts the ad object, and any other type gets an album row with cover, name and artist.
 * onCreateViewHolder and onBindViewHolder switch on the same type values, so the holder cast in
 * the bind step matches the holder that was created.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.model.AlbumInfo;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Object> items; //albums and NativeExpressAdView
    private Context context;

    public AlbumAdapter(Context context, List<Object> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        return AdUtils.isAdAt(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 1:
                AlbumAdViewHolder adHolder = (AlbumAdViewHolder) holder;
                ViewGroup group = (ViewGroup) adHolder.itemView;
                // A recycled ad row may still hold a different ad, so its old child is dropped
                // first.
                group.removeAllViews();

                NativeExpressAdView template = (NativeExpressAdView) items.get(position);
                ViewGroup parent = (ViewGroup) template.getParent();

                // An Android view can have only one parent, so an ad still attached to another row
                // is detached there; addView would throw otherwise.
                if (parent != null)
                    parent.removeView(template);

                group.addView(template);

                break;

            default:
                AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
                AlbumInfo album = (AlbumInfo) items.get(position);
                // Glide shows the default album drawable while loading, and again if the artwork
                // URI fails to load.
                Glide.with(context).load(album.getArtworkUri()).placeholder(R.drawable.ic_img_album_default)
                        .error(R.drawable.ic_img_album_default).into(viewHolder.cover);
                viewHolder.titleView.setText(album.getName());
                viewHolder.artistView.setText(album.getArtist());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 1:
                // The ad layout's root is itself the container that onBindViewHolder fills, so
                // AlbumAdViewHolder keeps no child references.
                View nativeAdsView2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout_2, parent, false);
                holder = new AlbumAdViewHolder(nativeAdsView2);
                break;

            default:
                View albumView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
                holder = new AlbumViewHolder(albumView);
        }

        return holder;
    }

    protected static class AlbumAdViewHolder extends RecyclerView.ViewHolder {

        public AlbumAdViewHolder(View view) {
            super(view);
        }
    }

    protected static class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView titleView, artistView;

        public AlbumViewHolder(View v) {
            super(v);
            cover = (ImageView) v.findViewById(R.id.iv_item_album_art);
            titleView = (TextView) v.findViewById(R.id.tv_item_album_name);
            artistView = (TextView) v.findViewById(R.id.tv_item_album_info);
        }
    }
}

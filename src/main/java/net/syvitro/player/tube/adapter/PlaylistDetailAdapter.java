/*
 * Binds a list that mixes songs with native ad views to a RecyclerView showing one playlist's
 * tracks; AdUtils.isAdAt picks the layout for each row. Song rows show artwork, text and duration.
 * They also show a playing indicator when AppState holds state 3 and a QueryParams matching this
 * song and playlist. Each row's more button opens an anchored popup whose remove option either
 * shows a toast or deletes the track via PlaylistDao. After a delete it shrinks the shared list,
 * then either has the FavoriteFragment reload or re-lays out the ads and rebinds all rows.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.FavoriteFragment;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.SongLibrary;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;

public class PlaylistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are Song or NativeExpressAdView objects, as the casts show. The list is the caller's
     * own object, so removals here change it for the caller as well.
     */
    private List<Object> songs;
    private Context context;
    /**
     * Compared with the current QueryParams' playlist id, and passed to PlaylistDao when a track
     * is deleted.
     */
    private String playlistId;
    /**
     * Only the last popup opened is kept, so it can be dismissed before a new one opens.
     */
    private PopupWindow popupWindow;
    /**
     * Asked to reload when a removal empties the list.
     */
    private FavoriteFragment listener;

    public PlaylistDetailAdapter(Context context,
                                 FavoriteFragment listener,
                                 List<Object> songs,
                                 String playlistId) {
        this.songs = songs;
        this.context = context;
        this.listener = listener;
        this.playlistId = playlistId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        RecyclerView.ViewHolder viewHolder = null;
        // Type 1 inflates the ad container and any other value a song row; onBindViewHolder
        // switches on the same values.
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout, parent, false);
                viewHolder = new AdViewHolder(itemView);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_playlist_detail, parent, false);
                viewHolder = new SongViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                // The holder's itemView is a bare container; the ad view is stored in the list and
                // moved into whichever row binds it.
                ViewGroup adLayout = (ViewGroup) ((AdViewHolder) holder).itemView;

                // Drops the ad this recycled container held before.
                adLayout.removeAllViews();

                NativeExpressAdView adView = (NativeExpressAdView) songs.get(position);
                // addView throws if a view already has a parent, so the ad is removed from the row
                // that showed it last.
                if (adView.getParent() != null) {
                    ((ViewGroup) (adView.getParent())).removeView(adView);
                }

                adLayout.addView(adView);
                break;
            default:
                final SongViewHolder songViewHolder = (SongViewHolder) holder;
                // Every type other than 1 is cast to Song; an ad entry here would throw
                // ClassCastException.
                final Song song = (Song) songs.get(position);
                if (song.getBitmap() == null) {
                    // Load the song artwork, with the default image while loading and on failure
                    Glide.with(context)
                            .load(song.getArtwork())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(songViewHolder.avatar);
                } else {
                    // A load started for the song this row showed before would overwrite the bitmap.
                    Glide.clear(songViewHolder.avatar);
                    songViewHolder.avatar.setImageBitmap(song.getBitmap());
                }
                songViewHolder.title.setText(song.getTitle());
                songViewHolder.artist.setText(song.getArtist());
                songViewHolder.duration.setText(AdUtils.parseAndFormatDuration(song.getDuration()));

                // Entry 2 of AppState is read as the current QueryParams. Because &&
                // short-circuits, it is dereferenced only when entry 1 equals 3.
                QueryParams queryParams = (QueryParams) AppState.getInstance().get(2);
                // All five tests must pass: state 3, which is also the value given to
                // SongLibrary.matchesQuery on remove, then equal title, artist, path and playlist
                // id. For example, the same track in a different playlist gets no indicator.
                if ((int) AppState.getInstance().get(1) == 3 &&
                        song.getTitle().equals(queryParams.getTitle()) &&
                        song.getArtist().equals(queryParams.getArtist()) &&
                        song.getPath().equals(queryParams.getPath()) &&
                        playlistId.equals(queryParams.getPlaylistId())) {
                    songViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    if (queryParams.isPlaying()) {
                        songViewHolder.playingIcon.setContentDescription("Gif");
                        // Animated playing indicator
                        Glide.with(context)
                                .load(R.raw.playing_icon)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .dontAnimate()
                                .dontTransform()
                                .into(songViewHolder.playingIcon);
                    } else {
                        // When paused, a still image is shown in place of the gif.
                        songViewHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    // GONE hides the icon on rows that were recycled from the playing song.
                    songViewHolder.playingIcon.setVisibility(View.GONE);
                }

                // Captures this bind's song and position; setting a fresh listener on each bind
                // stops a recycled row from acting on its old song.
                songViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.startAnimation(UiConstants.fadeAnimation);
                        showPopupMenu(view, song, position);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Ad entries are counted as rows too.
        return songs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Both view creation and binding use this value, so 1 must only be returned where the list
        // holds a NativeExpressAdView.
        return AdUtils.isAdAt(songs, position);
    }

    private void showPopupMenu (View anchor, final Song song, final int position) {
        // Closes any popup still open, so tapping another more button never stacks two.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        // No parent is given because the PopupWindow becomes the view's container.
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_pl_detail, null);
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // Older platform versions dismiss a PopupWindow on an outside touch only if it has a
        // background, hence the transparent drawable.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView ivArrowUp = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_up);
        ImageView ivArrowDown = (ImageView) popupView.findViewById(R.id.pw_pl_detail_arrow_down);
        int[] anchorPos = new int[2];
        // Screen coordinates, so they can be compared with the display height below.
        anchor.getLocationOnScreen(anchorPos);
        Rect anchorRect = new Rect();
        anchorRect.left = anchorPos[0];
        anchorRect.top = anchorPos[1];
        anchorRect.right = anchorRect.left + anchor.getWidth();
        anchorRect.bottom = anchorRect.top + anchor.getHeight();
        // The cast requires the context to be a MainActivity; the metrics give the display height
        // in pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int threshold = (int) context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        // Both values are pixels for this screen, truncated to int. With threshold 300 and a
        // 48-pixel button, any button top above 348 sends the popup below.
        int height = (int) context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // Show below the anchor when there is too little room above it
        if (anchorRect.top < threshold + anchor.getHeight()) {
            // Below: TOP gravity measures y from the screen top, putting the popup's top one arrow
            // height above the button's bottom; for example, bottom 148 and arrow 20 give 128. x
            // insets the popup from the right edge by half the button width.
            ivArrowDown.setVisibility(View.GONE);
            ivArrowUp.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, anchor.getWidth() / 2, anchorRect.bottom - height);
        } else {
            // Above: BOTTOM gravity measures y from the screen bottom. With 1920 pixels, top 1000
            // and arrow 20, y is 900, placing the popup's bottom at 1020, just inside the button.
            ivArrowDown.setVisibility(View.VISIBLE);
            ivArrowUp.setVisibility(View.GONE);
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.RIGHT, anchor.getWidth() / 2, metrics.heightPixels - anchorRect.top - height);
        }

        LinearLayout removeOption = (LinearLayout) popupView.findViewById(R.id.pw_pl_detail_remove);
        removeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();
                // If SongLibrary matches the song with value 3 for this playlist, nothing is
                // deleted and a centred toast is shown instead.
                if (SongLibrary.matchesQuery(song.getTitle(), song.getArtist(),
                        song.getPath(), playlistId, 3)) {
                    Toast toast = Toast.makeText(
                            context,
                            R.string.msg_song_playing_song_remove,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Removes the track by title from this playlist, then removes the list entry
                    // at the position recorded at bind time.
                    PlaylistDao.getInstance(context).deleteTrack(song.getTitle(), playlistId);
                    songs.remove(position);
                    // Once the list is empty, the fragment reloads rather than the adapter
                    // notifying.
                    if (songs.size() == 0) {
                        listener.reload();
                    } else if (songs.size() == 1) {
                        songs.remove(0);
                        listener.reload();
                    } else {
                        // With two or more items remaining, the ads are re-laid out and the whole
                        // list is rebound, because every position after the removed one has moved.
                        AdUtils.removeAdsAndReinsert(songs);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Finds the row's child views once, so rebinding a recycled row skips the view lookups.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar, playingIcon;
        TextView title, artist, duration;
        ImageButton moreButton;

        public SongViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.iv_item_pl_detail_avatar);
            title = (TextView) itemView.findViewById(R.id.tv_item_pl_detail_title);
            artist = (TextView) itemView.findViewById(R.id.tv_item_pl_detail_artist);
            duration = (TextView) itemView.findViewById(R.id.tv_item_pl_detail_duration);
            playingIcon = (ImageView) itemView.findViewById(R.id.iv_item_pl_detail_playing);
            moreButton = (ImageButton) itemView.findViewById(R.id.ib_item_pl_detail_more);
        }
    }

    /**
     * Carries no views; its itemView is the container that onBindViewHolder fills with an ad.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

}

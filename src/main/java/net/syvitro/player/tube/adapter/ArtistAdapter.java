/*
 * Lists artists mixed with native ads in a RecyclerView and lets the user delete all songs of an
 * artist. Each artist row works out its album and song counts from SongLibrary.getSongsByArtist on
 * every bind. Its more button opens a popup placed above or below the button. The popup's delete
 * action first asks SongLibrary.matchesQuery whether any of the artist's songs matches, and if
 * none does, it asks for confirmation. The confirmed path deletes files, updates the shared song
 * list in AppState, trims this adapter's items and tells MainActivity which tabs to reload.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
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
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.model.ArtistInfo;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.MediaFileUtils;
import net.syvitro.player.tube.tasks.SongLibrary;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Object> items;
    private Context context;
    /**
     * Holds the last popup shown, so opening another menu dismisses the earlier one and the delete
     * handler can close it.
     */
    private PopupWindow popupWindow;

    public ArtistAdapter(Context context, List<Object> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Counts distinct album names among the artist's songs by keeping a list of names already
     * seen; songs on albums A, B and A give 2. The contains check scans the list, so the cost
     * grows with the square of the song count.
     */
    private int countAlbums(String artist) {
        List<String> albums = new ArrayList<>();
        List<Song> songList = SongLibrary.getSongsByArtist(artist);

        for (int i = 0; i < songList.size(); i++) {
            Song song = songList.get(i);
            if (!albums.contains(song.getAlbum())) {
                albums.add(song.getAlbum());
            }
        }

        return albums.size();
    }

    private int countSongs(String artist) {
        return SongLibrary.getSongsByArtist(artist).size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A type of 1 marks an ad slot, and both onCreateViewHolder and onBindViewHolder rely on
        // that value.
        return AdUtils.isAdAt(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int index) {

        switch (getItemViewType(index)) {
            case 1:
                ArtistAdViewHolder adHolder = (ArtistAdViewHolder) holder;
                ViewGroup group = (ViewGroup) adHolder.itemView;
                // The recycled container is emptied and the ad is detached from any earlier
                // parent, because a view accepts only one parent.
                group.removeAllViews();

                NativeExpressAdView template = (NativeExpressAdView) items.get(index);
                ViewGroup parent = (ViewGroup) template.getParent();

                if (parent != null)
                    parent.removeView(template);

                group.addView(template);

                break;

            default:
                ArtistViewHolder viewHolder = (ArtistViewHolder) holder;
                final ArtistInfo artist = (ArtistInfo) items.get(index);

                Glide.with(context).load(artist.getArtworkUri()).placeholder(R.drawable.ic_img_artist_default)
                        .error(R.drawable.ic_img_artist_default).into(viewHolder.cover);
                viewHolder.nameView.setText(artist.getName());

                // The counts and their wording are rebuilt on every bind, and both 0 and 1 take
                // the singular string. For 1 album and 3 songs, the text is 1 followed by
                // info_album_one, a comma, then 3 followed by info_song_multi.
                int albumCount = countAlbums(artist.getName());
                String text = albumCount + " ";

                if (albumCount <= 1)
                    text = text + context.getResources().getString(R.string.info_album_one);
                else
                    text = text + context.getResources().getString(R.string.info_album_multi);

                int songCount = countSongs(artist.getName());
                String songText = songCount + " ";

                if (songCount <= 1)
                    songText = songText + context.getResources().getString(R.string.info_song_one);
                else
                    songText = songText + context.getResources().getString(R.string.info_song_multi);

                text = text + ", " + songText;

                viewHolder.infoView.setText(text);
                // The listener is replaced on every bind and captures this bind's artist and
                // index. That index later feeds items.remove in confirmDeleteArtist.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(UiConstants.fadeAnimation);
                        showArtistMenu(v, artist, index);
                    }
                });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 1:
                View nativeAdsView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout, parent, false);
                holder = new ArtistAdViewHolder(nativeAdsView);
                break;

            default:
                View artistView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
                holder = new ArtistViewHolder(artistView);
        }

        return holder;
    }

    private void showArtistMenu(View v, final ArtistInfo artist, final int index) {
        // Dismissing the previous popup keeps at most one artist menu on screen.
        if (popupWindow != null)
            popupWindow.dismiss();

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.popup_more_artist, null);

        // The content is inflated without a parent, so the popup sizes itself to wrap it.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // The popup has a background drawable so touches outside it dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView up = (ImageView) content.findViewById(R.id.pw_artist_arrow_up);
        ImageView down = (ImageView) content.findViewById(R.id.pw_artist_arrow_down);

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // The more button's bounds in screen coordinates decide where the popup fits.
        Rect anchorRect = new Rect
                (location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());

        // The display height is needed for the placement above the button, and the cast below
        // requires the context to be a MainActivity.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float heightZone = context.getResources().getDimension(R.dimen.dp_popup_threshold_one_item);
        float arrowSize = context.getResources().getDimension(R.dimen.dp_popup_arrow);

        // If the button's top lies within heightZone plus the button's own height of the screen
        // top, the popup opens below it with the up arrow; otherwise it opens above with the down
        // arrow. Either way, the popup's right edge sits half a button width from the screen's
        // right edge.
        if (anchorRect.top < (int) heightZone + v.getHeight()) {
            down.setVisibility(View.GONE);
            up.setVisibility(View.VISIBLE);

            // With TOP gravity, the y offset is the popup's top: the button's bottom minus
            // arrowSize, so the arrow overlaps the button.
            popupWindow.showAtLocation(v, Gravity.TOP | Gravity.RIGHT,
                    v.getWidth() / 2, anchorRect.bottom - (int) arrowSize);
        } else {
            down.setVisibility(View.VISIBLE);
            up.setVisibility(View.GONE);

            // With BOTTOM gravity, the y offset counts up from the screen bottom. On a 1920-pixel
            // screen, with the button's top at 1000 and arrowSize 24, the offset is 896, which
            // puts the popup's bottom edge at 1024, just below the button's top.
            popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT,
                    v.getWidth() / 2, metrics.heightPixels - anchorRect.top - (int) arrowSize);
        }

        final LinearLayout deleteButton = (LinearLayout) content.findViewById(R.id.pw_artist_delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // The popup closes before either outcome, so the toast or the dialog shows without
                // it.
                popupWindow.dismiss();

                // Deletion is refused if any of the artist's songs matches
                // SongLibrary.matchesQuery with these arguments, and the loop stops at the first
                // match.
                List<Song> songs = SongLibrary.getSongsByArtist(artist.getName());
                boolean isPlaying = false;

                for (int i = 0; i < songs.size(); i++) {
                    Song item = songs.get(i);
                    if (SongLibrary.matchesQuery(item.getTitle(), item.getArtist(),
                            item.getPath(), "", 2)) {
                        isPlaying = true;
                        break;
                    }
                }

                if (isPlaying) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete_artist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    confirmDeleteArtist(artist, index);
                }
            }
        });
    }

    private void confirmDeleteArtist(final ArtistInfo artist, final int pos) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_delete_artist)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Song> songs = SongLibrary.getSongsByArtist(artist.getName());
                        int songIndex;
                        // Slot 0 of AppState holds the shared song list. It is changed in place
                        // below and written back afterwards.
                        List<Song> songList = (List<Song>) AppState.getInstance().get(0);
                        boolean success = !songs.isEmpty();

                        // Each song is deleted on disk and, once gone, removed from the shared
                        // list. One failed deletion makes success false, and an empty song list
                        // leaves it false.
                        for (songIndex = 0; songIndex < songs.size(); songIndex++) {
                            // Delete the songEntity on disk
                            if (MediaFileUtils.deleteSong(context, songs.get(songIndex)))
                                SongLibrary.removeSong(songs.get(songIndex), songList);
                            else
                                success = false;
                        }

                        // Removes the entry at the index captured when this artist's row was
                        // bound.
                        items.remove(pos);
                        // If no entries remain, flagTab(3) is called without notifying
                        // this adapter. If one entry remains, it is removed first and the same
                        // call follows. Otherwise the list goes through
                        // AdUtils.removeAdsAndReinsert and is fully redrawn.
                        if (items.size() == 0) {
                            ((MainActivity) context).flagTab(3);
                        } else if (items.size() == 1) {
                            items.remove(0);
                            ((MainActivity) context).flagTab(3);
                        } else {
                            // AdUtils.removeAdsAndReinsert reworks the list in place before
                            // notifyDataSetChanged redraws every row, since every position after
                            // pos has shifted.
                            AdUtils.removeAdsAndReinsert(items);
                            notifyDataSetChanged();
                        }

                        // Save the list of songs to be consistent
                        AppState.getInstance().put(0, songList);

                        // Inform other tabs of data change
                        ((MainActivity) context).markOtherTabs(3);

                        // Delete the songs whose files are gone from the respective playlists
                        for (int i = 0; i < songs.size(); i++)
                            if (!new File(songs.get(i).getPath()).exists())
                                SongLibrary.removeSongFromPlaylists(context, songs.get(i).getTitle());

                        if (success) {
                            Toast.makeText(context, R.string.msg_delete_artist_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.msg_delete_artist_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog, do nothing
                    }
                })
                .create().show();
    }

    /**
     * Holds the artist row's views, which are looked up once when the holder is created.
     */
    static class ArtistViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView nameView, infoView;
        ImageButton moreButton;

        public ArtistViewHolder(View v) {
            super(v);
            cover = (ImageView) v.findViewById(R.id.iv_item_artist_art);
            nameView = (TextView) v.findViewById(R.id.tv_item_artist_name);
            infoView = (TextView) v.findViewById(R.id.tv_item_artist_info);
            moreButton = (ImageButton) v.findViewById(R.id.ib_item_artist_more);
        }
    }

    protected static class ArtistAdViewHolder extends RecyclerView.ViewHolder {

        public ArtistAdViewHolder(View view) {
            super(view);
        }
    }

}

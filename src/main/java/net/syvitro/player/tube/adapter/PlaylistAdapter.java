/*
 * Binds a mixed list of playlist entries (CoverArt) and native ad views to a RecyclerView,
 * choosing each row's type through AdUtils.isAdAt and inflating either an ad card or a playlist
 * row. Each playlist row shows its art, its name and a song count read from PlaylistDao, and its
 * more button opens a popup placed above or below the button. The popup's rename and delete
 * options are refused while isPlaylistPlaying finds a match; otherwise they open dialogs that
 * write through PlaylistDao and change the items list in place. Only the newest popup is kept,
 * because opening one dismisses the previous one held in popupWindow.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.PlaylistPreviewFragment;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.SongLibrary;

/**
 * Show the list of playlists
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed to the constructor, not a copy, holding CoverArt entries and
     * NativeExpressAdView objects in display order; deletes remove from it directly, so the caller
     * sees the change.
     */
    private List<Object> items;
    private Context context;
    /**
     * The newest popup, kept so the next showPopupMenu call can dismiss it and so the option
     * handlers can close it.
     */
    private PopupWindow popupWindow;
    /**
     * Asked to reload the playlists when a delete leaves zero or one entries in items.
     */
    private PlaylistPreviewFragment callback;

    public PlaylistAdapter(Context context, PlaylistPreviewFragment callback, List<Object> playlists) {
        this.items = playlists;
        this.context = context;
        this.callback = callback;
    }

    /**
     * itemRoot is the view that was clicked, which onBindViewHolder passes as the row's more
     * button; its screen bounds decide whether the popup opens below it with the up arrow or above
     * it with the down arrow.
     */
    private void showPopupMenu(final View itemRoot, final CoverArt playlist, final int itemPosition) {
        if (popupWindow != null)
            popupWindow.dismiss();

        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_playlist, null, false);

        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView arrowUp = (ImageView) popupView.findViewById(R.id.pw_playlist_arrow_up);
        ImageView arrowDown = (ImageView) popupView.findViewById(R.id.pw_playlist_arrow_down);

        int[] xyLocation = new int[2];
        itemRoot.getLocationOnScreen(xyLocation);

        Rect rootRect = new Rect();
        rootRect.left = xyLocation[0];
        rootRect.top = xyLocation[1];
        rootRect.right = rootRect.left + itemRoot.getWidth();
        rootRect.bottom = rootRect.top + itemRoot.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Example: if dp_popup_threshold_one_item resolves to 48 px, thresholdHeight is 96 px.
        int thresholdHeight = (int) context.getResources()
                .getDimension(R.dimen.dp_popup_threshold_one_item) * 2;
        int windowDiff = (int) context.getResources()
                .getDimension(R.dimen.dp_popup_arrow);

        // Continuing the example with a 60 px tall button whose top is at 120 px: 120 < 96 + 60,
        // so the popup goes below the button, where there is room, instead of above it.
        if (rootRect.top < (thresholdHeight + itemRoot.getHeight())) {
            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);
            // With TOP gravity the y offset counts from the top of the screen, so bottom minus
            // windowDiff makes the popup start windowDiff above the button's lower edge, letting
            // the up arrow overlap the button; with the example, y = 180 - windowDiff.
            popupWindow.showAtLocation(itemRoot, Gravity.TOP | Gravity.RIGHT, itemRoot.getWidth() / 2, rootRect.bottom - windowDiff);
        } else {
            arrowDown.setVisibility(View.VISIBLE);
            arrowUp.setVisibility(View.GONE);
            // With BOTTOM gravity the y offset counts up from the bottom of the screen, so
            // heightPixels minus the button's top puts the popup's lower edge at the button's top,
            // shifted down by windowDiff for the down arrow.
            popupWindow.showAtLocation(itemRoot, Gravity.BOTTOM | Gravity.RIGHT, itemRoot.getWidth() / 2, metrics.heightPixels - rootRect.top - windowDiff);
        }

        LinearLayout renameOption = (LinearLayout) popupView.findViewById(R.id.pw_playlist_rename);
        renameOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                // The check runs against the playlist's current key, after the popup is already
                // dismissed, so a refusal only shows a toast.
                if (isPlaylistPlaying(playlist.getKey())) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // itemPosition is the adapter position captured when the row was bound.
                    showRenameDialog(playlist, itemPosition);
                }
            }
        });

        LinearLayout deleteOption = (LinearLayout) popupView.findViewById(R.id.pw_playlist_delete);
        deleteOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                if (isPlaylistPlaying(playlist.getKey())) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showDeleteDialog(playlist, itemPosition);
                }
            }
        });
    }

    /**
     * Prefills the current name, forces the soft keyboard open, and on Save checks for an empty
     * name, then a name clash, before renaming through PlaylistDao.
     */
    private void showRenameDialog(final CoverArt playlist, final int itemPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_playlist);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(playlist.getKey());
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open here, so each button path hides it again through
        // hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);

        builder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Check for empty input
                String newPlaylistName = input.getText().toString();
                // AlertDialog closes after any button press, so on an empty name the user only
                // sees the toast and must reopen the dialog.
                if (newPlaylistName.isEmpty()) {
                    Toast toast = Toast.makeText(context, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    return;
                }

                // Default playlist name
                if (newPlaylistName.equals("Favorites")) {
                    // Only the exact text "Favorites" is lowered to "favorites" before the clash
                    // check; other casings such as "FAVORITES" pass through unchanged.
                    newPlaylistName = newPlaylistName.toLowerCase();
                }

                // Check for name conflict
                if (!playlistNameExists(newPlaylistName)) {

                    // Rename
                    PlaylistDao.getInstance(context).renamePlaylist(playlist.getKey(), newPlaylistName);
                    // The in-memory key is updated after the database rename so that rebinding
                    // this row shows the new name; notifyItemChanged redraws only that position.
                    playlist.setKey(newPlaylistName);
                    notifyItemChanged(itemPosition);

                } else {
                    Toast toast = Toast.makeText(context, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dismiss listener runs however the dialog closes, including Back or an
                // outside tap, so the keyboard state in AdUtils is reset on every exit.
                AdUtils.setKeyboardVisible((MainActivity) context, false);
            }
        });

        builder.show();
    }

    /**
     * Loads the playlist's tracks and asks SongLibrary.matchesQuery about each one with the
     * playlist name and kind 4, stopping at the first true; a playlist with no tracks returns
     * false.
     */
    private boolean isPlaylistPlaying(String playlistName) {
        boolean playing = false;

        List<Song> songs = PlaylistDao.getInstance(context).getTracks(playlistName);
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            playing = SongLibrary.matchesQuery(song.getTitle(), song.getArtist(), song.getPath(), playlistName, 4);
            if (playing) {
                break;
            }
        }
        return playing;
    }

    /**
     * The default-playlist guard sits inside the Yes handler, so the confirmation is shown even
     * for "Favorites" and the refusal comes after it.
     */
    private void showDeleteDialog(final CoverArt playlist, final int itemPosition) {

        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_delete_playlist)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String playlistName = playlist.getKey();
                        if ("Favorites".equals(playlistName)) {
                            Toast toast = Toast.makeText(context, R.string.msg_cannot_delete_default_playlist, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }

                        // Delete playlist
                        PlaylistDao.getInstance(context).deletePlaylist(playlistName);

                        // Example with items [ad, A, B] and A deleted at position 1: items becomes
                        // [ad, B], the size is 2, and the last branch runs.
                        items.remove(itemPosition);
                        // If nothing is left the fragment reloads; if exactly one entry is left,
                        // that entry is dropped too before reloading, so the fragment starts again
                        // from an empty list.
                        if (items.size() == 0) {
                            callback.reloadPlaylists();
                        } else if (items.size() == 1) {
                            items.remove(0);
                            callback.reloadPlaylists();
                        } else {
                            // Removing a row shifts every later position, so the ads are placed
                            // again by AdUtils and the whole list is redrawn rather than one item.
                            AdUtils.removeAdsAndReinsert(items);
                            notifyDataSetChanged();
                        }

                        Toast.makeText(context, R.string.msg_delete_playlist_ok, Toast.LENGTH_SHORT).show();

                    }
                }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Compares the exact, case-sensitive key of each CoverArt entry; ad entries fail the cast and
     * the empty catch skips them. Example: with keys "Rock" and "Jazz", "jazz" returns false.
     */
    private boolean playlistNameExists(String playlistName) {

        // Check in-memory
        boolean exist = false;
        for (int i = 0; i < items.size(); i++) {
            try {
                String name = ((CoverArt) items.get(i)).getKey();
                if (playlistName.equals(name)) {
                    exist = true;
                    break;
                }
            } catch (Exception e) {
            }
        }
        return exist;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A value of 1 marks an ad row in onCreateViewHolder and onBindViewHolder; any other value
        // gives a playlist row.
        return AdUtils.isAdAt(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                AdViewHolder adHolder = (AdViewHolder) holder;

                // Remove NativeExpressAdView from parent view if already added
                ViewGroup adCardView = (ViewGroup) adHolder.itemView;
                // A recycled card may still hold the ad it showed before, so it is emptied first.
                adCardView.removeAllViews();

                // Set NativeExpressAdView
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // An ad view can have only one parent, and addView throws if it is still attached
                // to another card, so it is detached from its old card first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adCardView.addView(adView);
                break;

            default:
                PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
                final CoverArt playlist = (CoverArt) items.get(position);
                // With no in-memory bitmap Glide loads getData(), showing the default playlist
                // image while loading and on error.
                if (playlist.getBitmap() == null) {
                    Glide.with(context)
                            .load(playlist.getData())
                            .placeholder(R.drawable.ic_img_playlist_default)
                            .error(R.drawable.ic_img_playlist_default)
                            .into(playlistHolder.artView);
                } else {
                    // A load started for the playlist this row showed before would overwrite the bitmap.
                    Glide.clear(playlistHolder.artView);
                    playlistHolder.artView.setImageBitmap(playlist.getBitmap());
                }
                playlistHolder.nameView.setText(playlist.getKey());

                // The count is read from PlaylistDao on every bind. Example: 0 and 1 both use
                // info_song_one (for example "0 " plus that string), while 3 uses info_song_multi.
                int totalSongs = PlaylistDao.getInstance(context).countTracks(playlist.getKey());
                String totalSongsStr = totalSongs + " ";
                if (totalSongs <= 1) {
                    totalSongsStr = totalSongsStr + context.getResources().getString(R.string.info_song_one);
                } else {
                    totalSongsStr = totalSongsStr + context.getResources().getString(R.string.info_song_multi);
                }
                playlistHolder.infoView.setText(totalSongsStr);

                // The position as of this bind; the popup actions use it as an index into items.
                final int itemPosition = position;

                playlistHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(UiConstants.fadeAnimation);
                        showPopupMenu(v, playlist, itemPosition);
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the ad card; every other value inflates a playlist row.
        switch (viewType) {
            case 1:
                View adItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                return new AdViewHolder(adItemView);
        }
        View dataItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(dataItemView);
    }

    /**
     * View holder for ads
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * The card stays empty until onBindViewHolder adds the ad view to it.
         */
        public AdViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Playlist item view holder
     */
    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView artView;
        TextView nameView;
        TextView infoView;
        ImageButton moreButton;

        /**
         * Looks up the four child views once, so binding does not repeat findViewById for each
         * row.
         */
        public PlaylistViewHolder(View itemView) {
            super(itemView);
            artView = (ImageView) itemView.findViewById(R.id.iv_playlist_art);
            nameView = (TextView) itemView.findViewById(R.id.tv_playlist_name);
            infoView = (TextView) itemView.findViewById(R.id.tv_playlist_info);
            moreButton = (ImageButton) itemView.findViewById(R.id.ib_item_playlist_more);
        }
    }
}

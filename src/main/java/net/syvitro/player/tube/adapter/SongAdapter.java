/*
 * Binds a mixed list of Song entries and native ad views to a RecyclerView for one list kind,
 * given by listKind. Song rows show art, title, artist, a formatted duration and a playing
 * indicator worked out from values kept in AppState. A row's more button opens a popup offering
 * add to playlist, add to favorites, rename and delete. Rename and delete are refused when
 * SongLibrary.matchesQuery reports a match for this list kind; otherwise they change the file
 * through MediaFileUtils, update the song list in AppState and the playlists through SongLibrary,
 * then flag MainActivity tabs through refreshTab.
 */
package net.syvitro.player.tube.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.activities.SongToPlaylistActivity;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.MediaFileUtils;
import net.syvitro.player.tube.tasks.SongLibrary;

/**
 * Show the list of songs
 */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed to the constructor, not a copy, holding Song entries and NativeExpressAdView
     * objects in display order; deletes remove from it directly.
     */
    private List<Object> items;
    private Context context;
    /**
     * Passed to SongLibrary.matchesQuery, compared with the playing kind in AppState, and used by
     * refreshTab to choose which tab to flag.
     */
    private int listKind;
    /**
     * The newest popup, dismissed when another opens and closed by each option handler.
     */
    private PopupWindow popupWindow;

    public SongAdapter(Context context, List<Object> songs, int listKind) {
        this.items = songs;
        this.context = context;
        this.listKind = listKind;
    }

    /**
     * List kinds 0 to 2 (songs, album, artist) mark tabs 0, 2 and 3; any other kind leaves the tabs
     * untouched. The context must be a MainActivity.
     */
    private void refreshTab() {
        if (listKind == 0) {
            ((MainActivity) context).flagTab(0);
            ((MainActivity) context).markOtherTabs(0);
        } else if (listKind == 1) {
            ((MainActivity) context).flagTab(2);
            ((MainActivity) context).markOtherTabs(2);
        } else if (listKind == 2) {
            ((MainActivity) context).flagTab(3);
            ((MainActivity) context).markOtherTabs(3);
        }
    }

    /**
     * Places the popup the same way the playlist adapter does, but the threshold is four times the
     * one-item dimension. Example: 48 px gives 192 px; with a 48 px button whose top is at 200 px,
     * 200 < 240, so the popup opens below the button with the up arrow.
     */
    private void showPopupMenu(final View itemRoot, final Song song, final int itemPosition) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_more_song, null, false);

        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView arrowUp = (ImageView) popupView.findViewById(R.id.pw_song_arrow_up);
        ImageView arrowDown = (ImageView) popupView.findViewById(R.id.pw_song_arrow_down);

        int[] xyLocation = new int[2];
        itemRoot.getLocationOnScreen(xyLocation);

        Rect rootRect = new Rect();
        rootRect.left = xyLocation[0];
        rootRect.top = xyLocation[1];
        rootRect.right = rootRect.left + itemRoot.getWidth();
        rootRect.bottom = rootRect.top + itemRoot.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int thresholdHeight = (int) context.getResources()
                .getDimension(R.dimen.dp_popup_threshold_one_item) * 4;
        int windowDiff = (int) context.getResources()
                .getDimension(R.dimen.dp_popup_arrow);

        if (rootRect.top < (thresholdHeight + itemRoot.getHeight())) {
            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);
            popupWindow.showAtLocation(itemRoot, Gravity.TOP | Gravity.RIGHT, itemRoot.getWidth() / 2, rootRect.bottom - windowDiff);
        } else {
            arrowDown.setVisibility(View.VISIBLE);
            arrowUp.setVisibility(View.GONE);
            popupWindow.showAtLocation(itemRoot, Gravity.BOTTOM | Gravity.RIGHT, itemRoot.getWidth() / 2, metrics.heightPixels - rootRect.top - windowDiff);
        }

        LinearLayout addToPlaylistOption = (LinearLayout) popupView.findViewById(R.id.pw_song_add_playlist);
        addToPlaylistOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                Intent intent = new Intent(context, SongToPlaylistActivity.class);
                // The extra carries a new Song built from id, title, artist, album, duration and
                // path under the key SELECTED_SONG, rather than the row's own object.
                intent.putExtra("SELECTED_SONG", new Song(song.getId(), song.getTitle(), song.getArtist(), song.getAlbum(), song.getDuration(), song.getPath()));
                context.startActivity(intent);
            }
        });

        LinearLayout addToFavoritesOption = (LinearLayout) popupView.findViewById(R.id.pw_song_add_favorite);
        addToFavoritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                addToFavorites(song);
            }
        });

        LinearLayout renameOption = (LinearLayout) popupView.findViewById(R.id.pw_song_rename);
        renameOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                // The empty string fills the playlist-name argument and this adapter's listKind is
                // the kind; a true result blocks the rename with a toast.
                boolean playing = SongLibrary.matchesQuery(song.getTitle(), song.getArtist(), song.getPath(), "", listKind);
                if (playing) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_rename, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showRenameDialog(song);
                }
            }
        });

        LinearLayout deleteOption = (LinearLayout) popupView.findViewById(R.id.pw_song_delete);
        deleteOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                popupWindow.dismiss();

                // The same check guards delete, so a song that matches cannot be removed from this
                // list.
                boolean playing = SongLibrary.matchesQuery(song.getTitle(), song.getArtist(), song.getPath(), "", listKind);
                if (playing) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_playing_song_delete, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    showDeleteDialog(song, itemPosition);
                }
            }
        });
    }

    /**
     * Creates the "Favorites" playlist when getPlaylist returns null, then adds the song as a
     * one-item list, shows a toast and flags tab 1 in MainActivity.
     */
    private void addToFavorites(Song song) {
        String playlistName = "Favorites";
        if (PlaylistDao.getInstance(context).getPlaylist(playlistName) == null) {
            PlaylistDao.getInstance(context)
                    .createPlaylist(playlistName);
        }

        // Add to playlist
        List<Song> selectedSongs = new ArrayList<>();
        selectedSongs.add(song);
        PlaylistDao.getInstance(context).addTracks(selectedSongs, playlistName);

        // Notify user
        Toast toast = Toast.makeText(context, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        ((MainActivity) context).flagTab(1);
    }

    /**
     * Steps after confirming: delete the file, remove the song from the list in AppState slot 0
     * and store it back, remove it from playlists by title, drop the row, then refreshTab. The
     * in-memory steps run even when the file delete fails; deleted only chooses which toast is
     * shown.
     */
    private void showDeleteDialog(final Song selectedSong, final int itemPosition) {

        new AlertDialog.Builder(context)
                .setMessage(R.string.confirm_delete_song)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete song from device
                        boolean deleted = MediaFileUtils.deleteSong(context, selectedSong);

                        // Remove song from memory
                        List<Song> songs = (List<Song>) AppState.getInstance().get(0);
                        // The list read from AppState is changed by SongLibrary and then put back
                        // in the same slot.
                        SongLibrary.removeSong(selectedSong, songs);
                        AppState.getInstance().put(0, songs);

                        // Remove from all playlists
                        SongLibrary.removeSongFromPlaylists(context, selectedSong.getTitle());
                        // itemPosition is the position captured when the row was bound.
                        items.remove(itemPosition);
                        refreshTab();

                        if (deleted) {
                            Toast.makeText(context, R.string.msg_delete_song_ok, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.msg_delete_song_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * Compares the exact, case-sensitive title of each Song entry; ad entries fail the cast and
     * the empty catch skips them. The row being renamed is in the list too, so saving its
     * unchanged title counts as taken.
     */
    private boolean isSongNameTaken(String songName) {

        // Check in-memory
        boolean exist = false;
        for (int i = 0; i < items.size(); i++) {
            try {
                String name = ((Song) items.get(i)).getTitle();
                if (songName.equals(name)) {
                    exist = true;
                    break;
                }
            } catch (Exception e) {
            }
        }
        return exist;
    }

    /**
     * On Save the name is checked in this order: empty, then characters refused by
     * isValidSongName, then a clash with another title in this list; each failure shows a toast
     * and hides the keyboard.
     */
    private void showRenameDialog(final Song selectedSong) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename_song);

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(selectedSong.getTitle());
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
                String songName = input.getText().toString();
                if (songName.isEmpty()) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    return;
                }

                // Check for invalid character
                boolean validatedName = isValidSongName(songName);
                if (!validatedName) {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_invalid, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    return;
                }

                // Check for name conflict
                if (!isSongNameTaken(songName)) {

                    // Hold old title and artist
                    String oldTitle = selectedSong.getTitle();
                    String oldArtist = selectedSong.getArtist();

                    // Rename
                    boolean renamed = MediaFileUtils.renameSong(context, selectedSong, songName);
                    // The rename result only chooses the toast; the in-memory update and
                    // refreshTab below run either way.
                    if (renamed) {
                        Toast.makeText(context, R.string.msg_rename_song_ok, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.msg_rename_song_failed, Toast.LENGTH_SHORT).show();
                    }

                    // Update song in-memory
                    SongLibrary.updateSongInfo(context, oldTitle, oldArtist, selectedSong);

                    refreshTab();
                } else {
                    Toast toast = Toast.makeText(context, R.string.msg_song_name_exist, Toast.LENGTH_SHORT);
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
                // The dismiss listener runs however the dialog closes, so the keyboard state in
                // AdUtils is reset on every exit.
                AdUtils.setKeyboardVisible((MainActivity) context, false);
            }
        });

        builder.show();
    }

    /**
     * Rejects a name containing any of ? : " * | / \ < >. Example: "a/b" returns false at the
     * slash, while "Live at 5" returns true; an empty name returns true, but the caller rejects
     * empty names first.
     */
    private boolean isValidSongName(String songName) {
        boolean valid = true;
        for (int i = 0; i < songName.length(); i++) {
            if ("?:\"*|/\\<>".indexOf(songName.charAt(i)) > -1) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A value of 1 marks an ad row in onCreateViewHolder and onBindViewHolder; any other value
        // gives a song row.
        return AdUtils.isAdAt(items, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                AdViewHolder adHolder = (AdViewHolder) holder;

                // Remove NativeExpressAdView from parent view if already added
                ViewGroup adCardView = (ViewGroup) adHolder.itemView;
                // A recycled card may still hold its previous ad, so it is emptied before the new
                // one is added.
                adCardView.removeAllViews();

                // Set NativeExpressAdView
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);
                // An ad view can have only one parent, and addView throws if it is still attached
                // elsewhere, so it is detached from its old card first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adCardView.addView(adView);
                break;

            default:
                SongViewHolder songHolder = (SongViewHolder) holder;

                // Every row that is not an ad must hold a Song, or this cast throws
                // ClassCastException.
                final Song item = (Song) items.get(position);
                if (item.getBitmap() == null) {
                    Glide.with(context)
                            .load(item.getArtwork())
                            .placeholder(R.drawable.ic_img_song_default)
                            .error(R.drawable.ic_img_song_default)
                            .into(songHolder.artView);
                } else {
                    // A load started for the song this row showed before would overwrite the bitmap.
                    Glide.clear(songHolder.artView);
                    songHolder.artView.setImageBitmap(item.getBitmap());
                }
                songHolder.titleView.setText(item.getTitle());
                songHolder.artistView.setText(item.getArtist());
                // The duration is formatted through AdUtils.parseAndFormatDuration.
                songHolder.durationView.setText(AdUtils.parseAndFormatDuration(item.getDuration()));

                // Show the playing indicator only for the song playing from this kind of list
                QueryParams state = (QueryParams) AppState.getInstance().get(2);
                // The playing list kind comes from AppState slot 1 and is unboxed to int. The
                // indicator shows only when it equals this adapter's listKind.
                int playingKind = (int) AppState.getInstance().get(1);
                // Title, artist and path must all match the values in AppState; a song with the
                // same title and artist but a different path shows no indicator.
                if (playingKind == listKind
                        && item.getTitle().equals(state.getTitle())
                        && item.getArtist().equals(state.getArtist())
                        && item.getPath().equals(state.getPath())) {
                    songHolder.playingIcon.setVisibility(View.VISIBLE);
                    // isPlaying chooses between the animated playing_icon and the static inactive
                    // drawable.
                    if (state.isPlaying()) {
                        // The content description is set to "Gif" whenever the animated icon is
                        // loaded.
                        songHolder.playingIcon.setContentDescription("Gif");
                        Glide.with(context)
                                .load(R.raw.playing_icon)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .dontAnimate()
                                .dontTransform()
                                .into(songHolder.playingIcon);
                    } else {
                        songHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    // Hiding the icon here also clears an indicator left on a recycled row by an
                    // earlier song.
                    songHolder.playingIcon.setVisibility(View.GONE);
                }

                // The song and the position from this bind are captured by the more-button
                // listener and passed on to the popup actions.
                final int itemPosition = position;

                songHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(UiConstants.fadeAnimation);
                        showPopupMenu(v, item, itemPosition);
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the ad card; every other value inflates a song row.
        switch (viewType) {
            case 1:
                View adItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_layout, parent, false);
                return new AdViewHolder(adItemView);
        }

        View dataItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(dataItemView);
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
     * Song item view holder
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        ImageView artView;
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageView playingIcon;
        ImageButton moreButton;

        /**
         * Looks up the six child views once, so binding does not repeat findViewById for each row.
         */
        public SongViewHolder(View view) {
            super(view);
            artView = (ImageView) view.findViewById(R.id.iv_item_song_avatar);
            titleView = (TextView) view.findViewById(R.id.tv_item_song_title);
            artistView = (TextView) view.findViewById(R.id.tv_item_song_artist);
            durationView = (TextView) view.findViewById(R.id.tv_item_song_duration);
            playingIcon = (ImageView) view.findViewById(R.id.iv_item_song_playing);
            moreButton = (ImageButton) view.findViewById(R.id.ib_item_song_more);
        }
    }
}

/*
 * Shows the user's playlists, other than favorites, in a list with ads mixed in, and lets the user
 * open a playlist, create a new one or open settings. onCreateView inflates the layout, and
 * onViewCreated finds the views through the activity, builds the adapter over the shared playlists
 * list and schedules the first load. loadPlaylists is the only method that changes that list's
 * contents: it refills the list from PlaylistDao, attaches cover art, inserts ads and switches
 * between the list and the empty-state views. Swipe-to-refresh, reloadPlaylists and a successful
 * create all end in loadPlaylists. The list is shared with the adapter, so it is changed in place
 * and followed by notifyDataSetChanged.
 */
package net.syvitro.player.tube.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.activities.SettingsActivity;
import net.syvitro.player.tube.adapter.PlaylistAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.Song;

public class PlaylistPreviewFragment extends Fragment {

    /**
     * Mixed list of CoverArt playlists and ad entries. The same instance is handed to the adapter,
     * so it must only be cleared and refilled; replacing it would leave the adapter showing the
     * old list.
     */
    private List<Object> playlists;

    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * Holds a native ad shown only in the empty state; loadPlaylists shows and hides it together
     * with the empty image and text.
     */
    private ViewGroup adsContainer;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        //get the playlist data
        playlists = new ArrayList<>();
        adapter = new PlaylistAdapter(getActivity(), this, playlists);

        //get the recycle view
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_playlist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_playlist_no_playlist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_playlist_no_playlist);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_playlist);

        //add item click listener
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView rv, int position, View v) {
                //ignore if the current item is AD
                if (AdUtils.isAdAt(playlists, position) != 0) {
                    return;
                }

                openPlaylistDetail(position);
            }
        });

        //load the playlist initially
        Handler handler = new Handler();
        // Posting defers the first load to a later pass of the main loop instead of running it
        // inside onViewCreated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });

        //init the refresh functionality
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_playlist);
        // A swipe goes through reloadPlaylists, and loadPlaylists stops the spinner once the list
        // is rebuilt.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPlaylists();
            }
        });


    }

    /**
     * Makes the toolbar the activity's action bar, which requires the host to be an
     * AppCompatActivity. The add button opens the create dialog and the settings button starts
     * SettingsActivity.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_playlist);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        act.setSupportActionBar(toolbar);
        if (act.getSupportActionBar() != null) {
            act.getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        ImageButton newPlaylist = (ImageButton) toolbar.findViewById(R.id.ib_playlist_add_new_playlist);
        newPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                showAddPlaylistDialog();
            }
        });

        ImageButton settings = (ImageButton) toolbar.findViewById(R.id.ib_playlist_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Load the playlists from db, add ads and refresh the UI.
     */
    private void loadPlaylists() {

        // Favorites are excluded here, so they never appear in this list or in the name check of
        // playlistExists.
        List<CoverArt> dbList = PlaylistDao.getInstance(getActivity()).getPlaylistsExceptFavorites();

        //load the cover image for each playlist
        loadPlaylistArtwork(dbList);

        // After insertAdsEvery5 the list can hold entries other than CoverArt, which is why clicks
        // and name checks guard against them.
        if (dbList.size() > 0) {
            playlists.clear();
            playlists.addAll(dbList);
            //add ad to the list and pass the collection into the adapter
            AdUtils.insertAdsEvery5(playlists);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            // With no playlists the list is emptied, and the empty image, text and ad container
            // are shown instead.
            playlists.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }

        // Runs on both branches, so a swipe refresh also ends when it finds nothing.
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);

    }

    /**
     * Display a dialog with "Add" and "Cancel" button and a EditText.
     * Empty playlist name will toast a warning.
     */
    private void showAddPlaylistDialog() {

        // The Add button creates the playlist only when the name is non-empty and not already in
        // the list; otherwise it shows a centred toast and creates nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_new_playlist_title);

        /**
         * Add an edit box as the custom view of the dialog
         */
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(R.string.add_new_playlist_hint);
        editText.setSingleLine();
        editText.setPadding(50, 20, 20, 20);

        //request focus programmatically to launch the soft keyboard
        editText.requestFocus();
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open when the dialog is built; each button hides it again, and
        // the dismiss listener reports it as hidden to AdUtils.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(editText);
        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The name is used exactly as typed, without trimming, so a name of only spaces
                // passes the empty check.
                String playlistName = editText.getText().toString();
                //if text is empty, pop toast and warn user
                if (playlistName.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    //turn the playlist name to lower case if it's Favorites
                    if (playlistName.equals("Favorites")) {
                        // Only the exact text "Favorites" is changed, to "favorites"; other
                        // casings pass through unchanged.
                        playlistName = playlistName.toLowerCase();
                    }

                    //if playlist name already exists, pop a toast
                    if (playlistExists(playlistName)) {
                        Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        //persist the playlist name in the database
                        PlaylistDao.getInstance(getActivity()).createPlaylist(playlistName);

                        //refresh the playlist view with the new content
                        loadPlaylists();

                        //the notify the user
                        Toast.makeText(getActivity(), R.string.msg_playlist_create_ok, Toast.LENGTH_SHORT).show();
                    }
                }

                // Reached after every outcome of the Add button, whether it warned or created the
                // playlist.
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //hide the keyboard
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs however the dialog closes, whether through either button or any other
                // dismissal.
                AdUtils.setKeyboardVisible(getActivity(), false);
            }
        });

        builder.show();
    }

    /**
     * The click handler filters out ads first, so the cast to CoverArt holds for the positions it
     * passes. The key travels as the SELECTED_PLAYLIST_TITLE argument, and the back-stack entry
     * lets Back return to this list.
     */
    private void openPlaylistDetail(int position) {

        PlaylistDetailFragment detailFragment = new PlaylistDetailFragment();

        Bundle args = new Bundle();
        args.putString("SELECTED_PLAYLIST_TITLE", ((CoverArt) playlists.get(position)).getKey());
        detailFragment.setArguments(args);

        FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
        fragTrans.replace(R.id.fragment_playlist_container, detailFragment, "FRAG_PLAYLIST_DETAIL");
        fragTrans.addToBackStack(null);
        fragTrans.commit();

    }

    /**
     * Simply loops through the tracks belong to the playlist, find out the *first* one with
     * a bitmap, bind the bitmap to the playlist.
     */
    private void loadPlaylistArtwork(List<CoverArt> dbList) {

        // Makes one getTracks query per playlist. A playlist whose tracks all lack artwork keeps
        // whatever data and bitmap its CoverArt already had.
        for (int i=0; i<dbList.size(); i++) {

            CoverArt playlist = dbList.get(i);

            List<Song> songs = PlaylistDao.getInstance(getActivity()).getTracks(playlist.getKey());
            for (Song song : songs) {

                byte[] art = song.getArtwork();
                // The artwork bytes decide which song supplies the cover, and the bitmap comes
                // from that same song; break stops at the first match.
                if (art != null) {
                    playlist.setData(art);
                    playlist.setBitmap(song.getBitmap());
                    break;
                }

            }
        }

    }


    /**
     * Scans the in-memory list for a key equal to the new name, case-sensitively; entries that are
     * not CoverArt fail the cast and the catch skips them. It sees only what loadPlaylists last
     * put in the list, not the database.
     */
    private boolean playlistExists(String newPlaylistName) {

        boolean exists = false;

        for (int i=0; i<playlists.size(); i++) {
            try {
                if (newPlaylistName.equals(((CoverArt) playlists.get(i)).getKey())) {
                    exists = true;
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        return exists;

    }

    /**
     * Redraws the rows from the current list without reloading from the database.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Places a cached native ad in the empty-state container, then redraws the list rows.
     */
    public void refreshAds() {
        AdUtils.attachCachedNativeAd(adsContainer);
        adapter.notifyDataSetChanged();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_preview, container, false);
    }

    /**
     * Reload the playlists on the main thread's next loop.
     */
    public void reloadPlaylists() {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        });

    }

}

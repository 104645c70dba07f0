/*
 * Shows the songs of one playlist, named by the `SELECTED_PLAYLIST_TITLE` argument, in a
 * RecyclerView with ad rows mixed in, or an empty-state view with an ad when the playlist has no
 * songs. `onViewCreated` builds the toolbar, adapter and listeners, then posts `reloadSongs`,
 * which reads tracks through `fetchSongs`, drops stored entries that no longer match the song list
 * held in `AppState` slot 0, and refills the shared `songs` list. Taps either reopen the player or
 * start playback, and the toolbar offers back, add, shuffle and save-as actions. `refresh` and
 * `loadAds` redraw without reloading.
 */
package net.syvitro.player.tube.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.activities.PlaylistAddSongActivity;
import net.syvitro.player.tube.adapter.ExtraPlaylistDetailAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;

public class PlaylistDetailFragment extends Fragment {

    /**
     * Holds `Song` objects and ad objects; the adapter gets this same instance, so it is changed
     * in place and followed by `notifyDataSetChanged`.
     */
    private List<Object> songs;
    private ExtraPlaylistDetailAdapter adapter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private ImageView emptyIcon;
    private TextView emptyText;
    private ViewGroup adsContainer;

    /**
     * Stays null when the fragment has no arguments; it serves both as the toolbar title and as
     * the playlist key for every DAO call.
     */
    private String playlistTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playlist_detail, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the cached native ad each time the fragment becomes visible.
        loadAds();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable and focused for the key listener below to receive BACK.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    // A null name with `POP_BACK_STACK_INCLUSIVE` pops every back stack entry, not
                    // only the top one.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // Consuming BACK keeps it from being handled further once the back stack
                    // has been popped.
                    return true;
                }
                return false;
            }
        });
        Bundle bundle = getArguments();
        if(bundle != null){
            playlistTitle = bundle.getString("SELECTED_PLAYLIST_TITLE");
        }
        // Must run after `playlistTitle` is read, since the toolbar shows it.
        setupToolbar();

        songs = new ArrayList<>();

        adapter = new ExtraPlaylistDetailAdapter(getActivity(), this, songs, playlistTitle);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_pl_detail);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_pl_detail_no_song);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_pl_detail_no_song);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_pl_detail);
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // 0 means the row holds a song rather than an ad
                        if(AdUtils.isAdAt(songs, position) == 0){
                            playSong(position);
                        }
                    }
                }
        );
        // Posting defers the first load until after this method returns; `reloadSongs` calls
        // `swipeRefresh`, which is only assigned further down, so a direct call here would find it
        // null.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadSongs();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_pl_detail);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is posted, and `reloadSongs` stops the refresh spinner when it
                // finishes.
                reloadLater();
            }
        });
    }

    /**
     * Public so `PlaylistFragment` can ask for a reload; the work is posted to the looper of the
     * calling thread and runs after the current message.
     */
    public void reloadLater(){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadSongs();
            }
        });
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_pl_detail);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tv_pl_detail_title);
        tvTitle.setText(playlistTitle);
        ImageButton ibBack = (ImageButton) toolbar.findViewById(R.id.ib_pl_detail_back);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                // Same full back stack pop as the BACK key.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        ImageButton ibAdd = (ImageButton) toolbar.findViewById(R.id.ib_pl_detail_add);
        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // Passes the title so the add screen knows which playlist to fill.
                intent.putExtra("SELECTED_PLAYLIST_TITLE", playlistTitle);
                startActivity(intent);
            }
        });
        ImageButton ibMore = (ImageButton) toolbar.findViewById(R.id.ib_pl_detail_more);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                showMoreMenu(v);
            }
        });
    }

    private void reloadSongs(){
        List<Song> tracks = fetchSongs();
        // Example: with 12 tracks, the list gets the 12 songs plus the ad rows `insertAdsEvery5`
        // adds and the empty-state views are hidden; with 0 tracks, the list is emptied and the
        // icon, text and ad container are shown.
        if(tracks.size() > 0){
            songs.clear();
            songs.addAll(tracks);
            AdUtils.insertAdsEvery5(songs);
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        }else{
            songs.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        // Stops the pull-to-refresh indicator whether or not songs were found.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Returns the playlist's stored tracks after removing those that match no song in `AppState`
     * slot 0 by title, artist and path.
     */
    private List<Song> fetchSongs(){
        List<Song> tracks = PlaylistDao.getInstance(getActivity()).getTracks(playlistTitle);
        if(tracks.size() > 0) {
            // Remove playlist entries that are no longer in the song list held in slot 0
            List<Song> trackList = (List<Song>) AppState.getInstance().get(0);
            // Records whether anything was deleted, so the tracks are read from the DAO a second
            // time only when needed.
            boolean isCorrupted = false;
            for (int i = 0; i < tracks.size(); i++) {
                Song track = tracks.get(i);
                boolean contains = containsSong(track, trackList);
                if(!contains){
                    isCorrupted = true;
                    // The delete is keyed by the track title within this playlist.
                    PlaylistDao.getInstance(getActivity()).deleteTrack(track.getTitle(), playlistTitle);
                }
            }
            if (isCorrupted) {
                // Re-reads so the returned list holds no deleted entries.
                tracks = PlaylistDao.getInstance(getActivity()).getTracks(playlistTitle);
            }
        }
        return tracks;
    }

    private void shuffleAll(){
        // An empty list leaves the method without starting playback.
        if(songs != null && songs.size() > 0){
            int randomPos = 0;
            NativeExpressAdView adView;
            // Pick random positions until one holds a song instead of an ad
            do {
                randomPos = new Random().nextInt(songs.size());
                adView = null;
                try{
                    // Any item that is not a `NativeExpressAdView` fails the cast, the exception
                    // is swallowed, and `adView` stays null, which ends the loop; only an ad row
                    // makes it try another position.
                    adView = (NativeExpressAdView) songs.get(randomPos);
                }catch (Exception e){
                }
            }while (adView != null);
            // Stores 4 in slot 1, the same value passed to `startShuffle`; `playSong` later
            // compares slot 1 with 4.
            AppState.getInstance().put(1, 4);
            ((MainActivity) getActivity()).startShuffle((Song) songs.get(randomPos), playlistTitle, 4);
        }
    }

    private void showSaveAsDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(R.string.add_save_as_playlist);
        final EditText dlgInput = new EditText(getActivity());
        dlgInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefills a suggested name, for example "Copy of Rock" for a playlist titled "Rock".
        dlgInput.setText("Copy of " + playlistTitle);
        dlgInput.setSingleLine();
        dlgInput.setPadding(50, 20, 20, 20);
        dlgInput.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard at once so the prefilled name can be edited; both buttons hide
        // it again.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        dlgBuilder.setView(dlgInput);
        dlgBuilder.setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String playListName = dlgInput.getText().toString();
                // An empty name only shows a centred toast, and nothing is copied.
                if(playListName.isEmpty()){
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else if(!isPlaylistNameTaken(playListName)){
                    PlaylistDao.getInstance(getActivity()).copyPlaylist(playlistTitle, playListName);
                    Toast.makeText(getActivity(),R.string.msg_playlist_copy_ok, Toast.LENGTH_SHORT).show();
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }else{
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                inputManager.hideSoftInputFromWindow(dlgInput.getWindowToken(), 0);
            }
        });
        dlgBuilder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputManager.hideSoftInputFromWindow(dlgInput.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether by save, cancel or back.
                AdUtils.setKeyboardVisible(getActivity(), false);
            }
        });
        dlgBuilder.show();
    }

    private void playSong(int position){
        MainActivity mainActivity = (MainActivity) getActivity();
        Song song = (Song) songs.get(position);
        QueryParams queryParams = (QueryParams) AppState.getInstance().get(2);
        // Reopens `PlayerActivity` without restarting playback only when slot 1 holds 4 and the
        // song in slot 2 equals the tapped one by title, artist and path; otherwise it stores 4 in
        // slot 1 and has `MainActivity` play the queue from the tapped song.
        if( (int) AppState.getInstance().get(1) == 4 &&
                (song.getTitle().equals(queryParams.getTitle()) &&
                song.getArtist().equals(queryParams.getArtist()) &&
                song.getPath().equals(queryParams.getPath()))){
            startActivity(new Intent(mainActivity, PlayerActivity.class));
            AdUtils.setKeyboardVisible(mainActivity, false);
        }else{
            AppState.getInstance().put(1, 4);
            mainActivity.playQueue((Song) songs.get(position), playlistTitle, 4);
        }

    }

    private void showMoreMenu(View v){
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.ctm_playlist_more, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unknown ids return false, so the click can be handled elsewhere.
                boolean handled = true;
                switch (item.getItemId()){
                    case R.id.menu_shuffle_all:
                        shuffleAll();
                        break;
                    case R.id.menu_save_as:
                        showSaveAsDialog();
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        // Force the popup to show the menu item icons
        try {
            // The private field is read by name through reflection; if it is absent or of another
            // type, the exception is swallowed and the menu shows without icons.
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            ((MenuPopupHelper) field.get(popup)).setForceShowIcon(true);
        }catch (Exception e){}
        popup.show();
    }

    /**
     * The comparison is exact and case-sensitive, so "Rock" and "rock" count as different names,
     * and favorites is left out of the list, so its name is never checked here.
     */
    private boolean isPlaylistNameTaken(String title){
        boolean isTaken = false;
        List<CoverArt> playlists = PlaylistDao.getInstance(getActivity())
                .getPlaylistsExceptFavorites();
        for (int i = 0; i < playlists.size(); i++) {
            CoverArt pl = playlists.get(i);
            if (title.equals(pl.getKey())) {
                isTaken = true;
                break;
            }
        }
        return isTaken;
    }

    /**
     * Returns true at the first song with equal title, artist and path, and false for an empty
     * list.
     */
    private boolean containsSong(Song song, List<Song> songList){
        boolean contains = false;
        for(int i = 0; i < songList.size(); i++){
            Song comparedSong = songList.get(i);
            if(song.getTitle().equals(comparedSong.getTitle()) &&
                    song.getArtist().equals(comparedSong.getArtist()) &&
                    song.getPath().equals(comparedSong.getPath())){
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Redraws the rows from the current `songs` list without reading the database.
     */
    public void refresh(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs from `onResume()` and from `PlaylistFragment.refreshChildAds`. The adapter is notified
     * so ad rows in the list redraw as well.
     */
    public void loadAds(){
        AdUtils.attachCachedNativeAd(adsContainer);
        adapter.notifyDataSetChanged();
    }
}

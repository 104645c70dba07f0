/*
 * Shows the songs of the playlist named Favorites and plays one when tapped. querySongs reads the
 * playlist from PlaylistDao, deletes entries whose song no longer appears in the song list in
 * AppState key 0, and rereads it. loadSongs copies the result into the shared songs list, adds ad
 * items or shows the empty-state views, and notifies the adapter. The first load is posted from
 * onViewCreated; later loads come from swipe refresh, reload, or the static requestRefresh flag
 * that onResume checks. Taps on non-ad rows reach playSong, which reopens the player for the song
 * already playing or queues the favorites from that row.
 */
package net.syvitro.player.tube.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.activities.PlaylistAddSongActivity;
import net.syvitro.player.tube.activities.SettingsActivity;
import net.syvitro.player.tube.adapter.PlaylistDetailAdapter;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;

public class FavoriteFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and outlives any one of them. A request made while
     * no instance exists is handled by the next instance's onResume().
     */
    private static boolean pendingRefresh;

    /**
     * Copied from the PAGE_NO argument in onCreate.
     */
    private int pageNo;
    /**
     * Holds Song objects mixed with ad items, so positions pass AdUtils.isAdAt before any cast;
     * the adapter shares this reference.
     */
    private List<Object> songs;
    private PlaylistDetailAdapter songAdapter;
    private RecyclerView songList;
    private SwipeRefreshLayout refreshLayout;
    private ImageView noSongIcon;
    private TextView noSongText;
    private ViewGroup adContainer;

    /**
     * Only sets the flag; the reload happens in the next onResume of an instance, not right away.
     */
    public static void requestRefresh() {
        pendingRefresh = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_favorite, container, false);
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_favorite);
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        parentActivity.setSupportActionBar(toolbar);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);

        ImageButton add = (ImageButton) toolbar.findViewById(R.id.ib_favorite_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(UiConstants.fadeAnimation);
                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // The add screen gets the playlist name and a flag marking a favorites add; on
                // return this fragment reloads only if requestRefresh was called meanwhile.
                intent.putExtra("SELECTED_PLAYLIST_TITLE", "Favorites");
                intent.putExtra("IS_ADDING_TO_FAVORITE", true);
                startActivity(intent);
            }
        });

        ImageButton settings = (ImageButton) toolbar.findViewById(R.id.ib_favorite_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadSongs() {

        List<Song> loadedSongs = querySongs();

        if (loadedSongs.size() > 0) {                         // Has songs, hide the no data screen
            songs.clear();
            songs.addAll(loadedSongs);

            // Ads are added only when there are songs; the empty case shows adContainer instead.
            AdUtils.insertListAds(songs);

            noSongIcon.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        } else {                                              // Has no songs, show the no data screen
            songs.clear();
            noSongIcon.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);
        }

        songAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private List<Song> querySongs() {
        // The stored playlist is read first, then checked against the library, so entries for
        // songs gone from the library are removed from the database as well as from the result.
        List<Song> favoriteSongs = PlaylistDao.getInstance(getActivity()).getTracks("Favorites");

        boolean hasInvalidSong = false;

        if (favoriteSongs.size() > 0) {
            // Unchecked cast: key 0 is read as the whole song library, the list hasSong compares
            // against.
            List<Song> allSongs = (List<Song>) AppState.getInstance().get(0);

            for (int i = 0; i < favoriteSongs.size(); i++) {
                Song song = favoriteSongs.get(i);
                if (!hasSong(song, allSongs)) {             // The song is deleted
                    hasInvalidSong = true;
                    // deleteTrack takes only the title and playlist name; the loop keeps walking
                    // the in-memory list, so its indexes are not shifted by the deletion.
                    PlaylistDao.getInstance(getActivity()).deleteTrack(song.getTitle(), "Favorites");
                }
            }
        }

        if (hasInvalidSong) {
            /** Need to reload song list because there are invalid songs **/
            favoriteSongs = PlaylistDao.getInstance(getActivity()).getTracks("Favorites");
        }

        return favoriteSongs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments, so the fragment must be built through newInstance.
        pageNo = this.getArguments().getInt("PAGE_NO");
    }

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static FavoriteFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);

        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A song matches only when title, artist and path are all equal; the same title and artist
     * with a different path counts as missing. The scan is linear, so querySongs costs the
     * favorites count times the library size.
     */
    private boolean hasSong(Song song, List<Song> allSongs) {

        boolean isExisted = false;

        for (int i = 0; i < allSongs.size(); i++) {
            Song currentItem = allSongs.get(i);

            if (song.getTitle().equals(currentItem.getTitle()) &&
                    song.getArtist().equals(currentItem.getArtist()) &&
                    song.getPath().equals(currentItem.getPath())) {
                isExisted = true;
                break;
            }
        }

        return isExisted;
    }

    private void playSong(int index) {
        MainActivity activity = (MainActivity) getActivity();
        // index is a tap position that passed AdUtils.isAdAt, so the cast holds.
        Song song = (Song) songs.get(index);

        QueryParams queryParams = (QueryParams) AppState.getInstance().get(2);

        if ((int) AppState.getInstance().get(1) == 3 &&          // the favorite list is playing
                song.getTitle().equals(queryParams.getTitle()) &&      // clicking the playing item
                song.getArtist().equals(queryParams.getArtist()) &&
                song.getPath().equals(queryParams.getPath())) {
            startActivity(new Intent(activity, PlayerActivity.class));
            AdUtils.setKeyboardVisible(activity, false);
        } else {                                                       // play the list from the clicked item
            // Stores list code 3 before queuing, so a later tap on the same song can take the
            // first branch once key 2 describes it.
            AppState.getInstance().put(1, 3);
            // The queue name is the same playlist name used throughout this class.
            activity.playQueue((Song) songs.get(index), "Favorites", 3);
        }
    }

    public void refreshAdapter() {
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike refreshAdapter, also refills the empty-state ad container with the cached native ad.
     */
    public void refreshAds() {
        AdUtils.attachCachedNativeAd(adContainer);
        songAdapter.notifyDataSetChanged();
    }

    public void reload() {
        // Posts the load to the calling thread's looper, so it runs after the caller returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        /** Setup toolbar **/
        setupToolbar();

        /** Setup songs layout **/
        songs = new ArrayList<Object>();
        // The adapter gets this fragment and the playlist name as well as the shared list.
        songAdapter = new PlaylistDetailAdapter(getActivity(), this, songs, "Favorites");
        songList = (RecyclerView) getActivity().findViewById(R.id.rv_favorite);
        songList.setAdapter(songAdapter);
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        songList.addItemDecoration(dividerItemDecoration);

        noSongIcon = (ImageView) getActivity().findViewById(R.id.iv_favorite_no_song);
        noSongText = (TextView) getActivity().findViewById(R.id.tv_favorite_no_song);
        adContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_favorite);

        ItemClickSupport.attachTo(songList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {

                // Only a result of 0 counts as a song row; any other value ignores the tap.
                if (AdUtils.isAdAt(songs, position) == 0) {
                    playSong(position);
                }
            }
        });

        /** Load songs to song layout **/
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        // Assigned after the first load is posted; loadSongs needs it, which is why that load is
        // posted rather than run at once.
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_favorite);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onViewCreated, so the list and views the load uses exist; the flag
        // is cleared now while the load itself runs later from the posted task.
        if (pendingRefresh) {
            reload();
            pendingRefresh = false;
        }
    }
}

/*
 * Shows the songs of one artist, whose name arrives in the SELECTED_ARTIST_TITLE argument, and
 * starts playback when one is tapped. onViewCreated wires the back key, toolbar, list and swipe
 * refresh, then posts loadSongs. loadSongs fills the shared songs list from SongLibrary, mixes in
 * ad items and notifies the adapter; reload and swipe refresh repeat that load. A tap on a non-ad
 * row goes to playSong, which either reopens the player for the song already playing or queues the
 * artist's songs from that row through MainActivity. An empty result, the back key and the toolbar
 * back button each pop the whole back stack, leaving this screen.
 */
package net.syvitro.player.tube.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.adapter.SongAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.SongLibrary;

public class ArtistDetailFragment extends Fragment {

    /**
     * Holds Song objects mixed with the ad items added by AdUtils.insertListAds, so a position must
     * pass AdUtils.isAdAt before it is cast to Song.
     */
    private List<Object> songs;
    /**
     * Built over the songs list itself, so each notifyDataSetChanged shows whatever loadSongs last
     * put into that list.
     */
    private SongAdapter songAdapter;
    private RecyclerView songList;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Set from the fragment arguments in onViewCreated, and null when no arguments were given.
     * Used as the SongLibrary key, the toolbar title and the queue name passed to playQueue.
     */
    private String artistTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_detail, container, false);
    }

    /**
     * Must run after artistTitle is set, since it copies that value into the title view only once.
     */
    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist_detail);
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        parentActivity.setSupportActionBar(toolbar);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.tv_artist_detail_title);
        title.setText(artistTitle);

        ImageButton imageButton = (ImageButton) toolbar.findViewById(R.id.ib_artist_detail_back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(UiConstants.fadeAnimation);
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, undoing
                // the replace in ArtistPreviewFragment.openArtist that put this fragment in the
                // container.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    private void loadSongs() {

        List<Song> loadedSongs = SongLibrary.getSongsByArtist(artistTitle);

        // An empty result pops the back stack instead of showing an empty list; if
        // getFragmentManager() is null, the empty list is shown instead.
        if (loadedSongs.size() == 0 && getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {

            // The list object is cleared and refilled in place rather than replaced, because the
            // adapter holds this same reference.
            songs.clear();
            songs.addAll(loadedSongs);

            // Ads are mixed in only after the copy, so positions in songs no longer match indexes
            // in loadedSongs; clicks check AdUtils.isAdAt before using a position.
            AdUtils.insertListAds(songs);

            songAdapter.notifyDataSetChanged();
            // Stops the swipe spinner whether or not this load came from a swipe.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Posts the load to the calling thread's looper, so it runs after the caller returns;
     * ArtistPageFragment.reload calls this.
     */
    public void reload() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    /**
     * index is a tap position that already passed AdUtils.isAdAt, so the cast to Song holds.
     */
    private void playSong(int index) {

        MainActivity activity = (MainActivity) getActivity();
        Song song = (Song) songs.get(index);

        // AppState key 2 is read as the parameters of the item now playing, and key 1 as the code
        // of the list it came from.
        QueryParams queryParams = (QueryParams) AppState.getInstance().get(2);

        if ((int) AppState.getInstance().get(1) == 2 &&          // the artist list is playing
                song.getTitle().equals(queryParams.getTitle()) &&      // clicking the playing item
                song.getArtist().equals(queryParams.getArtist()) &&
                song.getPath().equals(queryParams.getPath())) {
            startActivity(new Intent(activity, PlayerActivity.class));
            AdUtils.setKeyboardVisible(activity, false);
        } else {                                                       // play the list from the clicked item
            // Stores code 2 before queuing, so a later tap on the same song can match the first
            // branch once key 2 describes that song.
            AppState.getInstance().put(1, 2);
            activity.playQueue((Song) songs.get(index), artistTitle, 2);
        }
    }

    public void refreshAdapter() {
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /** Handle back button of device **/
        view.setFocusableInTouchMode(true);
        // Key events go to the focused view, so the root must be focusable and hold focus for the
        // key listener below to see the back key.
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Only the back key is consumed; returning false for other keys lets them pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    handled = true;
                }

                return handled;
            }
        });

        /** Get data **/
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            artistTitle = bundle.getString("SELECTED_ARTIST_TITLE");
        }

        /** Setup toolbar **/
        setupToolbar();

        /** Setup song list **/
        songs = new ArrayList<Object>();
        // The 2 is the same list code that playSong stores in AppState key 1.
        songAdapter = new SongAdapter(getActivity(), songs, 2);
        songList = (RecyclerView) getActivity().findViewById(R.id.rv_artist_detail);
        songList.setAdapter(songAdapter);
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        songList.addItemDecoration(dividerItemDecoration);
        ItemClickSupport.attachTo(songList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {

                // Only a result of 0 counts as a song row; any other value leaves the tap ignored.
                if (AdUtils.isAdAt(songs, position) == 0) {
                    playSong(position);
                }
            }
        });

        /** Load songs to song list **/
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        // refreshLayout is assigned only here, after the first load was posted; loadSongs uses it,
        // which is why that load is posted rather than called directly.
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }
}

/*
 * Lists one entry per distinct artist found in the song list kept in AppState key 0, sorted by
 * name, and opens an artist's songs on tap. onViewCreated sets up the toolbar, list, empty-state
 * views and swipe refresh, then posts loadArtists. loadArtists builds entries through
 * queryArtists, mixes in ad items or shows the empty-state views, and notifies the adapter. A tap
 * on a non-ad row runs openArtist, which replaces this fragment in the artist container with an
 * ArtistDetailFragment and records the change on the back stack. reload and refreshAdapter are
 * called by ArtistPageFragment.
 */
package net.syvitro.player.tube.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.activities.SettingsActivity;
import net.syvitro.player.tube.adapter.ArtistAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.model.ArtistInfo;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;

public class ArtistPreviewFragment extends Fragment {

    /**
     * Holds ArtistInfo entries mixed with ad items; the adapter shares this reference, so the list
     * is only changed in place.
     */
    private List<Object> artists;
    private ArtistAdapter artistAdapter;
    private RecyclerView artistList;
    private SwipeRefreshLayout refreshLayout;
    private ImageView noArtistIcon;
    private TextView noArtistText;
    /**
     * Shown only with the empty state, and filled with the cached native ad by refreshAdapter.
     */
    private ViewGroup adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_preview, container, false);
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_artist);
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        parentActivity.setSupportActionBar(toolbar);

        if (parentActivity.getSupportActionBar() != null) {
            parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        ImageButton settings = (ImageButton) toolbar.findViewById(R.id.ib_artist_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadArtists() {

        List<ArtistInfo> loadedArtists = queryArtists();

        if (loadedArtists.size() > 0) {                         // Has artists, hide the no data screen
            artists.clear();
            artists.addAll(loadedArtists);

            // No ads are inserted in the empty case, so an empty list stays empty and the ad
            // appears in adContainer instead.
            AdUtils.insertListAds(artists);

            noArtistIcon.setVisibility(View.GONE);
            noArtistText.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        } else {                                                // Has no artists, show the no data screen
            artists.clear();
            noArtistIcon.setVisibility(View.VISIBLE);
            noArtistText.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);
        }

        artistAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private List<ArtistInfo> queryArtists() {

        List<ArtistInfo> artists = new ArrayList<ArtistInfo>();

        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        // Unchecked cast: key 0 is read as the full song list, and a null or empty list gives an
        // empty result.
        List<Song> songs = (List<Song>) AppState.getInstance().get(0);

        if (songs != null && songs.size() > 0) {

            for (Song song : songs) {

                ArtistInfo artist = new ArtistInfo(song.getAlbumId(), song.getArtist());

                // The first song seen for a name decides the entry's id and artwork. For songs A
                // (album 5), B (album 7), A (album 9) the result is A with album 5 and B with
                // album 7, and the third object is dropped. Each check scans the entries found so
                // far.
                if (!hasArtist(artists, song.getArtist())) {

                    artist.setArtworkUri(ContentUris.withAppendedId(albumArtUri, artist.getId()));

                    artists.add(artist);
                }
            }

            /** Sort items **/
            Collections.sort(artists, new Comparator<ArtistInfo>() {
                @Override
                public int compare(ArtistInfo artistInfo1, ArtistInfo artistInfo2) {
                    // String.compareTo compares char codes and is case-sensitive, so "Zed" sorts
                    // before "abba".
                    return artistInfo1.getName().compareTo(artistInfo2.getName());
                }
            });
        }

        return artists;
    }

    public void reload() {
        // Posted so the load runs after the caller returns, on the calling thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadArtists();
            }
        });
    }

    private void openArtist(int index) {
        /** Open detailed **/
        ArtistDetailFragment artistDetailFragment = new ArtistDetailFragment();

        Bundle bundle = new Bundle();

        // index comes from a tap that already passed AdUtils.isAdAt, so the item is an ArtistInfo.
        ArtistInfo artist = (ArtistInfo) artists.get(index);

        // ArtistDetailFragment reads this key in onViewCreated.
        bundle.putString("SELECTED_ARTIST_TITLE", artist.getName());

        artistDetailFragment.setArguments(bundle);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes this fragment's view; the tag lets ArtistPageFragment find the detail
        // fragment for reload and refreshDetail.
        transaction.replace(R.id.fragment_artist_container, artistDetailFragment, "FRAG_ARTIST_DETAIL");
        // The detail fragment's popBackStack calls undo this entry, which brings this fragment
        // back with a new view.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private boolean hasArtist(List<ArtistInfo> currentList, String artistTitle) {

        boolean hasArtist = false;

        for (ArtistInfo artist : currentList) {

            // Exact, case-sensitive match, so "Adele" and "adele" become two entries.
            if (artistTitle.equals(artist.getName())) {
                hasArtist = true;
                break;
            }
        }

        return hasArtist;
    }

    public void refreshAdapter() {

        // Puts the cached native ad into the empty-state container, then redraws the list.
        AdUtils.attachCachedNativeAd(adContainer);
        artistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        setupToolbar();

        // The list and adapter are recreated with each new view, so a return from the detail
        // screen starts empty until the posted load runs.
        artists = new ArrayList<Object>();
        artistAdapter = new ArtistAdapter(getActivity(), artists);
        artistList = (RecyclerView) getActivity().findViewById(R.id.rv_artist);
        artistList.setAdapter(artistAdapter);
        artistList.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        artistList.addItemDecoration(dividerItemDecoration);

        noArtistIcon = (ImageView) getActivity().findViewById(R.id.iv_artist_no_artist);
        noArtistText = (TextView) getActivity().findViewById(R.id.tv_artist_no_artist);
        adContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_artist);

        ItemClickSupport.attachTo(artistList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View view) {

                if (AdUtils.isAdAt(artists, position) == 0) {
                    openArtist(position);
                }
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadArtists();
            }
        });

        // Assigned after the first load is posted; loadArtists uses it, so that load must not run
        // before this line.
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }
}

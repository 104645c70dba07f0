/*
 * Shows the device's music library as a searchable, swipe-to-refresh list inside a tab. After the
 * view is built, a posted call checks storage permission and runs loadSongs, which scans
 * MediaStore through queryDeviceSongs and sorts the songs by title. loadSongs then stores the full
 * list in slot 0 of AppState and copies it into songs, the list the adapter draws, adding list ads
 * with AdUtils. searchSongs filters that slot-0 list by title as the user types. playSong either
 * opens the player for the current track or hands a queue to MainActivity, and the queued flag
 * tracks whether that queue was already stored.
 */
package net.syvitro.player.tube.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.ads.UiConstants;
import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.activities.SettingsActivity;
import net.syvitro.player.tube.adapter.SongAdapter;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.ArtworkDecodeTask;
import net.syvitro.player.tube.tasks.PictureLoadTask;

/**
 * Lookups through getActivity().findViewById only work once the fragment's view is attached, so
 * all view wiring starts in onViewCreated.
 */
public class SongFragment extends Fragment {
    private SongAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private TextView emptyText;
    private ImageView emptyIcon;
    private ViewGroup adContainer;
    private ProgressBar progressBar;
    private ImageButton settingsButton;
    /**
     * The adapter holds this same list instance, so refreshes clear it and refill it in place;
     * assigning a new list would leave the adapter drawing the old one.
     */
    private List<Object> songs;
    /**
     * Set once the current contents of songs have been stored as the play queue in AppState slot
     * 3. It is reset to false whenever the list is refilled, so the next tap stores a fresh queue.
     */
    private boolean queued = false;
    private AutoCompleteTextView searchInput;
    /**
     * Filled from the PAGE_NO argument in onCreate.
     */
    private int pageNumber;


    /**
     * The page goes into the arguments Bundle rather than a constructor, so onCreate can read it
     * back even after the fragment is recreated.
     */
    public static SongFragment newInstance(int page) {
        Bundle arg = new Bundle();
        arg.putInt("PAGE_NO", page);
        SongFragment f = new SongFragment();
        f.setArguments(arg);
        return f;
    }

    /**
     * Sets the toolbar as the action bar and wires a search mode. The search button hides the
     * title, settings and search buttons and shows the search row. The back and clear buttons
     * restore the title view and hide the keyboard.
     */
    private void setupToolbar() {

        final Toolbar toolbar = getActivity().findViewById(R.id.tb_song);
        final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.setSupportActionBar(toolbar);
        if (appCompatActivity.getSupportActionBar() != null)
            appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        settingsButton = toolbar.findViewById(R.id.ib_song_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settings);
            }
        });


        final TextView title = toolbar.findViewById(R.id.tv_song_title);
        final RelativeLayout searchLayout = toolbar.findViewById(R.id.rl_song_search);
        searchInput = toolbar.findViewById(R.id.actv_song_search_track);
        searchInput.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_IN);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these five IME actions runs the same filter. Returning false leaves the
                // event unconsumed, so the editor's default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    searchSongs(searchInput.getText().toString());

                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every text change, so results are live; the editor action
                // above only repeats the current filter.
                searchSongs(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final ImageButton searchButton = toolbar.findViewById(R.id.ib_song_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(UiConstants.fadeAnimation);
                settingsButton.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                AdUtils.setKeyboardVisible(getActivity(), true);
            }
        });
        final ImageButton searchBack = toolbar.findViewById(R.id.ib_song_search_back);
        searchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(UiConstants.fadeAnimation);
                // Clearing the text fires onTextChanged with an empty string. searchSongs("")
                // matches every title, because contains("") is true, so the full list comes back.
                searchInput.setText(null);
                settingsButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                AdUtils.setKeyboardVisible(getActivity(), false);
            }
        });
        final ImageButton clearSearchText = toolbar.findViewById(R.id.ib_song_clear_search_text);
        clearSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(UiConstants.fadeAnimation);
                // first tap clears the text, a tap on an empty field closes the search bar
                if (searchInput.getText() != null && !searchInput.getText().toString().isEmpty())
                    searchInput.setText(null);
                else {
                    settingsButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    AdUtils.setKeyboardVisible(getActivity(), false);
                }

            }
        });

    }

    /**
     * Runs when storage permission is refused. Slot 0 is replaced with an empty list, so later
     * searches filter nothing, and the list is emptied while the empty icon, text and ad container
     * are shown.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.VISIBLE);
        AppState.getInstance().put(0, new ArrayList<>());
        songs.clear();
        emptyIcon.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the search field kept focus across a pause, the keyboard is reopened so typing can
        // continue.
        if (searchInput.isFocused())
        AdUtils.setKeyboardVisible(getActivity(), true);
    }

    /**
     * Posted so the work runs after the current UI message. Non-empty search text is re-filtered
     * against the cached slot-0 list without a rescan. Empty text triggers a full reload with
     * withArtwork false, which moves picture loading to PictureLoadTask.
     */
    public void reapplyFilter() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final String s = searchInput.getText().toString();
                if (!s.isEmpty())
                    searchSongs(s);
                else
                checkPermissionAndLoad(false);
            }
        });

    }

    /**
     * Each entry that fails the Song cast is skipped, so only songs reach the queue. For example
     * [songA, X, songB] with X not a Song gives [songA, songB]. The parameter shadows the field
     * but callers pass the field.
     */
    private List<Song> toSongList(final List<Object> songs) {
        final List<Song> list = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            Song song;
            try {
                song = (Song) songs.get(i);
            } catch (Exception e) {
                continue;
            }
            list.add(song);
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {

        return inflater.inflate(R.layout.frag_song, group, false);

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupToolbar();
        progressBar = getActivity().findViewById(R.id.pb_song_loading);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorToolbar),
                PorterDuff.Mode.MULTIPLY);
        emptyText = getActivity().findViewById(R.id.tv_song_no_song);
        emptyIcon = getActivity().findViewById(R.id.iv_song_no_song);
        adContainer = getActivity().findViewById(R.id.ll_ads_container_empty_song);
        AdUtils.attachCachedNativeAd(adContainer);
        refreshLayout = getActivity().findViewById(R.id.srl_song);
        // The list must exist before the adapter is built, because the adapter is given this exact
        // instance.
        songs = new ArrayList<>();
        adapter = new SongAdapter(getActivity(), songs, 0);
        recyclerView = getActivity().findViewById(R.id.rv_song);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final DividerItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        // A tap reaches playSong only when AdUtils.isAdAt returns 0 for that
                        // position. Any other result leaves the tap unhandled here.
                        if (AdUtils.isAdAt(songs, position) == 0)
                            playSong(position);
                    }
                }
        );
        // The first load is posted so it runs after onViewCreated returns. It reads artwork inline
        // during the scan (true).
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkPermissionAndLoad(true);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reapplyFilter only posts its work, so the progress bar is hidden at once. The
                // refresh spinner is stopped later inside searchSongs or loadSongs.
                reapplyFilter();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Case-insensitive substring match on the title over the full slot-0 list. For example,
     * keyword "LoVe" matches "Lovely Day". A match replaces songs, adds list ads and resets
     * queued. No match empties the list and shows the empty views; unlike loadSongs, the ad
     * container is left as it is.
     */
    private void searchSongs(final String keyword) {
        progressBar.setVisibility(View.VISIBLE);
        final List<Song> allSongs = (List<Song>) AppState.getInstance().get(0);
        final List<Song> filteredSongs = new ArrayList<>();
        for (final Song song : allSongs) {
            if (song.getTitle().toLowerCase().contains(keyword.toLowerCase()))
                filteredSongs.add(song);
        }
        if (filteredSongs.size() > 0) {
                songs.clear();
                songs.addAll(filteredSongs);
                AdUtils.insertListAds(songs);
                queued = false;
                emptyIcon.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
        } else {
            songs.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);

    }

    /**
     * Request code 123 is matched in onRequestPermissionsResult. withArtwork only applies when
     * permission is already held, because a fresh grant there always loads with artwork.
     */
    private void checkPermissionAndLoad(final boolean withArtwork) {

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    123);
        } else {
            loadSongs(withArtwork);
        }
    }

    /**
     * Reads the active tab from slot 1 and the current track's QueryParams from slot 2. The tapped
     * song counts as current only when the tab is 0 and title, artist and path all match.
     */
    private void playSong(final int position) {
        final MainActivity mainActivity = (MainActivity) getActivity();

        final Song s = (Song) songs.get(position);

        final QueryParams currentQueryParams = (QueryParams)
                AppState.getInstance().get(2);


        final int activeTab = (int) AppState.getInstance().get(1);
        // the tapped song is already the current one: just open the player
        if (activeTab == 0 &&
                s.getTitle().equals(currentQueryParams.getTitle())
                && s.getArtist().equals(currentQueryParams.getArtist())
                && s.getPath().equals(currentQueryParams.getPath())) {
            final Intent playerIntent = new Intent(mainActivity, PlayerActivity.class);
            startActivity(playerIntent);
            AdUtils.setKeyboardVisible(mainActivity, false);
        } else {
            // Slot 1 is set to 0, so after this tap the check above can treat later taps in this
            // tab as the current tab.
            AppState.getInstance().put(1, 0);
            // The queue is stored only once per filling of songs. Further taps on the same list
            // reuse the stored queue and only change the song passed to playQueue.
            if (!queued) {
                AppState.getInstance().put(3, toSongList(songs));
                queued = true;
            }

            if (position < 0 || position >= songs.size())
                return;
            mainActivity.playQueue((Song) songs.get(position), "", 0);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        pageNumber = getArguments().getInt("PAGE_NO");
    }

    /**
     * The cursor is already ordered by TITLE, but each displayed title comes from
     * AdUtils.getTrackName(songUrl), so the list is sorted again. String.compareTo is
     * case-sensitive: "Zed" sorts before "apple".
     */
    private void loadSongs(final boolean withArtwork) {
        progressBar.setVisibility(View.VISIBLE);
        final List<Song> list = queryDeviceSongs(withArtwork);
        Collections.sort(list, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        // The scan result is stored before the emptiness check, so searches always filter the
        // latest scan, even an empty one.
        AppState.getInstance().put(0, list);
        if (list.size() > 0) {
                songs.clear();
                songs.addAll(list);
                AdUtils.insertListAds(songs);
                queued = false;
                emptyIcon.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);


        } else {
            songs.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);

        }
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        ((MainActivity) getActivity()).markOtherTabs(0);

        //load pics in background
        if (!withArtwork)
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new PictureLoadTask(adapter, list).execute();
                }
            });
        // Runs whether or not artwork was read inline, one second (1000 ms) after the list is
        // shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ArtworkDecodeTask(getActivity(), list).execute();
            }
        }, 1000);

    }

    /**
     * Returns one Song per MediaStore row with IS_MUSIC != 0. Columns are looked up by index into
     * projections. A null cursor yields an empty list. The TITLE column is fetched, but each
     * Song's title comes from AdUtils.getTrackName on the file path.
     */
    private List<Song> queryDeviceSongs(final boolean withArtwork) {
        final List<Song> list = new ArrayList<>();
        // One retriever is reused for every row of the scan and released after it.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projections = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID};
        Cursor musicCursor = musicResolver.query(musicUri, projections,
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null, MediaStore.Audio.Media.TITLE + " ASC");
        if (musicCursor != null) {
            // On an empty cursor, moveToFirst leaves the position after the last row, so
            // isAfterLast is true and the loop body never runs.
            musicCursor.moveToFirst();
            while (!musicCursor.isAfterLast()) {
                int _id = musicCursor.getInt(musicCursor.getColumnIndex(projections[0]));
                String artist = musicCursor.getString(musicCursor
                        .getColumnIndex(projections[2]));
                String album = musicCursor.getString(musicCursor
                        .getColumnIndex(projections[3]));

                String duration = musicCursor.getString(musicCursor
                        .getColumnIndex(projections[4]));
                String songUrl = musicCursor.getString(musicCursor
                        .getColumnIndex(projections[5]));
                long albumId = musicCursor.getLong(musicCursor
                        .getColumnIndex(projections[6]));
                final String title = AdUtils.getTrackName(songUrl);
                Song song = new Song(_id, title, artist, album, duration, songUrl);
                song.setAlbumId(albumId);
                // Artwork is read only on the inline path. It reuses the single retriever, which
                // is released after the loop.
                if (withArtwork)
                    PictureLoadTask.readArtwork(retriever, song);

                list.add(song);
                musicCursor.moveToNext();
            }
            musicCursor.close();
        }
        // Any failure while releasing the retriever is ignored, so the scanned list is still
        // returned.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
        return list;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Reattaches the cached native ad to the empty-state container and redraws the list.
     */
    public void loadAds() {
        AdUtils.attachCachedNativeAd(adContainer);
        adapter.notifyDataSetChanged();
    }

    /**
     * A full rescan without inline artwork; pictures come later from PictureLoadTask.
     */
    public void reloadSongs() {
        loadSongs(false);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                   final int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // Only the first result is checked. An empty grantResults array, as after a
                // cancelled dialog, counts as a denial and shows the empty state.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSongs(true);
                    return;
                } else
                    showEmptyState();
                break;
            }
            default:
                break;
        }
    }
}

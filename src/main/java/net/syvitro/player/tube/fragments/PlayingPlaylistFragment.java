/*
 * Shows a list of songs with ad rows mixed in and reports song taps to the hosting activity
 * through `PlaylistListener`. The activity is bound as the listener in `onCreate`, the list and
 * adapter are built in `onViewCreated`, and `setItems` fills the shared `items` list once, while
 * `refresh` only redraws the rows.
 */
package net.syvitro.player.tube.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.adapter.SongListAdapter;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.model.Song;

public class PlayingPlaylistFragment extends Fragment {

    private PlaylistListener listener;
    /**
     * Backing list for the adapter, holding `Song` entries plus the ad objects inserted by
     * `AdUtils.insertQueueAds`, so positions here match list rows.
     */
    private List<Object> items;
    private SongListAdapter adapter;
    /**
     * Set by the first `setItems` call with a non-null list; every later call is then ignored, so
     * the list is filled at most once per fragment instance.
     */
    private boolean loaded = false;

    public interface PlaylistListener{
        public void onSongSelected(Song song);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fails at once with a readable message when `getActivity()` does not implement
            // `PlaylistListener`, instead of failing later on the first click.
            listener = (PlaylistListener) getActivity();
        }catch (ClassCastException e){
            throw new ClassCastException(getActivity().toString() + " must implement PlaylistListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_playing_playlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is looked up in the activity's view hierarchy rather than in `view`.
        ListView lvPlaylist = (ListView) getActivity().findViewById(R.id.lv_playlist);
        items = new ArrayList<>();
        adapter = new SongListAdapter(getActivity(), items);
        lvPlaylist.setAdapter(adapter);
        lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 0 means the row holds a song rather than an ad
                if(AdUtils.isAdAt(items, position) == 0) {
                    // The cast holds because positions that are not ads hold `Song` objects.
                    listener.onSongSelected((Song) items.get(position));
                }
            }
        });
    }

    public void loadItems(){
        // Feeds the adapter's own songs back through `setItems`, so it has no effect once `loaded`
        // is true.
        setItems(adapter.getSongs());
    }

    public void setItems(List<Song> songs){
        // A null list leaves `loaded` false, so a later call can still fill the list.
        if(!loaded && songs != null) {
            items.clear();
            items.addAll(songs);
            AdUtils.insertQueueAds(items);
            adapter.notifyDataSetChanged();
            loaded = true;
        }
    }

    public void refresh(){
        adapter.notifyDataSetChanged();
    }
}

/*
 * Shows the albums found in the shared song list as a three-column grid with ad entries mixed in,
 * and opens an album's detail screen when one is tapped. loadAlbums builds the list through
 * queryAlbums, toggles the empty-state views and notifies the adapter; reload and the swipe
 * gesture run it again. The albums list is shared with AlbumAdapter, so it holds AlbumInfo and ad
 * objects side by side.
 */
package net.syvitro.player.tube.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.GridLayoutManager.SpanSizeLookup;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import net.syvitro.player.tube.adapter.AlbumAdapter;
import net.syvitro.player.tube.model.AlbumInfo;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.SongLibrary;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.ItemClickSupport;

public class AlbumPreviewFragment extends Fragment {

	/**
	 * Holds AlbumInfo and ad entries together; adapter positions index straight into this list.
	 */
	private List<Object> albums;
	private SwipeRefreshLayout refreshLayout;
	private AlbumAdapter adapter;
	private ImageView emptyIcon;
	private TextView emptyText;
	private ViewGroup emptyAdsContainer;

	public AlbumPreviewFragment(){
	}	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tb_album);
		final AppCompatActivity baseActivity = (AppCompatActivity) getActivity();
		baseActivity.setSupportActionBar(toolbar);
		if (baseActivity.getSupportActionBar() != null) {
			baseActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		ImageButton ibSettings = (ImageButton) toolbar
				.findViewById(R.id.ib_album_settings);
		ibSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingsIntent = new Intent(getActivity(),
						SettingsActivity.class);
				startActivity(settingsIntent);
			}
		});
	}
	private void loadAlbums(){
		List<AlbumInfo> albumInfos = queryAlbums();
		// Ads are added only when at least one album exists; with none, the list is emptied and
		// the empty icon, text and ad container are shown instead.
		if(albumInfos.size() > 0){
			albums.clear();
			albums.addAll(albumInfos);
			AdUtils.insertGridAds(albums);
			emptyIcon.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			emptyAdsContainer.setVisibility(View.GONE);
		}else{
			albums.clear();
			emptyIcon.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.VISIBLE);
			emptyAdsContainer.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		// Stops the swipe spinner whether or not albums were found.
		refreshLayout.setRefreshing(false);
	}
	/**
	 * Returns one AlbumInfo per distinct album name, sorted by name, from the song list stored
	 * under AppState key 0; the result is empty when that list is null or empty.
	 */
	private List<AlbumInfo> queryAlbums(){
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
		// Shared song list kept under state key 0
		@SuppressWarnings("unchecked")
		List<Song> source = (List<Song>) AppState.getInstance().get(0);
		if(source != null && source.size() > 0){
			for(Song song : source){
				AlbumInfo album = new AlbumInfo(song.getAlbumId(), song.getAlbum());
				// Albums are deduplicated by name only, so albums sharing a name collapse into one
				// entry carrying the first such song's album id.
				if(containsAlbum(albums, song.getAlbum())){
					continue;
				}
				List<Song> albumSongs = SongLibrary.getSongsByAlbum(album.getName());
				if(albumSongs.size() > 0){
					// The artist shown is that of the first song SongLibrary returns for the
					// album.
					album.setArtist(albumSongs.get(0).getArtist());
				}
				album.setArtworkUri(ContentUris.withAppendedId(albumArtUri, album.getId()));
				albums.add(album);
			}
			sortAlbums(albums);
		}
		return albums;
	}
	private void sortAlbums(List<AlbumInfo> albums){
		Collections.sort(albums, new Comparator<AlbumInfo>(){
			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				// String.compareTo orders by UTF-16 code units, so the sort is case-sensitive and
				// Zebra comes before abba.
				return lhs.getName().compareTo(rhs.getName());
			}
		});
	}
	/**
	 * Replaces the grid in the shared container and records the change on the back stack, which
	 * AlbumDetailFragment pops to return here.
	 */
	private void openAlbum(int position) {
		AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("SELECTED_ALBUM_TITLE", ((AlbumInfo)albums.get(position)).getName());
		albumDetailFragment.setArguments(bundle);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_album_container, albumDetailFragment, "FRAG_ALBUM_DETAIL");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * A linear scan, so building the list takes about songs times distinct albums comparisons.
	 */
	private boolean containsAlbum(List<AlbumInfo> albums, String albumName){
		for(AlbumInfo album : albums){
			if(albumName.equals(album.getName())){
				return true;
			}
		}
		return false;
	}
	/**
	 * Re-attaches a cached native ad to the empty-state container and redraws the grid without
	 * reloading the albums.
	 */
	public void refreshPreview(){
		AdUtils.attachCachedNativeAd(emptyAdsContainer);
		adapter.notifyDataSetChanged();		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_album_preview, container, false);
	}

	public void reload() {
		new Handler().post(new Runnable() {
    		@Override
			public void run() {
    			loadAlbums();
    		}
    	});
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar();
		albums = new ArrayList<Object>();
		adapter = new AlbumAdapter(getActivity(), albums);
		RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album);
		recyclerView.setHasFixedSize(true);
		GridLayoutManager layoutManager = new  GridLayoutManager(getActivity(), 3);
		layoutManager.setSpanSizeLookup(new SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// View type 1 fills a whole row of the three-column grid
				return adapter.getItemViewType(position) == 1 ? 3 : 1;
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_album_no_album);
		emptyText = (TextView) getActivity().findViewById(R.id.tv_album_no_album);
		emptyAdsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_album);
		ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
			new ItemClickSupport.OnItemClickListener() {
				@Override
				public void onItemClick(RecyclerView recyclerView, int position, View v) {
					boolean isAd = AdUtils.isAdAt(albums, position) != 0;
					if(!isAd){
						openAlbum(position);
					}
				}
			});
		// Posted so that it runs after onViewCreated finishes, when emptyIcon, emptyText,
		// emptyAdsContainer and refreshLayout have all been assigned.
		new Handler().post(new Runnable() {
    		@Override
			public void run() {
    			loadAlbums();
    		}
    	});
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    		@Override
			public void onRefresh() {
    			AlbumPreviewFragment.this.reload();
    		}
    	});		
	}
}

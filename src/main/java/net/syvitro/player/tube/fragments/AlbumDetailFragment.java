/*
 * Shows the songs of one album, named by the SELECTED_ALBUM_TITLE argument, in a list that mixes
 * Song objects with ad entries, and lets the user play a song or delete the whole album.
 * onViewCreated wires the toolbar, the list and click handling, then posts loadTracks, which fills
 * the list from SongLibrary and inserts ads. State is shared through AppState: key 0 holds the
 * shared song list, key 1 an int this fragment sets to 1, and key 2 the QueryParams it compares
 * against. Leaving by the back key, the back button, an empty album or a deletion pops the whole
 * back stack.
 */
package net.syvitro.player.tube.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.activities.PlayerActivity;
import net.syvitro.player.tube.adapter.SongAdapter;
import net.syvitro.player.tube.model.QueryParams;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.tasks.MediaFileUtils;
import net.syvitro.player.tube.tasks.SongLibrary;
import net.syvitro.player.tube.ads.AdUtils;
import android.support.v7.widget.DividerItemDecoration;
import net.syvitro.player.tube.ads.ItemClickSupport;
import net.syvitro.player.tube.ads.UiConstants;

public class AlbumDetailFragment extends Fragment {

	private SwipeRefreshLayout refreshLayout;
	private String albumTitle;
	/**
	 * Holds Song objects and ad entries together, because AdUtils.insertAdsEvery5 adds ads into
	 * it; the adapter shares this same list, so readers cast items to Song and must skip ads.
	 */
	private List<Object> tracks;
	private SongAdapter adapter;
	private RecyclerView recyclerView;

	public AlbumDetailFragment(){
	}
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) getActivity().findViewById(
			R.id.tb_album_detail);
		final AppCompatActivity baseActivity = (AppCompatActivity) getActivity();
		baseActivity.setSupportActionBar(toolbar);
		baseActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
		TextView tvTitle = (TextView) toolbar.findViewById(R.id.tv_album_detail_title);
		tvTitle.setText(albumTitle);
		ImageButton ibBack = (ImageButton) toolbar
				.findViewById(R.id.ib_album_detail_back);
		ibBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
				// entry, returning to the album grid that AlbumPreviewFragment.openAlbum replaced.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		ImageButton ibMore = (ImageButton) toolbar.findViewById(R.id.ib_album_detail_more);
		ibMore.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				showMoreMenu(v);
			}
		});
	}

	private void loadTracks() {
		List<Song> songs = SongLibrary.getSongsByAlbum(albumTitle);
		// An album with no songs left closes this screen instead of showing an empty list; the
		// null check covers a fragment no longer attached to a manager.
		if(songs.size() == 0 && getFragmentManager() != null){
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}else{
			tracks.clear();
			tracks.addAll(songs);
			// Ads are inserted after the songs are copied in, so list positions no longer equal
			// song indexes; the click handler checks isAdAt before any cast.
			AdUtils.insertAdsEvery5(tracks);
			adapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(false);
		}
	}
	private void confirmDeleteAlbum(){
		AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.confirm_delete_album)
				.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shared song list kept under state key 0
						@SuppressWarnings("unchecked")
						List<Song> source = (List<Song>) AppState.getInstance().get(0);
						// Starts false for an empty list, so an album with nothing to delete
						// reports failure.
						boolean deleteSuccess = !tracks.isEmpty();
						// Ad entries fail the Song cast and are skipped by the empty catch. A song
						// whose file stays is kept in the shared list and makes deleteSuccess false.
						for(int i = 0; i < tracks.size(); i++){			
							try{
								Song song = (Song) tracks.get(i);
								if(MediaFileUtils.deleteSong(getActivity(), song))
									SongLibrary.removeSong(song, source);
								else
									deleteSuccess = false;
							}catch(Exception e){
							}
						}
						// The pruned list is stored back under key 0 so screens that read it no
						// longer see the deleted songs.
						AppState.getInstance().put(0, source);
						((MainActivity)getActivity()).markOtherTabs(2);
						//delete the songs whose files are gone from playlists
						for(int i = 0; i < tracks.size(); i++){			
							try{
								Song song = (Song) tracks.get(i);
								// This pass checks the file on disk rather than deleteSong's
								// result, so a song whose file was already gone is also removed
								// from playlists; removal goes by title only.
								if(!new File(song.getPath()).exists())
									SongLibrary.removeSongFromPlaylists(getActivity(), song.getTitle());								
							}catch(Exception e){
							}
						}
						// deleteSuccess is true only when every song of the album was deleted.
						if(deleteSuccess){
							Toast.makeText(getActivity(), R.string.msg_delete_album_ok, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getActivity(), R.string.msg_delete_album_failed, Toast.LENGTH_SHORT).show();
						}
						// Closes the detail screen whether or not the delete fully succeeded.
						getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);					
					}
				})
				.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//no-op
					}
				});
			Dialog dialog = alertDialogueBuilder.create();
			dialog.show();
	}
	/**
	 * position comes from the click handler, which has already ruled out an ad, so the cast to
	 * Song holds.
	 */
	private void playTrack(int position) {
		MainActivity baseActivity = (MainActivity) getActivity();
		Song clickedTrack = (Song) tracks.get(position);
		QueryParams playingParams = (QueryParams) AppState.getInstance().get(2);
		// Key 1 must hold an Integer here; a null would fail on unboxing.
		int playingList = (int) AppState.getInstance().get(1);
		// Same track as the stored playback params: just open the player
		if(playingList == 1
			&& clickedTrack.getTitle().equals(playingParams.getTitle()) 
			&& clickedTrack.getArtist().equals(playingParams.getArtist()) 
			&& clickedTrack.getPath().equals(playingParams.getPath())){
			Intent intent = new Intent(baseActivity, PlayerActivity.class);
			startActivity(intent);
			AdUtils.setKeyboardVisible(baseActivity, false);		
		}else{
			// Setting key 1 to 1 lets the check above succeed on a later click, once key 2
			// describes the clicked song.
			AppState.getInstance().put(1, 1);
			baseActivity.playQueue((Song) tracks.get(position), albumTitle, 1);
		}
	}
	private void showMoreMenu(View v){
		PopupMenu popupMenu = new PopupMenu(getActivity() /* context */, v /*anchor view*/);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.ctm_item_album_more, popupMenu.getMenu());
		 OnMenuItemClickListener clickListener = new OnMenuItemClickListener(){
		        @Override
		        public boolean onMenuItemClick(MenuItem item) {
		            switch (item.getItemId()) {
		            case R.id.mi_album_delete:
		            	// Deletion is refused if SongLibrary.matchesQuery accepts any song of the
		            	// album with an empty query and type 1; ad entries fail the cast and are
		            	// skipped, and the loop stops at the first match.
		            	boolean matchFound = false;
		    			for(int i = 0; i < tracks.size(); i++){			
		    				try{
		    					Song song = (Song) tracks.get(i);
		    					if(SongLibrary.matchesQuery(song.getTitle(), song.getArtist(), song.getPath(), "", 1)){
		    						matchFound = true;
		    						break;
		    					}
		    				}catch(Exception e){
		    				}
		    			}
		    			if(matchFound){
		    				Toast toast = Toast.makeText(getActivity(), R.string.msg_song_playing_song_delete_album, Toast.LENGTH_SHORT);
		    				toast.setGravity(Gravity.CENTER, 0, 0);
		    				toast.show();
		    			}else{
		    				confirmDeleteAlbum();
		    			}
		                // Returning true marks the item as handled; any other id returns false.
		                return true;
		            default:
		                return false;
		            }
		        }
		};
		popupMenu.setOnMenuItemClickListener(clickListener);
		// Any failure of the reflection, such as the field not existing, is swallowed, and the
		// menu still shows without forced icons.
		try {
			// Force the popup to show menu icons through its private mPopup helper
			Field fMenuHelper = popupMenu.getClass().getDeclaredField("mPopup");
			fMenuHelper.setAccessible(true);
			MenuPopupHelper menuHelper = (MenuPopupHelper) fMenuHelper
					.get(popupMenu);
			menuHelper.setForceShowIcon(true);

		} catch (Exception e) {
		}
		popupMenu.show();
	}
	public void refreshList() {
		adapter.notifyDataSetChanged();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_album_detail, container, false);
	}

	/**
	 * Posting defers loadTracks to a later pass of the main thread's message loop instead of
	 * running it inside the refresh callback.
	 */
	public void reload() {
		new Handler().post(new Runnable() {
    		@Override
			public void run() {
    			loadTracks();
    		}
    	});		
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The root view takes focus so that its key listener receives the back key; returning true
		// consumes the key so the activity does not also act on it.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( keyCode == KeyEvent.KEYCODE_BACK ){
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}
				return false;
			}
		});
		Bundle bundle = getArguments();
		if(bundle != null){
			// Without arguments albumTitle stays null.
			albumTitle = bundle.getString("SELECTED_ALBUM_TITLE");
		}
		setupToolbar();
		tracks = new ArrayList<Object>();
		// The adapter is built on the same list object that loadTracks refills, so
		// notifyDataSetChanged is all it needs after a load.
		adapter = new SongAdapter(getActivity(), tracks, 1);
		recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv_album_detail);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		DividerItemDecoration dividerItemDecoration = 
				new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(dividerItemDecoration);
		ItemClickSupport.attachTo(recyclerView).setOnItemClickListener(
			new ItemClickSupport.OnItemClickListener() {
				@Override
				public void onItemClick(RecyclerView recyclerView, int position, View v) {
					// isAdAt returns non-zero at an ad position, and ads take no click action.
					boolean isAd = AdUtils.isAdAt(tracks, position) != 0;
					if(!isAd){
						playTrack(position);
					}
				}
			});
		// The post runs after onViewCreated returns, and by then refreshLayout below has been
		// assigned for loadTracks to use.
		new Handler().post(new Runnable() {
    		@Override
			public void run() {
    			loadTracks();
    		}
    	});
		refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album_detail);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    		@Override
			public void onRefresh() {
    			AlbumDetailFragment.this.reload();
    		}
    	});
	}
}

/*
 * Lets the user tick one or more playlists and add a single song to each of them. The song is the
 * entry in AppState slot 0 that matches the SELECTED_SONG extra by title, artist and path.
 * Playlists come from PlaylistDao after onCreate returns. They are reloaded after the dialog
 * creates a new one, which clears all ticks. Ticks live in selectedFlags and in the adapter, index
 * for index with playlists. A successful save, the toolbar back button and the back key each ask
 * PlaylistFragment to refresh.
 */
package net.syvitro.player.tube.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.adapter.PlaylistChooserAdapter;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.PlaylistFragment;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.ads.AdUtils;
import net.syvitro.player.tube.ads.UiConstants;

public class SongToPlaylistActivity extends AppCompatActivity {
	
	/**
	 * Holds the matching AppState entry found in onCreate, not the object read from the extra; it
	 * stays null if none matches.
	 */
	private Song song;	
	private List<CoverArt> playlists;
	private PlaylistChooserAdapter playlistAdapter;
    /**
     * One flag per entry of playlists; every loadPlaylists call rebuilds the array with all flags
     * false.
     */
    private boolean selectedFlags[];
	private ImageButton saveButton;	
	private ImageView noPlaylistImage;
	private TextView noPlaylistText;
	
	/**
	 * Linear scan with a case-sensitive equals against each loaded playlist key; only playlists
	 * already in the list are checked.
	 */
	private boolean playlistExists(String checkKey) {
		boolean playlistIsExisted = false;
		for (int playlistIx = 0; playlistIx < playlists.size(); playlistIx++) {
			if (checkKey.equals(playlists.get(playlistIx).getKey())) {
				playlistIsExisted = true;
				break;
			}
		}
		return playlistIsExisted;
	}
	
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.tb_song_to_pl);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);				
				PlaylistFragment.requestRefresh();
				finish();
			}
		});
		
		saveButton = (ImageButton) toolbar.findViewById(R.id.ib_song_to_pl_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);				
				List<CoverArt> selectedPlaylists = getSelectedPlaylists();
				// With no playlist ticked, the screen stays open and only a centered toast
				// appears.
				if (selectedPlaylists.size() > 0) {
					List<Song> songs = new ArrayList<Song>();
					songs.add(song);		
					// Makes one addTracks call per ticked playlist with the same one-song list, so
					// two ticked playlists mean two calls.
					for (int i = 0; i < selectedPlaylists.size(); i++) 
						PlaylistDao.getInstance(SongToPlaylistActivity.this).addTracks(
								songs, selectedPlaylists.get(i).getKey());
					Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
					PlaylistFragment.requestRefresh();
					finish();
				}
				else {
					Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_at_least_one_playlist, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});	
	}
	
	private List<CoverArt> getSelectedPlaylists() {
		List<CoverArt> selectedPlaylists = new ArrayList<CoverArt>();
		for (int flagIx = 0; flagIx < selectedFlags.length; flagIx++) {
			if (selectedFlags[flagIx]) selectedPlaylists.add(playlists.get(flagIx));
		}
		return selectedPlaylists;
	}
	
	private void loadPlaylists() {
    	List<CoverArt> newPlaylists = PlaylistDao.getInstance(this).getPlaylistsExceptFavorites();
    	// Reloading rebuilds the flags and clears the adapter's choices, so ticks made before
    	// creating a playlist are lost.
    	selectedFlags = new boolean[newPlaylists.size()];
    	// With no playlists, save is hidden and the empty-state views are shown; playlists is
    	// replaced only when the new list is non-empty.
    	if (newPlaylists.size() > 0) {
        	playlists.clear();
        	playlists.addAll(newPlaylists);
        	saveButton.setVisibility(View.VISIBLE);
        	noPlaylistImage.setVisibility(View.GONE);
        	noPlaylistText.setVisibility(View.GONE);
        }
        else {
        	saveButton.setVisibility(View.GONE);
        	noPlaylistImage.setVisibility(View.VISIBLE);
        	noPlaylistText.setVisibility(View.VISIBLE);
        }
    	playlistAdapter.resetChosen();
    	playlistAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		PlaylistFragment.requestRefresh();
		super.onBackPressed();
	}
	
    private void showNewPlaylistDialog() {
    	AlertDialog.Builder newNameDialogBuilder = new AlertDialog.Builder(this);
    	newNameDialogBuilder.setTitle(R.string.add_new_playlist_title);
    	final EditText input = new EditText(this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
    	input.setHint(R.string.add_new_playlist_hint);
    	input.setSingleLine();
    	// The padding values are raw pixels, not dp.
    	input.setPadding(50, 20, 20, 20);
        
    	input.requestFocus();
    	final InputMethodManager inputMethod = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Forces the keyboard up for the new field; each dialog button hides it again through
    	// hideSoftInputFromWindow.
    	inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	
    	newNameDialogBuilder.setView(input);
    	newNameDialogBuilder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
       		@Override
    		public void onClick(DialogInterface dialog, int which) {
       			String newPlaylistName = input.getText().toString();
           		if (newPlaylistName.isEmpty()) {
           			Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
    			}
        		else {
        			// Only the exact string "Favorites" is lowercased to "favorites" before the
        			// duplicate check; "FAVORITES" or "favorites" pass unchanged.
        			if (newPlaylistName.equals("Favorites")) newPlaylistName = newPlaylistName.toLowerCase();
        			if (playlistExists(newPlaylistName)) {
        				Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
        				toast.setGravity(Gravity.CENTER, 0, 0);
        				toast.show();
        			}
        			else {
        				PlaylistDao.getInstance(SongToPlaylistActivity.this).createPlaylist(newPlaylistName);
    	                // Reloading makes the new playlist appear in the list and hides the
    	                // empty-state views if it was the first one.
    	                loadPlaylists();
        			}
        		}
    			// Runs for an empty name, a duplicate and a new playlist alike, so the keyboard is
    			// hidden in every positive case; the dialog closes after the click either way.
    			inputMethod.hideSoftInputFromWindow(input.getWindowToken(), 0);
    		}
    	});  
    	newNameDialogBuilder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
       		@Override
    		public void onClick(DialogInterface dialog, int which) {
       			inputMethod.hideSoftInputFromWindow(input.getWindowToken(), 0);
           		dialog.cancel();
    		}
    	});    	    	
    	newNameDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		@Override
			public void onDismiss(DialogInterface dialog) {
    			// Dismissal, whether from either button or from outside the dialog, also calls
    			// AdUtils.setKeyboardVisible with false.
    			AdUtils.setKeyboardVisible(SongToPlaylistActivity.this, false);				
			}
		});
    	newNameDialogBuilder.show();
    }

	/**
	 * Needed for the unchecked cast of AppState slot 0 to List<Song>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_song_to_playlist);	
		setupToolbar();
		TextView songTitleText = (TextView) findViewById(R.id.tv_song_to_pl_selected);
		// Selected so that a marquee ellipsize, if the layout sets one, scrolls a long song title.
		songTitleText.setSelected(true);
		Intent intent = getIntent();
		if(intent != null) {
			// Looks up the AppState song equal in title, artist and path to the extra; since the
			// loop has no break, the last match wins.
			Song targetSong = (Song) intent.getSerializableExtra("SELECTED_SONG");
		    List<Song> songList = (List<Song>) AppState.getInstance().get(0);
		    for (int i = 0; i < songList.size(); i++) {
		    	Song nextSong = songList.get(i);
		    	if (targetSong.getTitle().equals(nextSong.getTitle()) &&
		    		targetSong.getArtist().equals(nextSong.getArtist()) &&
		    		targetSong.getPath().equals(nextSong.getPath())) 
		    		song = nextSong;
		    }
		}
		songTitleText.setText(song.getTitle());
		
		//create and set adapter
    	playlists = new ArrayList<CoverArt>();
        ListView playlistView = (ListView) findViewById(R.id.lv_song_to_pl_data);
    	playlistAdapter = new PlaylistChooserAdapter(this, playlists);
    	playlistView.setAdapter(playlistAdapter);
    	
		noPlaylistImage = (ImageView) findViewById(R.id.iv_song_to_pl_no_pl);
		noPlaylistText = (TextView) findViewById(R.id.tv_song_to_pl_no_pl);
		final Button createButton = (Button) findViewById(R.id.btn_song_to_pl_add_playlist);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				showNewPlaylistDialog();
			}
		});

        // Deferred until after onCreate returns; loadPlaylists uses saveButton and the empty-state
        // views, which are all assigned above before it runs.
        new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadPlaylists();
			}
		});
        
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flag and the adapter choice flip together so that getSelectedPlaylists
				// matches what is shown.
				if (selectedFlags[position]) {
					selectedFlags[position] = false;
					playlistAdapter.setChosen(position, false);
				}
				else {
					selectedFlags[position] = true;
					playlistAdapter.setChosen(position, true);
				}	
				playlistAdapter.notifyDataSetChanged();					
			}
		});
	}	
}

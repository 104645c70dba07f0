/*
 * Lets the user tick songs and add them to the playlist named by the SELECTED_PLAYLIST_TITLE
 * extra. The candidate songs come from slot 0 of AppState and are loaded after onCreate returns.
 * Ticks are kept both in selectedFlags and in the adapter, index for index with songList. Saving
 * passes the ticked songs to PlaylistDao. Saving, the toolbar back button and the system back key
 * each ask FavoriteFragment or PlaylistFragment to refresh, chosen by the IS_ADDING_TO_FAVORITE
 * extra.
 */
package net.syvitro.player.tube.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.adapter.AddSongAdapter;
import net.syvitro.player.tube.database.PlaylistDao;
import net.syvitro.player.tube.fragments.FavoriteFragment;
import net.syvitro.player.tube.fragments.PlaylistFragment;
import net.syvitro.player.tube.tasks.AppState;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.ads.UiConstants;

public class PlaylistAddSongActivity extends AppCompatActivity {

	private TextView noSongText;
	private ImageView noSongImage;
	private String playlistTitle;
	private boolean addingToFavorite;
	private AddSongAdapter songAdapter;
    /**
     * One flag per entry of songList at the same index; loadSongs rebuilds the array with every
     * flag false.
     */
    private boolean selectedFlags[];
    private List<Song> songList;
		
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.tb_add_song);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.ib_add_song_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);                
				if (addingToFavorite) {                	
                    FavoriteFragment.requestRefresh();
				}
                else PlaylistFragment.requestDetail();           
                finish();
			}
		});
		
		ImageButton saveButton = (ImageButton) toolbar.findViewById(R.id.ib_add_song_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(UiConstants.fadeAnimation);
				List<Song> selectedSongs = getSelectedSongs();
				// With nothing ticked, the screen stays open and only a centered toast is shown.
				if (selectedSongs.size() > 0) {
					PlaylistDao.getInstance(PlaylistAddSongActivity.this).addTracks(selectedSongs, playlistTitle);
					if (addingToFavorite) {
                        Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT).show();
                        FavoriteFragment.requestRefresh();
					}
					else {
						Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();
						PlaylistFragment.requestDetail();
					}
					finish();
				}
				else {
					Toast toast = Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_at_least_one_song, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void loadSongs() {
		// Slot 0 of AppState must hold a List<Song>; the cast is unchecked, hence the warning
		// suppression on this method.
		List<Song> newSongs = (List<Song>) AppState.getInstance().get(0);
		selectedFlags = new boolean[newSongs.size()];
		if (newSongs.size() > 0) {
			// songList is replaced only when the new list has songs; for an empty list the
			// empty-state views are shown instead.
			songList.clear();
			songList.addAll(newSongs);
			noSongText.setVisibility(View.GONE);
			noSongImage.setVisibility(View.GONE);
		}
		else {
			noSongText.setVisibility(View.VISIBLE);
			noSongImage.setVisibility(View.VISIBLE);			
		}
		// Clearing the adapter's marks keeps the display in step with the fresh all-false flags.
		songAdapter.resetSelection();
		songAdapter.notifyDataSetChanged();
	}
	
	private List<Song> getSelectedSongs() {
		List<Song> selectedSongs = new ArrayList<Song>();
		// Collects songs in list order; for flags {false, true, true} it returns songList entries
		// 1 and 2.
		for (int flagIx = 0; flagIx < selectedFlags.length; flagIx++) {
			if (selectedFlags[flagIx]) selectedSongs.add(songList.get(flagIx));
		}
		return selectedSongs;
	}
	
	@Override
	public void onBackPressed() {
		if (addingToFavorite) FavoriteFragment.requestRefresh();
		else PlaylistFragment.requestDetail();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.activity_playlist_add_song);	
		setupToolbar();
		TextView playlistTitleText = (TextView) findViewById(R.id.tv_add_song_selected);
		// A text view must be selected for a marquee ellipsize, if the layout sets one, to scroll
		// a long title.
		playlistTitleText.setSelected(true);
		
		Intent intent = getIntent();
		// Without the extras, playlistTitle stays null and addingToFavorite stays false.
		if(intent != null) {
			playlistTitle = intent.getStringExtra("SELECTED_PLAYLIST_TITLE");
			addingToFavorite = intent.getBooleanExtra("IS_ADDING_TO_FAVORITE", false);
		}
		playlistTitleText.setText(playlistTitle);
		
		noSongText = (TextView) findViewById(R.id.tv_add_song_no_song);
		noSongImage = (ImageView) findViewById(R.id.iv_add_song_no_song);
		
		songList = new ArrayList<Song>();
        ListView songView = (ListView) findViewById(R.id.lv_add_song);		
		songAdapter = new AddSongAdapter(this, songList);		
		songView.setAdapter(songAdapter);
		
		// Runs loadSongs on the main thread after onCreate returns; the empty-state views it uses
		// are found above before then. Until it runs, selectedFlags is null while the list is
		// still empty.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadSongs();
			}
		});
		
		songView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flag and the adapter mark are flipped together so that the saved selection
				// matches what is shown.
				if (selectedFlags[position]) {
					selectedFlags[position] = false;
					songAdapter.setSelected(position, false);
				}
				else {
					selectedFlags[position] = true;
					songAdapter.setSelected(position, true);
				}			
				songAdapter.notifyDataSetChanged();		
			}
		});
	}
}

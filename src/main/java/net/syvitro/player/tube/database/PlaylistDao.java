/*
 * Stores named playlists and their tracks in the two SQLite tables that PlaylistDbHelper creates.
 * toh_playlist holds one row per name, and toh_pl_track holds one row per track, tagged with its
 * playlist's name. A single instance, opened writable once, serves every caller through
 * getInstance. Queries read columns by position, so they depend on the column order in the CREATE
 * TABLE statements. Composite operations such as renamePlaylist and copyPlaylist are built from
 * the single-table methods and run as separate statements.
 */
package net.syvitro.player.tube.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import net.syvitro.player.tube.R;
import net.syvitro.player.tube.model.CoverArt;
import net.syvitro.player.tube.model.Song;
import net.syvitro.player.tube.ads.BitmapUtils;

public class PlaylistDao {

	/**
	 * Created on the first getInstance call and reused afterwards; the Context passed on that
	 * first call is kept, and Context arguments on later calls are ignored.
	 */
	private static PlaylistDao instance;
	private SQLiteDatabase database;
	private Context context;
	
	protected PlaylistDao(Context context){
		this.context = context;
		PlaylistDbHelper dbHelper = new PlaylistDbHelper(context);
		// getWritableDatabase runs PlaylistDbHelper.onCreate or onUpgrade when the database file
		// is new or has a different version.
		database = dbHelper.getWritableDatabase();
	}
	
	public static PlaylistDao getInstance(Context context){
		if(instance == null){
			instance = new PlaylistDao(context);
		}
		return instance;
	}
	/**
	 * Moves every track row from one playlist name to another; renamePlaylist calls it before the
	 * old playlist row is removed, so deletePlaylist then finds no tracks left under the old name.
	 */
	private void renamePlaylistTracks(String oldPlaylistName, String newPlaylistName){
		ContentValues values = new ContentValues();
		values.put("playlist_name", newPlaylistName);
		String whereClause = "playlist_name = ?";
		String[] whereArgs = new String[]{oldPlaylistName};
		database.update("toh_pl_track", values, whereClause, whereArgs);
	}
	private void deletePlaylistTracks(String playlistName){
		String whereClause = "playlist_name = ?";
		String[] whereArgs = new String[]{playlistName};
		database.delete("toh_pl_track", whereClause, whereArgs);
	}
	/**
	 * Column 0 of toh_playlist is playlist_name, its only column, so each CoverArt carries just
	 * the name in its key; SQL != with the default collation matches Favorites case-sensitively.
	 */
	public List<CoverArt> getPlaylistsExceptFavorites(){
		String query = "SELECT * FROM toh_playlist WHERE playlist_name != ?";
		String[] selectArgs = new String[]{"Favorites"};
		Cursor cursor = database.rawQuery(query, selectArgs);
		List<CoverArt> playlists = new ArrayList<CoverArt>();
		if(cursor != null){
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body is skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CoverArt playlist = new CoverArt();
				playlist.setKey(cursor.getString(0));
				playlists.add(playlist);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return playlists;
	}
	/**
	 * Returns null when no row matches; playlist_name is the primary key, so at most one row can
	 * match and the loop runs zero or one time.
	 */
	public CoverArt getPlaylist(String playlistName){
		String query = "SELECT * FROM toh_playlist WHERE playlist_name = ?";
		String[] selectArgs = new String[]{playlistName};
		Cursor cursor = database.rawQuery(query, selectArgs);
		CoverArt playlist = null;
		if(cursor != null){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				playlist = new CoverArt();
				playlist.setKey(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return playlist;
	}
	/**
	 * Order matters: the new name must exist before tracks move to it, and the old row goes last.
	 * If the new name already exists, the insert in createPlaylist returns -1 without throwing and
	 * the existing row is reused.
	 */
	public void renamePlaylist(String oldPlaylistName, String newPlaylistName){
		createPlaylist(newPlaylistName);
		renamePlaylistTracks(oldPlaylistName, newPlaylistName);
		deletePlaylist(oldPlaylistName);
	}

	/**
	 * Matches on the old title, artist and playlist but writes only title and path; artist,
	 * duration and artwork keep their values.
	 */
	public void updateTrack(String oldTrackTitle, String oldTrackArtist, String newTrackTitle,
			String newLocalTrackPathQualified, String playlistName){
		ContentValues values = new ContentValues();
		values.put("track_title", newTrackTitle);
		values.put("track_path", newLocalTrackPathQualified);
		String whereClause = "track_title = ? AND track_artist = ? AND playlist_name = ?";
		String[] whereArgs = new String[]{oldTrackTitle, oldTrackArtist, playlistName};
		database.update("toh_pl_track", values, whereClause, whereArgs);
	}
	/**
	 * Inserts one row per song, each marked is_local 1, and stores artwork only when present,
	 * otherwise leaving the BLOB null. A title already in the playlist breaks the (track_title,
	 * playlist_name) key; insert returns -1 and the loop goes on to the next song.
	 */
	public void addTracks(List<Song> songs, String playlistName) {
		for(int i = 0; i < songs.size(); i++){
			Song song = songs.get(i);
			ContentValues values = new ContentValues();
			values.put("track_title", song.getTitle());
			values.put("track_artist", song.getArtist());
			values.put("track_duration", song.getDuration());
			values.put("track_path", song.getPath());
			values.put("is_local", 1);
			if(song.getArtwork() != null){
				values.put("track_art_local", song.getArtwork());	
			}			
			values.put("playlist_name", playlistName);
			database.insert("toh_pl_track", null, values);
		}
	}
	public List<CoverArt> getAllPlaylists() {
		String query = "SELECT * FROM toh_playlist";
		Cursor cursor = database.rawQuery(query, null);
		List<CoverArt> playlists = new ArrayList<CoverArt>();
		if(cursor != null){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CoverArt playlist = new CoverArt();
				playlist.setKey(cursor.getString(0));
				playlists.add(playlist);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return playlists;
	}
	/**
	 * Reads the full track list of the source, artwork included, and inserts it under the new
	 * name; the source playlist is left unchanged.
	 */
	public void copyPlaylist(String existingPlaylistName, String newPlaylistName){
		createPlaylist(newPlaylistName);
		List<Song> tracks = getTracks(existingPlaylistName);
		addTracks(tracks, newPlaylistName);
	}
	/**
	 * Deletes the tracks first and then the playlist row, so no track row is left pointing at a
	 * removed name.
	 */
	public void deletePlaylist(String playlistName) {
		deletePlaylistTracks(playlistName);
		String whereClause = "playlist_name = ?";
		String[] whereArgs = new String[]{playlistName};
		database.delete("toh_playlist", whereClause, whereArgs);		
	}
	/**
	 * Title and playlist name together form the table's primary key, so at most one row is
	 * deleted.
	 */
	public void deleteTrack(String trackTitle, String playlistName) {
		String whereClause = "track_title = ? AND playlist_name = ?";
		String[] whereArgs = new String[]{trackTitle, playlistName};
		database.delete("toh_pl_track", whereClause, whereArgs);
	}
	/**
	 * Indexes follow toh_pl_track's column order: 0 title, 1 artist, 2 duration, 3 path, 5
	 * track_art_local; columns 4, 6 and 7 are not read.
	 */
	public List<Song> getTracks(String playlistName) {
		String query = "SELECT * FROM toh_pl_track WHERE playlist_name = ?";
		String[] selectArgs = new String[]{playlistName};
		Cursor cursor = database.rawQuery(query, selectArgs);
		List<Song> tracks = new ArrayList<Song>();
		if(cursor != null){
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {
				Song song = new Song();
				song.setTitle(cursor.getString(0));
				song.setArtist(cursor.getString(1));
				song.setDuration(cursor.getString(2));
				song.setPath(cursor.getString(3));
				byte[] artwork = cursor.getBlob(5);
				// Tracks with stored artwork also get a bitmap, decoded at the thumbnail dimension
				// that getDimension converts to pixels and the cast truncates to int; tracks
				// without artwork get neither.
				if(artwork != null && artwork.length > 0){
					song.setArtwork(artwork);
					int thumbnailSize = (int) context.getResources().getDimension(
							R.dimen.dp_thumbnail_image_size);
					Bitmap artBitmap = BitmapUtils.decodeSampledBitmap(artwork, thumbnailSize, thumbnailSize);
					song.setBitmap(artBitmap);
				}				
				tracks.add(song);			
				cursor.moveToNext();
			}
			cursor.close();			
		}
		return tracks;
	}
	/**
	 * A duplicate name hits the primary key, and insert returns -1 without throwing, so creating
	 * an existing playlist changes nothing.
	 */
	public void createPlaylist(String playlistName){
		ContentValues values = new ContentValues();
		values.put("playlist_name", playlistName);
		database.insert("toh_playlist", null, values);
	}
	/**
	 * count(*) always yields exactly one row, so the loop reads it once; 0 is returned when the
	 * playlist has no tracks or the cursor is null.
	 */
	public int countTracks(String playlistName) {
		String query = "SELECT count(*) FROM toh_pl_track WHERE playlist_name = ?";
		String[] selectArgs = new String[]{playlistName};
		Cursor cursor = database.rawQuery(query, selectArgs);
		int recordCount = 0;
		if(cursor != null){
			cursor.moveToFirst();			
			while (!cursor.isAfterLast()) {
				recordCount = cursor.getInt(0);
				cursor.moveToNext();
			}
			cursor.close();			
		}
		return recordCount;
	}
}

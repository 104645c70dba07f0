/*
 * Creates and versions the SQLite database of playlists and their tracks that PlaylistDao reads
 * and writes.
 */
package net.syvitro.player.tube.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDbHelper extends SQLiteOpenHelper {

	private final Context context;
	public PlaylistDbHelper(Context context) {
		super(context, "toh_andlocalmusic", null, 1);
		this.context = context;	
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS toh_playlist(playlist_name TEXT PRIMARY KEY);");
		// Each track row is keyed by title plus playlist name, so one playlist cannot hold two
		// tracks with the same title.
		db.execSQL("CREATE TABLE IF NOT EXISTS toh_pl_track(track_title TEXT, track_artist TEXT, track_duration TEXT, track_path TEXT,is_local INTEGER, track_art_local BLOB, track_art_remote TEXT, playlist_name TEXT,PRIMARY KEY (track_title, playlist_name),FOREIGN KEY(playlist_name) REFERENCES toh_playlist(playlist_name));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, the track table first, and recreates them empty,
		// so every stored playlist is lost.
		db.execSQL("DROP TABLE IF EXISTS toh_pl_track");
		db.execSQL("DROP TABLE IF EXISTS toh_playlist");
		onCreate(db);
	}
}

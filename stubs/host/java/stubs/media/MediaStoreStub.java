// Stand-in for the device's media library (MediaStore's "media" provider), which Robolectric lacks: it lists the
// MP3 files of one folder as MediaStore.Audio.Media rows, with tags and lengths read by mp3agic.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MediaStoreStub extends ContentProvider {

    private static final int AUDIO_MEDIA = 1;
    private static final int AUDIO_MEDIA_ID = 2;
    private static final int ALBUM_ART_ID = 3;

    private static final String TABLE = "audio";

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    /**
     * Registers the provider for the "media" authority, lists the MP3 files of the folder in it, and lets
     * Robolectric's MediaPlayer play any MP3 file for its real length. Robolectric forgets both after each test.
     */
    public static MediaStoreStub install(File folder) {
        MediaStoreStub provider = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".mp3")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                provider.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                String path = ReflectionHelpers.getField(dataSource, "dataSource");
                Mp3File mp3 = readMp3(new File(path));
                return mp3 == null ? null : new ShadowMediaPlayer.MediaInfo((int) mp3.getLengthInMilliseconds(), 0);
            }
        });
        return provider;
    }

    @Override
    public boolean onCreate() {
        // Only audio media rows, single rows and album art are matched. The real media provider
        // also serves albums, artists, playlists, images and video, which here give null from
        // getType and an IllegalArgumentException from query, insert, update and delete.
        for (String volume : new String[] {"external", "internal"}) {
            matcher.addURI(MediaStore.AUTHORITY, volume + "/audio/media", AUDIO_MEDIA);
            matcher.addURI(MediaStore.AUTHORITY, volume + "/audio/media/#", AUDIO_MEDIA_ID);
            matcher.addURI(MediaStore.AUTHORITY, volume + "/audio/albumart/#", ALBUM_ART_ID);
        }
        db = SQLiteDatabase.create(null);
        // The table has only these columns, so a projection or selection naming any other
        // MediaStore column, such as YEAR or TRACK, fails here where the real provider would
        // answer.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Audio.Media.DATA + " TEXT, "
                + MediaStore.Audio.Media.DISPLAY_NAME + " TEXT, "
                + MediaStore.Audio.Media.MIME_TYPE + " TEXT, "
                + MediaStore.Audio.Media.TITLE + " TEXT, "
                + MediaStore.Audio.Media.ARTIST + " TEXT, "
                + MediaStore.Audio.Media.ALBUM + " TEXT, "
                + MediaStore.Audio.Media.ALBUM_ID + " INTEGER, "
                + MediaStore.Audio.Media.DURATION + " INTEGER, "
                + MediaStore.Audio.Media.IS_MUSIC + " INTEGER NOT NULL DEFAULT 0, "
                + MediaStore.Audio.Media.IS_RINGTONE + " INTEGER NOT NULL DEFAULT 0, "
                + MediaStore.Audio.Media.IS_NOTIFICATION + " INTEGER NOT NULL DEFAULT 0, "
                + MediaStore.Audio.Media.IS_ALARM + " INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** Closes the table; a test may call it when it is done with the provider. */
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /** A new row is filled from its file's tags and length where the values leave a column out, as a scan would. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != AUDIO_MEDIA) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(MediaStore.Audio.Media.DATA);
        File file = new File(path);
        Mp3File mp3 = readMp3(file);
        ID3v1 tag = mp3 == null ? null : mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        putIfAbsent(row, MediaStore.Audio.Media.DISPLAY_NAME, name);
        putIfAbsent(row, MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        putIfAbsent(row, MediaStore.Audio.Media.TITLE, tag != null && tag.getTitle() != null
                ? tag.getTitle() : dot > 0 ? name.substring(0, dot) : name);
        putIfAbsent(row, MediaStore.Audio.Media.ARTIST, tag != null && tag.getArtist() != null
                ? tag.getArtist() : MediaStore.UNKNOWN_STRING);
        putIfAbsent(row, MediaStore.Audio.Media.ALBUM, tag != null && tag.getAlbum() != null
                ? tag.getAlbum() : file.getParentFile().getName());
        if (mp3 != null && !row.containsKey(MediaStore.Audio.Media.DURATION)) {
            row.put(MediaStore.Audio.Media.DURATION, mp3.getLengthInMilliseconds());
        }
        putAlbumId(row);
        long id = db.insertOrThrow(TABLE, null, row);
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        putAlbumId(row);
        int count = db.update(TABLE, row, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Only the rows go; the files stay where they are. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case AUDIO_MEDIA:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_MEDIA_ID:
                try (Cursor cursor = query(uri, new String[] {MediaStore.Audio.Media.MIME_TYPE}, null, null, null)) {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                }
            case ALBUM_ART_ID:
                return "image/*";
            default:
                return null;
        }
    }

    /** Opens a row's audio file, or for an album the cover picture embedded in one of its files. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        if (match == AUDIO_MEDIA_ID) {
            try (Cursor cursor = query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(cursor.getString(0)),
                            ParcelFileDescriptor.parseMode(mode));
                }
            }
        } else if (match == ALBUM_ART_ID) {
            try (Cursor cursor = db.query(TABLE, new String[] {MediaStore.Audio.Media.DATA},
                    MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[] {uri.getLastPathSegment()},
                    null, null, MediaStore.Audio.Media._ID)) {
                while (cursor.moveToNext()) {
                    byte[] picture = readPicture(new File(cursor.getString(0)));
                    if (picture != null) {
                        File art = new File(getContext().getCacheDir(), "albumart-" + uri.getLastPathSegment());
                        try (FileOutputStream out = new FileOutputStream(art)) {
                            out.write(picture);
                        } catch (IOException e) {
                            throw new FileNotFoundException(e.toString());
                        }
                        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                }
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    /** The picture embedded in an MP3 file's ID3v2 tag, or null when it has none or cannot be read. */
    static byte[] readPicture(File file) {
        Mp3File mp3 = readMp3(file);
        return mp3 != null && mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
    }

    /** The parsed MP3 file, or null when it is missing or not MP3 audio. */
    static Mp3File readMp3(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new Mp3File(file);
        } catch (Exception e) {
            return null;
        }
    }

    private String where(Uri uri, String selection) {
        switch (matcher.match(uri)) {
            case AUDIO_MEDIA:
                return selection;
            case AUDIO_MEDIA_ID:
                String byId = MediaStore.Audio.Media._ID + " = " + ContentUris.parseId(uri);
                return selection == null ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static void putIfAbsent(ContentValues row, String column, String value) {
        if (!row.containsKey(column)) {
            row.put(column, value);
        }
    }

    /** Songs of one album name share an album id, as in MediaStore; a new name gets the next free id. */
    private void putAlbumId(ContentValues row) {
        String album = row.getAsString(MediaStore.Audio.Media.ALBUM);
        if (album == null || row.containsKey(MediaStore.Audio.Media.ALBUM_ID)) {
            return;
        }
        try (Cursor cursor = db.query(TABLE, new String[] {MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.ALBUM + " = ?", new String[] {album}, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                row.put(MediaStore.Audio.Media.ALBUM_ID, cursor.getLong(0));
                return;
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(" + MediaStore.Audio.Media.ALBUM_ID + "), 0) + 1 FROM "
                + TABLE, null)) {
            cursor.moveToFirst();
            row.put(MediaStore.Audio.Media.ALBUM_ID, cursor.getLong(0));
        }
    }
}

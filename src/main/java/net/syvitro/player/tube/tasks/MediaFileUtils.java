package net.syvitro.player.tube.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import net.syvitro.player.tube.model.Song;

/**
 * Deletes and renames song files, and keeps their MediaStore rows (found by the DATA path) in
 * step.
 */
public class MediaFileUtils {

    /**
     * Deletes the song's file and, once it is gone, its MediaStore row. Returns whether the file
     * was deleted.
     */
    public static boolean deleteSong(Context context, Song song) {
        File file = new File(song.getPath());
        boolean deleted = file.delete();
        if (deleted) {
            Uri row = findMediaRow(context, song.getPath());
            if (row != null)
                context.getContentResolver().delete(row, null, null);
        }
        return deleted;
    }

    /**
     * Renames the song's file to newName, keeping its extension and folder. An existing file of
     * that name is never replaced. On success the MediaStore row and the song take the new title
     * and path. Returns whether the file was renamed.
     */
    public static boolean renameSong(Context context, Song song, String newName) {
        String oldPath = song.getPath();
        File oldFile = new File(oldPath);
        String fileName = oldFile.getName();
        int dot = fileName.lastIndexOf('.');
        String extension = (dot >= 0) ? fileName.substring(dot) : "";
        File newFile = new File(oldFile.getParentFile(), newName + extension);
        if (newFile.exists() || !oldFile.renameTo(newFile)) {
            return false;
        }
        String newPath = newFile.getPath();

        Uri row = findMediaRow(context, oldPath);
        if (row != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, newPath);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFile.getName());
            values.put(MediaStore.Audio.Media.TITLE, newName);
            context.getContentResolver().update(row, values, null, null);
        }

        song.setTitle(newName);
        song.setPath(newPath);
        return true;
    }

    /**
     * The content Uri of the MediaStore audio row for this file, or null when it has none.
     */
    private static Uri findMediaRow(Context context, String path) {
        Uri row = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            cursor.close();
        }
        return row;
    }
}

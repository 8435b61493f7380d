/*
 * Lists every video on external storage as one Video per row, ordered by the sort string
 * AppContextHelper supplies; a null cursor gives an empty list.
 */
package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Video;
import jn.app.mp3allinone.utils.AppContextHelper;

/**
 * Reads the videos of the media store.
 */
public class VideoRepository {

    /** All videos, in the order AppContextHelper keeps. */
    public static ArrayList<Video> getAllVideos(Context context) {
        // There is no selection, so every video row comes back with these eight
        // MediaStore.Video.Media columns.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DURATION},
                null, null, AppContextHelper.getSortOrder());
        ArrayList<Video> videos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The arguments follow the projection's order: id, title, display name, path,
                // size, date added, date modified, duration. Size, both dates and duration are
                // read as longs.
                videos.add(new Video(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6),
                        cursor.getLong(7)));
            }
            cursor.close();
        }
        return videos;
    }
}

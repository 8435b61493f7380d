/*
 * Lists the genres of external storage as id and name pairs in MediaStore's default genre order,
 * with no saved setting involved; a null cursor gives an empty list.
 */
package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Genre;

/**
 * Reads the genres of the media store.
 */
public class GenreLoader {

    /** All genres, by name. */
    public static ArrayList<Genre> getAllGenres(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, null, null,
                MediaStore.Audio.Genres.DEFAULT_SORT_ORDER);
        ArrayList<Genre> genres = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Index 0 is the genre id that GenreSongQuery takes to read the genre's songs, and
                // index 1 is its name.
                genres.add(new Genre(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return genres;
    }
}

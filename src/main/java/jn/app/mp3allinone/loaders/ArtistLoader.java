/*
 * Lists every artist the media store has on external storage as one Artist per cursor row, in a
 * sort order read from saved settings; a null cursor gives an empty list.
 */
package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Artist;
import jn.app.mp3allinone.utils.AppInitializer;

/**
 * Reads the artists of the media store.
 */
public class ArtistLoader {

    /** All artists, in the order stored under "artist_sort_order". */
    public static ArrayList<Artist> getAllArtists(Context context) {
        AppInitializer.init(context);
        // The saved value becomes the ORDER BY clause as it stands, and MediaStore's default
        // artist order is the fallback.
        String sortOrder = AppInitializer.getString("artist_sort_order",
                MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, sortOrder);
        ArrayList<Artist> artists = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes 0 to 3 follow the projection: id, name, album count, and track count,
                // which becomes songCount.
                artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3)));
            }
            cursor.close();
        }
        return artists;
    }
}

/*
 * Lists every album the media store has on external storage as one Album per cursor row, sorted by
 * a saved setting; a null cursor gives an empty list.
 */
package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Album;
import jn.app.mp3allinone.utils.AppInitializer;

/**
 * Reads the albums of the media store.
 */
public class AlbumLoader {

    /** All albums, in the order stored under "album_sort_order". */
    public static ArrayList<Album> getAllAlbums(Context context) {
        AppInitializer.init(context);
        // The saved value is passed unchanged as the query's ORDER BY, and MediaStore's default
        // album order is the fallback.
        String sortOrder = AppInitializer.getString("album_sort_order",
                MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                        MediaStore.Audio.Albums.FIRST_YEAR}, null, null, sortOrder);
        ArrayList<Album> albums = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection above: id, album, artist, song count,
                // first year. Changing one means changing the other.
                albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getInt(4)));
            }
            cursor.close();
        }
        return albums;
    }
}

package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Song;

/**
 * Reads the songs of one artist from the media store.
 */
public class SongRepository {

    /** All music of the artist, by title. */
    public static ArrayList<Song> getSongsForArtist(Context context, long artistId) {
        return SongLoader.getSongsForCursor(context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SongLoader.SONG_COLUMNS,
                SongLoader.MUSIC_SELECTION + " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?",
                new String[]{String.valueOf(artistId)}, MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
    }
}

package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Song;

/**
 * Reads the songs of one genre from the media store.
 */
public class GenreSongQuery {

    /** All music of the genre, by title. */
    public static ArrayList<Song> getSongsForGenre(Context context, long genreId) {
        return SongLoader.getSongsForCursor(query(context, genreId));
    }

    /** How many songs of the genre are music. */
    public static int getSongCount(Context context, long genreId) {
        Cursor cursor = query(context, genreId);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    private static Cursor query(Context context, long genreId) {
        // Member rows carry the song id in audio_id; the other columns are the song's own.
        String[] columns = SongLoader.SONG_COLUMNS.clone();
        columns[0] = MediaStore.Audio.Genres.Members.AUDIO_ID;
        return context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", genreId), columns,
                SongLoader.MUSIC_SELECTION, null, MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER);
    }
}

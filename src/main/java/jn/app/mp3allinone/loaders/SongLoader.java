package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.AppInitializer;

/**
 * Reads songs from the media store.
 */
public class SongLoader {

    /** The columns every song query reads, in the order {@link #getSongForCursor} expects. */
    static final String[] SONG_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.ALBUM_ID};

    static final String MUSIC_SELECTION = MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
            + MediaStore.Audio.Media.TITLE + " != ''";

    /** All music, in the order stored under "song_sort_order". */
    public static ArrayList<Song> getAllSongs(Context context) {
        AppInitializer.init(context);
        String sortOrder = AppInitializer.getString("song_sort_order",
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        return getSongsForCursor(query(context, MUSIC_SELECTION, null, sortOrder));
    }

    /** The song stored for a file, or an empty Song (id -1) when the media store has none. */
    public static Song getSongFromPath(String path, Context context) {
        Cursor cursor = query(context, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        Song song = new Song();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                song = getSongForCursor(cursor);
            }
            cursor.close();
        }
        return song;
    }

    /** The songs stored for a file: one, or none when the media store does not know it. */
    public static List<Song> getSongsFromPath(String path, Context context) {
        return getSongsForCursor(query(context, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null));
    }

    /** The audio files directly inside a folder, oldest first. An unknown folder gives an empty list. */
    public static ArrayList<Song> loadSongsFromFolder(Context context, String folder) {
        String selection = MediaStore.Audio.Media.DATA + " LIKE ? AND "
                + MediaStore.Audio.Media.DATA + " NOT LIKE ?";
        String[] args = {folder + "/%", folder + "/%/%"};
        return getSongsForCursor(query(context, selection, args,
                MediaStore.Audio.Media.DATE_ADDED + ", " + MediaStore.Audio.Media._ID));
    }

    private static Cursor query(Context context, String selection, String[] args, String sortOrder) {
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_COLUMNS, selection, args, sortOrder);
    }

    static ArrayList<Song> getSongsForCursor(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songs.add(getSongForCursor(cursor));
            }
            cursor.close();
        }
        return songs;
    }

    private static Song getSongForCursor(Cursor cursor) {
        return new Song(cursor.getLong(0), cursor.getLong(8), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6),
                cursor.getInt(7));
    }
}

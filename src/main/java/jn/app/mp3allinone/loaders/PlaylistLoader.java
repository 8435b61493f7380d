/*
 * Lists the media store's playlists in default order. For each one it runs a second query on that
 * playlist's members table to count them, so a listing costs one query plus one per playlist.
 */
package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.PlaylistInfo;

/**
 * Reads the playlists of the media store.
 */
public class PlaylistLoader {

    /** All playlists, by name, each with the number of songs in it. */
    public static ArrayList<PlaylistInfo> getPlaylists(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);
        ArrayList<PlaylistInfo> playlists = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // The id is read once and used both for the PlaylistInfo and for the member count
                // query.
                playlists.add(new PlaylistInfo(id, cursor.getString(1), getSongCount(context, id)));
            }
            cursor.close();
        }
        return playlists;
    }

    private static int getSongCount(Context context, long playlistId) {
        // Only the row count matters here, so one column is read and no order is given. Every
        // member row counts, without the music filter that GenreSongQuery applies.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
}

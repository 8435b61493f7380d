package jn.app.mp3allinone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import jn.app.mp3allinone.models.Song;

/**
 * The screens' way to the music service. BaseActivity binds the service and sets {@link #service};
 * until then the calls do nothing and the getters answer "nothing playing".
 */
public class PlaybackController {

    /** The bound music service, null while no screen is bound to it. */
    public static MusicService service;

    /** Plays the list from the song at position. */
    public static void playAll(Context context, ArrayList<Song> songs, int position) {
        if (service != null) {
            service.open(songs, position);
        }
    }

    /** Loads one file as the whole queue, without playing it. */
    public static void openFile(String path) {
        if (service != null) {
            service.openFile(path);
        }
    }

    public static void playOrPause() {
        if (service != null) {
            service.playOrPause();
        }
    }

    public static void pause() {
        if (service != null) {
            service.pause();
        }
    }

    public static void stop() {
        if (service != null) {
            service.stop();
        }
    }

    public static void next() {
        if (service != null) {
            service.next();
        }
    }

    public static void previous(Context context) {
        if (service != null) {
            service.previous();
        }
    }

    /** Moves the current song to this position, in ms. */
    public static void seek(long position) {
        if (service != null) {
            service.seek(position);
        }
    }

    public static boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    /** Position in the current song, in ms. */
    public static long getPosition() {
        return service != null ? service.getPosition() : 0;
    }

    /** Length of the current song, in ms. */
    public static long getDuration() {
        return service != null ? service.getDuration() : 0;
    }

    /** Title of the current song, null when there is none. */
    public static String getTrackTitle() {
        Song song = service != null ? service.getCurrentSong() : null;
        return song != null ? song.title : null;
    }

    /** Artist of the current song, null when there is none. */
    public static String getTrackSubtitle() {
        Song song = service != null ? service.getCurrentSong() : null;
        return song != null ? song.artist : null;
    }

    /** MediaStore id of the current song, -1 when there is none. */
    public static long getCurrentAudioId() {
        Song song = service != null ? service.getCurrentSong() : null;
        return song != null ? song.id : -1;
    }

    public static long getCurrentAlbumId() {
        Song song = service != null ? service.getCurrentSong() : null;
        return song != null ? song.albumId : -1;
    }

    /** The player's audio session, 0 when there is no player. */
    public static int getAudioSessionId() {
        return service != null ? service.getAudioSessionId() : 0;
    }

    /** 0 off, 1 the current song, 2 the whole queue. */
    public static int getRepeatMode() {
        return service != null ? service.getRepeatMode() : 0;
    }

    public static void cycleRepeat() {
        if (service != null) {
            service.cycleRepeat();
        }
    }

    /** 0 off, 1 on. */
    public static int getShuffleMode() {
        return service != null ? service.getShuffleMode() : 0;
    }

    public static void cycleShuffle() {
        if (service != null) {
            service.cycleShuffle();
        }
    }

    /** Takes every song with this id out of the queue. */
    public static void removeSong(long id) {
        if (service != null) {
            service.removeSong(id);
        }
    }

    /** Tells the screens that the songs changed. */
    public static void refresh() {
        if (service != null) {
            service.refresh();
        }
    }

    /**
     * Adds an empty playlist with this name to MediaStore and answers its id, or -1 when the name is
     * empty or taken or the insert fails.
     */
    public static long createPlaylist(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, null);
        if (cursor != null) {
            boolean taken = cursor.getCount() > 0;
            cursor.close();
            if (taken) {
                return -1;
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        if (service != null) {
            service.notifyChange(MusicService.PLAYLIST_CHANGED);
        }
        return Long.parseLong(uri.getLastPathSegment());
    }
}

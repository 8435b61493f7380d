package jn.app.mp3allinone.store;

import android.content.Context;

/**
 * The app's own play statistics (how often each song was played), kept by MediaStore id in a
 * database of its own. A song deleted from the media store must leave it too.
 */
public class SongStatsStore extends SongStateStore {

    private static SongStatsStore instance;

    private SongStatsStore(Context context) {
        super(context, "songstats.db", "song_stats", "play_count");
    }

    public static synchronized SongStatsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SongStatsStore(context.getApplicationContext());
        }
        return instance;
    }
}

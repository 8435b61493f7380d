package jn.app.mp3allinone.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own record of each song's playback state (where it was left off), kept by MediaStore
 * id in a database of its own. A song deleted from the media store must leave it too.
 */
public class SongStateStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "songstate.db";
    private static final String TABLE = "song_state";
    private static SongStateStore instance;

    private SongStateStore(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    public static synchronized SongStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new SongStateStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (song_id INTEGER PRIMARY KEY, position INTEGER NOT NULL, last_played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Forgets the state kept for the song. */
    public void removeSong(long songId) {
        getWritableDatabase().delete(TABLE, "song_id = ?", new String[]{String.valueOf(songId)});
    }
}

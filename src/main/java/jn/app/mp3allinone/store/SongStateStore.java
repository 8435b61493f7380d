package jn.app.mp3allinone.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own record of each song's playback state (where it was left off), kept by MediaStore
 * id in a database of its own. A song deleted from the media store must leave it too.
 */
public class SongStateStore extends SQLiteOpenHelper {

    private static SongStateStore instance;
    private final String table;
    private final String column;

    /** A store of one value column per song, in its own database and table. */
    SongStateStore(Context context, String databaseName, String table, String column) {
        super(context, databaseName, null, 1);
        this.table = table;
        this.column = column;
    }

    public static synchronized SongStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new SongStateStore(context.getApplicationContext(), "songstate.db", "song_state", "position");
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (song_id INTEGER PRIMARY KEY, " + column + " INTEGER NOT NULL, last_played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Forgets what is kept for the song. */
    public void removeSong(long songId) {
        getWritableDatabase().delete(table, "song_id = ?", new String[]{String.valueOf(songId)});
    }
}

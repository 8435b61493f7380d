/*
 * Serves the "media" authority for the external volumes from one SQLite file. A UriMatcher sorts
 * each URI into a code, and target turns that code into a table or view plus a selection by id.
 * query, update and delete merge that selection with the caller's. Audio, video and image inserts
 * and updates pass through mediaValues, which fills titles, sort keys and album and artist ids.
 * Each successful change notifies the URI.
 */
package jn.app.mp3allinone.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

/**
 * Stands in for the Android host's legacy MediaStore provider (authority "media", volume
 * "external"), which Robolectric lacks: its own provider refuses "_data" and has no album,
 * artist, genre or playlist tables. Audio, video and image rows live in one "files" table (as
 * on a device); albums and artists are views over the audio rows; genres and playlists are
 * tables with member maps. It holds only what is scanned or inserted.
 */
public class LegacyMediaProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, VIDEO = 3, VIDEO_ID = 4, IMAGES = 5, IMAGES_ID = 6,
            ALBUMS = 7, ALBUMS_ID = 8, ARTISTS = 9, ARTISTS_ID = 10, GENRES = 11, GENRES_ID = 12,
            GENRE_MEMBERS = 13, PLAYLISTS = 14, PLAYLISTS_ID = 15, PLAYLIST_MEMBERS = 16,
            PLAYLIST_MEMBERS_ID = 17, FILES = 18, FILES_ID = 19, ALBUM_ART = 20, AUDIO_ALBUM_ART = 21,
            GENRE_MEMBERS_ID = 22;

    /** The columns of a media row, as the legacy "files" table has them. */
    private static final String[] MEDIA_COLUMNS = {
            "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT", "media_type INTEGER",
            "title TEXT", "title_key TEXT", "date_added INTEGER", "date_modified INTEGER",
            "duration INTEGER", "artist TEXT", "artist_id INTEGER", "artist_key TEXT", "album TEXT",
            "album_id INTEGER", "album_key TEXT", "album_artist TEXT", "composer TEXT", "genre TEXT",
            "year INTEGER", "track INTEGER", "is_music INTEGER NOT NULL DEFAULT 0",
            "is_alarm INTEGER NOT NULL DEFAULT 0", "is_notification INTEGER NOT NULL DEFAULT 0",
            "is_ringtone INTEGER NOT NULL DEFAULT 0", "is_podcast INTEGER NOT NULL DEFAULT 0",
            "bookmark INTEGER", "resolution TEXT", "width INTEGER", "height INTEGER",
            "bucket_id TEXT", "bucket_display_name TEXT", "description TEXT", "datetaken INTEGER"};

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        String[] volumes = {"external", "external_primary"};
        for (String volume : volumes) {
            matcher.addURI("media", volume + "/audio/media", AUDIO);
            matcher.addURI("media", volume + "/audio/media/#", AUDIO_ID);
            matcher.addURI("media", volume + "/audio/media/#/albumart", AUDIO_ALBUM_ART);
            matcher.addURI("media", volume + "/video/media", VIDEO);
            matcher.addURI("media", volume + "/video/media/#", VIDEO_ID);
            matcher.addURI("media", volume + "/images/media", IMAGES);
            matcher.addURI("media", volume + "/images/media/#", IMAGES_ID);
            matcher.addURI("media", volume + "/audio/albums", ALBUMS);
            matcher.addURI("media", volume + "/audio/albums/#", ALBUMS_ID);
            matcher.addURI("media", volume + "/audio/albumart/#", ALBUM_ART);
            matcher.addURI("media", volume + "/audio/artists", ARTISTS);
            matcher.addURI("media", volume + "/audio/artists/#", ARTISTS_ID);
            matcher.addURI("media", volume + "/audio/genres", GENRES);
            matcher.addURI("media", volume + "/audio/genres/#", GENRES_ID);
            matcher.addURI("media", volume + "/audio/genres/#/members", GENRE_MEMBERS);
            matcher.addURI("media", volume + "/audio/genres/#/members/#", GENRE_MEMBERS_ID);
            matcher.addURI("media", volume + "/audio/playlists", PLAYLISTS);
            matcher.addURI("media", volume + "/audio/playlists/#", PLAYLISTS_ID);
            matcher.addURI("media", volume + "/audio/playlists/#/members", PLAYLIST_MEMBERS);
            matcher.addURI("media", volume + "/audio/playlists/#/members/#", PLAYLIST_MEMBERS_ID);
            matcher.addURI("media", volume + "/file", FILES);
            matcher.addURI("media", volume + "/file/#", FILES_ID);
        }
        helper = new SQLiteOpenHelper(getContext(), "legacy_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createSchema(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TextUtils.join(", ", MEDIA_COLUMNS) + ")");
        db.execSQL("CREATE TABLE album_ids (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_ids (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL, UNIQUE (audio_id, genre_id))");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                + "date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL DEFAULT 0)");
        // A deleted song leaves no genre or playlist membership behind, nor does a deleted playlist.
        db.execSQL("CREATE TRIGGER files_cleanup DELETE ON files BEGIN "
                + "DELETE FROM audio_genres_map WHERE audio_id = old._id; "
                + "DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
        db.execSQL("CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN "
                + "DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");

        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = " + MEDIA_TYPE_AUDIO);
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = " + MEDIA_TYPE_VIDEO);
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = " + MEDIA_TYPE_IMAGE);
        // The album_art column here is always NULL. On a device before Android 10, the legacy
        // provider fills it with the path of a cached cover, so a reader of this column gets no
        // path and only the albumart URIs yield a cover.
        db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key, "
                + "MIN(artist) AS artist, MIN(artist_id) AS artist_id, MIN(artist_key) AS artist_key, "
                + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, "
                + "NULL AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key, "
                + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                + "FROM audio GROUP BY artist_id");
        StringBuilder audioColumns = new StringBuilder();
        for (String column : MEDIA_COLUMNS) {
            audioColumns.append(", a.").append(column.substring(0, column.indexOf(' ')));
        }
        db.execSQL("CREATE VIEW audio_genres_members AS SELECT a._id AS _id, m.audio_id, m.genre_id"
                + audioColumns + " FROM audio_genres_map m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, m.audio_id, m.playlist_id, "
                + "m.play_order" + audioColumns + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
    }

    /** The table or view a URI reads, and the selection its path adds. */
    private static final class Target {
        String table;
        String where;
        String[] args = new String[0];
    }

    private Target target(Uri uri) {
        Target t = new Target();
        List<String> seg = uri.getPathSegments();
        switch (matcher.match(uri)) {
            case AUDIO: t.table = "audio"; break;
            case AUDIO_ID: t.table = "audio"; byId(t, seg.get(3)); break;
            case VIDEO: t.table = "video"; break;
            case VIDEO_ID: t.table = "video"; byId(t, seg.get(3)); break;
            case IMAGES: t.table = "images"; break;
            case IMAGES_ID: t.table = "images"; byId(t, seg.get(3)); break;
            case FILES: t.table = "files"; break;
            case FILES_ID: t.table = "files"; byId(t, seg.get(2)); break;
            case ALBUMS: t.table = "album_info"; break;
            case ALBUMS_ID: t.table = "album_info"; byId(t, seg.get(3)); break;
            case ARTISTS: t.table = "artist_info"; break;
            case ARTISTS_ID: t.table = "artist_info"; byId(t, seg.get(3)); break;
            case GENRES: t.table = "genres"; break;
            case GENRES_ID: t.table = "genres"; byId(t, seg.get(3)); break;
            case GENRE_MEMBERS:
                t.table = "audio_genres_members";
                t.where = "genre_id = ?";
                t.args = new String[]{seg.get(3)};
                break;
            case GENRE_MEMBERS_ID:
                t.table = "audio_genres_members";
                t.where = "genre_id = ? AND audio_id = ?";
                t.args = new String[]{seg.get(3), seg.get(5)};
                break;
            case PLAYLISTS: t.table = "playlists"; break;
            case PLAYLISTS_ID: t.table = "playlists"; byId(t, seg.get(3)); break;
            case PLAYLIST_MEMBERS:
                t.table = "audio_playlists_members";
                t.where = "playlist_id = ?";
                t.args = new String[]{seg.get(3)};
                break;
            case PLAYLIST_MEMBERS_ID:
                t.table = "audio_playlists_members";
                t.where = "playlist_id = ? AND _id = ?";
                t.args = new String[]{seg.get(3), seg.get(5)};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    private static void byId(Target t, String id) {
        t.where = "_id = ?";
        t.args = new String[]{id};
    }

    private static String where(Target t, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return t.where;
        }
        return t.where == null ? selection : t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return t.args;
        }
        List<String> all = new ArrayList<>(Arrays.asList(t.args));
        all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        Cursor cursor = helper.getReadableDatabase().query(t.table, projection, where(t, selection),
                args(t, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Images, albums, artists, genres and playlists give null here, whereas the platform
        // provider returns content types for them, such as MediaStore.Images.Media.CONTENT_TYPE.
        switch (matcher.match(uri)) {
            case AUDIO: return "vnd.android.cursor.dir/audio";
            case AUDIO_ID: return "audio/*";
            case VIDEO: return "vnd.android.cursor.dir/video";
            case VIDEO_ID: return "video/*";
            case ALBUM_ART: case AUDIO_ALBUM_ART: return "image/jpeg";
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        List<String> seg = uri.getPathSegments();
        long id;
        switch (matcher.match(uri)) {
            case AUDIO:
                mediaValues(db, values, MEDIA_TYPE_AUDIO);
                id = db.insertOrThrow("files", null, values);
                break;
            case VIDEO:
                mediaValues(db, values, MEDIA_TYPE_VIDEO);
                id = db.insertOrThrow("files", null, values);
                break;
            case IMAGES:
                mediaValues(db, values, MEDIA_TYPE_IMAGE);
                id = db.insertOrThrow("files", null, values);
                break;
            case FILES:
                id = db.insertOrThrow("files", null, values);
                break;
            case GENRES:
                id = db.insertOrThrow("genres", null, values);
                break;
            case GENRE_MEMBERS:
                values.put("genre_id", Long.parseLong(seg.get(3)));
                id = db.insertWithOnConflict("audio_genres_map", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case PLAYLISTS:
                if (!values.containsKey("date_added")) {
                    values.put("date_added", System.currentTimeMillis() / 1000);
                }
                id = db.insertOrThrow("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                values.put("playlist_id", Long.parseLong(seg.get(3)));
                id = db.insertOrThrow("audio_playlists_map", null, values);
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        Target t = target(uri);
        String table = t.table;
        switch (matcher.match(uri)) {
            case AUDIO: case AUDIO_ID: case VIDEO: case VIDEO_ID: case IMAGES: case IMAGES_ID:
                mediaValues(db, values, 0);
                t.where = where(t, "media_type = " + ("audio".equals(table) ? MEDIA_TYPE_AUDIO
                        : "video".equals(table) ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE));
                table = "files";
                break;
            case FILES: case FILES_ID: case GENRES: case GENRES_ID: case PLAYLISTS: case PLAYLISTS_ID:
                break;
            case PLAYLIST_MEMBERS: case PLAYLIST_MEMBERS_ID:
                table = "audio_playlists_map";
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        int count = db.update(table, values, where(t, selection), args(t, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Target t;
        String table;
        switch (matcher.match(uri)) {
            case ALBUM_ART:
                // Drops the cover kept for the album; the next read takes it from the files again.
                return albumArtFile(uri.getLastPathSegment()).delete() ? 1 : 0;
            case AUDIO: case AUDIO_ID: case VIDEO: case VIDEO_ID: case IMAGES: case IMAGES_ID:
                t = target(uri);
                t.where = where(t, "media_type = " + ("audio".equals(t.table) ? MEDIA_TYPE_AUDIO
                        : "video".equals(t.table) ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE));
                table = "files";
                break;
            case FILES: case FILES_ID: case GENRES: case GENRES_ID: case PLAYLISTS: case PLAYLISTS_ID:
                t = target(uri);
                table = t.table;
                break;
            case GENRE_MEMBERS: case GENRE_MEMBERS_ID:
                t = target(uri);
                table = "audio_genres_map";
                break;
            case PLAYLIST_MEMBERS: case PLAYLIST_MEMBERS_ID:
                t = target(uri);
                table = "audio_playlists_map";
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        int count = db.delete(table, where(t, selection), args(t, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Fills in what the legacy provider derives for a media row: the media type, the sort keys,
     * and the album and artist ids from their names (or the names from the ids).
     */
    private static void mediaValues(SQLiteDatabase db, ContentValues values, int mediaType) {
        if (mediaType != 0) {
            values.put("media_type", mediaType);
            String data = values.getAsString(MediaStore.MediaColumns.DATA);
            if (!values.containsKey(MediaStore.MediaColumns.TITLE) && data != null) {
                String name = new File(data).getName();
                values.put(MediaStore.MediaColumns.TITLE,
                        name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            }
            if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME) && data != null) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
            }
            if (mediaType == MEDIA_TYPE_AUDIO) {
                if (!values.containsKey("artist") && !values.containsKey("artist_id")) {
                    values.put("artist", MediaStore.UNKNOWN_STRING);
                }
                if (!values.containsKey("album") && !values.containsKey("album_id")) {
                    values.put("album", MediaStore.UNKNOWN_STRING);
                }
            }
        }
        if (values.containsKey("title")) {
            values.put("title_key", key(values.getAsString("title")));
        }
        nameAndId(db, values, "album", "album_ids");
        nameAndId(db, values, "artist", "artist_ids");
    }

    private static void nameAndId(SQLiteDatabase db, ContentValues values, String column, String table) {
        String idColumn = column + "_id";
        if (values.containsKey(column)) {
            String name = values.getAsString(column);
            ContentValues row = new ContentValues();
            row.put(column, name);
            db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
            try (Cursor c = db.query(table, new String[]{idColumn}, column + " = ?", new String[]{name},
                    null, null, null)) {
                if (c.moveToFirst()) {
                    values.put(idColumn, c.getLong(0));
                }
            }
            values.put(column + "_key", key(name));
        } else if (values.containsKey(idColumn)) {
            try (Cursor c = db.query(table, new String[]{column}, idColumn + " = ?",
                    new String[]{values.getAsString(idColumn)}, null, null, null)) {
                if (c.moveToFirst()) {
                    values.put(column, c.getString(0));
                    values.put(column + "_key", key(c.getString(0)));
                }
            }
        }
    }

    /** The sort key of a name: case does not count. */
    private static String key(String name) {
        // The platform's MediaStore.Audio.keyFor does more than lower-case and trim. It also drops
        // leading articles such as "the" and surrounding punctuation, and it encodes a collation
        // key. Ordering by a *_key column can therefore differ from a device's.
        return name == null ? null : name.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        // Covers come from the machine's ffmpeg through MediaProbe rather than from the platform's
        // media extractor.
        if (match == ALBUM_ART || match == AUDIO_ALBUM_ART) {
            String id = uri.getPathSegments().get(3);
            File art = match == ALBUM_ART ? albumArtFile(id)
                    : new File(getContext().getCacheDir(), "albumart/song-" + id);
            if (match == AUDIO_ALBUM_ART) {
                art.delete();
            }
            if (!art.exists()) {
                String where = match == ALBUM_ART ? "album_id = ?" : "_id = ?";
                try (Cursor c = helper.getReadableDatabase().query("audio", new String[]{"_data"}, where,
                        new String[]{id}, null, null, "_id")) {
                    while (c.moveToNext() && !MediaProbe.extractPicture(c.getString(0), art)) {
                        art.delete();
                    }
                }
            }
            if (!art.exists()) {
                throw new FileNotFoundException("No album art for " + uri);
            }
            return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        String data = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                data = c.getString(0);
            }
        }
        if (data == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    private File albumArtFile(String albumId) {
        return new File(getContext().getCacheDir(), "albumart/album-" + albumId);
    }
}

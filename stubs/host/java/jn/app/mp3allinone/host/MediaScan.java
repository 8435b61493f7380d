/*
 * Keeps one media-store row per media file: a folder path recurses into its children, and a file's
 * row is looked up by its DATA path. The row is then deleted if the file is gone, inserted if new,
 * or updated. An audio file's genre tag also adds it to a genre.
 */
package jn.app.mp3allinone.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;

/**
 * Stands in for the Android host's media scanner: it reads a file with ffprobe and keeps its row
 * in the media store (LegacyMediaProvider) up to date.
 */
final class MediaScan {

    private MediaScan() {
    }

    /**
     * Scans one path: a folder is scanned file by file, a media file gets its row (a file already
     * known keeps its row and only gets the values it lacks), and a file that is gone loses its
     * row. Answers the content Uri of the file's row, or null when it has none.
     */
    static Uri scan(ContentResolver resolver, String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    scan(resolver, child.getPath());
                }
            }
            return null;
        }
        String mimeType = MediaProbe.mimeType(path);
        Uri table = mimeType == null ? null
                : mimeType.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (table == null) {
            return null;
        }
        long id = -1;
        ContentValues known = new ContentValues();
        try (Cursor c = resolver.query(table, null, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (!c.isNull(i) && !c.getString(i).isEmpty()) {
                        known.put(c.getColumnName(i), c.getString(i));
                    }
                }
            }
        }
        if (!file.exists()) {
            if (id >= 0) {
                resolver.delete(ContentUris.withAppendedId(table, id), null, null);
            }
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        String genre = null;
        // Image files are never probed, so their rows get no width, height or other image
        // metadata, which a device's scanner fills in.
        MediaProbe.Info info = mimeType.startsWith("image/") ? null : MediaProbe.probe(path);
        if (info != null) {
            Map<String, String> tags = info.tags;
            if (info.durationMs >= 0) {
                values.put(MediaStore.MediaColumns.DURATION, info.durationMs);
            }
            putText(values, MediaStore.MediaColumns.TITLE, tags.get("title"));
            if (mimeType.startsWith("audio/")) {
                putText(values, MediaStore.Audio.AudioColumns.ARTIST, tags.get("artist"));
                putText(values, MediaStore.Audio.AudioColumns.ALBUM, tags.get("album"));
                putText(values, MediaStore.Audio.AudioColumns.COMPOSER, tags.get("composer"));
                putNumber(values, MediaStore.Audio.AudioColumns.YEAR,
                        tags.containsKey("date") ? tags.get("date") : tags.get("year"));
                putNumber(values, MediaStore.Audio.AudioColumns.TRACK,
                        tags.containsKey("track") ? tags.get("track") : tags.get("tracknumber"));
                genre = tags.get("genre");
                putText(values, "genre", genre);
            }
        }
        if (id < 0) {
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            if (mimeType.startsWith("audio/")) {
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
            }
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                return null;
            }
            id = ContentUris.parseId(uri);
        } else {
            // Any column the existing row already holds a non-empty value for is kept, apart from
            // size and modification time, whereas a device's scanner rewrites a rescanned file's
            // tags.
            for (String column : known.keySet()) {
                if (!column.equals(MediaStore.MediaColumns.SIZE) && !column.equals(MediaStore.MediaColumns.DATE_MODIFIED)) {
                    values.remove(column);
                }
            }
            resolver.update(ContentUris.withAppendedId(table, id), values, null, null);
        }
        if (genre != null && !genre.trim().isEmpty()) {
            addToGenre(resolver, id, genre.trim());
        }
        return ContentUris.withAppendedId(table, id);
    }

    private static void addToGenre(ContentResolver resolver, long audioId, String name) {
        long genreId = -1;
        try (Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " = ?",
                new String[]{name}, null)) {
            if (c != null && c.moveToFirst()) {
                genreId = c.getLong(0);
            }
        }
        if (genreId < 0) {
            ContentValues genre = new ContentValues();
            genre.put(MediaStore.Audio.Genres.NAME, name);
            genreId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre));
        }
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, audioId);
        resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), member);
    }

    private static void putText(ContentValues values, String column, String value) {
        if (value != null && !value.trim().isEmpty()) {
            values.put(column, value.trim());
        }
    }

    /** Puts the leading number of a tag such as "2001-05-01" or "3/12". */
    private static void putNumber(ContentValues values, String column, String value) {
        if (value == null) {
            return;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+)").matcher(value);
        if (m.find()) {
            values.put(column, Integer.parseInt(m.group(1)));
        }
    }
}

/*
 * Answers MediaMetadataRetriever for a file path from MediaProbe: setDataSource probes the file
 * once, extractMetadata maps keys to that result, and getEmbeddedPicture extracts to a temporary
 * file.
 */
package jn.app.mp3allinone.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stands in for the Android host's media extractor behind MediaMetadataRetriever for a file path
 * (Robolectric's own shadow knows only what a test registers): length, bitrate, tags and the
 * embedded picture come from ffprobe/ffmpeg. Applied through robolectric.properties (shadows=).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaRetriever {

    private String path;
    private MediaProbe.Info info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("No media file at " + path);
        }
        this.path = path;
        info = MediaProbe.probe(path);
        if (info == null) {
            throw new RuntimeException("setDataSource failed: " + path);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (info == null) {
            return null;
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return info.durationMs < 0 ? null : String.valueOf(info.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return info.bitRate < 0 ? null : String.valueOf(info.bitRate);
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return MediaProbe.mimeType(path);
            case MediaMetadataRetriever.METADATA_KEY_TITLE:
                return info.tags.get("title");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST:
                return info.tags.get("artist");
            case MediaMetadataRetriever.METADATA_KEY_ALBUM:
                return info.tags.get("album");
            case MediaMetadataRetriever.METADATA_KEY_GENRE:
                return info.tags.get("genre");
            case MediaMetadataRetriever.METADATA_KEY_COMPOSER:
                return info.tags.get("composer");
            case MediaMetadataRetriever.METADATA_KEY_YEAR:
                return info.tags.get("date");
            case MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER:
                return info.tags.get("track");
            // Any key not listed above gives null here, where the framework also answers keys such
            // as whether there is audio.
            default:
                return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        if (path == null) {
            return null;
        }
        try {
            File out = File.createTempFile("picture", ".img");
            try {
                return MediaProbe.extractPicture(path, out) ? Files.readAllBytes(out.toPath()) : null;
            } finally {
                out.delete();
            }
        } catch (IOException e) {
            return null;
        }
    }
}

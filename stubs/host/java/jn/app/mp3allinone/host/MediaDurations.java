package jn.app.mp3allinone.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stands in for the Android host's media extractor behind MediaPlayer.setDataSource: it gives
 * ShadowMediaPlayer each file's real length (ffprobe). A content Uri of the media store is
 * resolved to its file first. A source that is no readable media file is unknown (null), and
 * MediaPlayer.setDataSource then fails as it does for such a file.
 */
final class MediaDurations implements ShadowMediaPlayer.MediaInfoProvider {

    private final ContentResolver resolver;

    MediaDurations(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        String path = source;
        if (source.startsWith("content://")) {
            path = null;
            try (Cursor c = resolver.query(Uri.parse(source), new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    path = c.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            }
        } else if (source.startsWith("file://")) {
            path = Uri.parse(source).getPath();
        }
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        MediaProbe.Info info = MediaProbe.probe(path);
        if (info == null || info.durationMs < 0) {
            return null;
        }
        return new ShadowMediaPlayer.MediaInfo((int) info.durationMs, 0);
    }
}

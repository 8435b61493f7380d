package jn.app.mp3allinone.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Android host's media scanner service behind MediaScannerConnection.scanFile
 * (Robolectric's own shadow only records the paths and never calls back). Each path is scanned
 * into LegacyMediaProvider on the main looper, as the scanner would do later on, then the client
 * is called back with the file's content Uri (null when it is no media file or is gone).
 * Applied through src/test/resources/robolectric.properties (shadows=).
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(final Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AndroidHost.ensureInstalled();
                    Uri uri = MediaScan.scan(context.getContentResolver(), path);
                    if (callback != null) {
                        callback.onScanCompleted(path, uri);
                    }
                }
            });
        }
    }
}

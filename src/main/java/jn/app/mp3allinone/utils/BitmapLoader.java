package jn.app.mp3allinone.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Embedded album art, and the times ffmpeg prints.
 */
public class BitmapLoader {

    /** The picture embedded in the audio file, or null when it has none or cannot be read. */
    public static Bitmap getAlbumArt(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A time such as ffmpeg's "00:01:30.50" in milliseconds (90500). The pattern ("HH:mm:ss.SS")
     * reads the part before the point; the digits after it are a fraction of a second. Text that
     * does not fit the pattern gives 0.
     */
    public static long parseTime(String pattern, String time) {
        int point = pattern.indexOf('.');
        int textPoint = time.indexOf('.');
        SimpleDateFormat format = new SimpleDateFormat(point < 0 ? pattern : pattern.substring(0, point), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long millis = format.parse(textPoint < 0 ? time : time.substring(0, textPoint)).getTime();
            if (textPoint >= 0 && textPoint + 1 < time.length()) {
                millis += Math.round(Double.parseDouble("0" + time.substring(textPoint)) * 1000);
            }
            return millis;
        } catch (ParseException | NumberFormatException e) {
            return 0;
        }
    }

    /** Milliseconds as ffmpeg prints a time: 90500 gives "00:01:30.50". */
    public static String formatDuration(long millis) {
        return String.format(Locale.US, "%02d:%02d:%02d.%02d", millis / 3600000, millis / 60000 % 60,
                millis / 1000 % 60, millis % 1000 / 10);
    }
}

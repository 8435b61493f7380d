package jn.app.mp3allinone.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device checks and small helpers shared by the screens.
 */
public class DeviceUtils {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * From Android 6.0 on, dangerous permissions are asked for at run time. Below it they are
     * granted at install time.
     */
    public static boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A default output name: the prefix and the current date and time, e.g. "merge_20240131_142501".
     */
    public static String generateFileName(String prefix) {
        return prefix.trim() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** The album art of a MediaStore album. */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /** Offers the MediaStore audio item with this id to the apps that take a shared sound. */
    public static void shareSong(Context context, long songId) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId));
        context.startActivity(Intent.createChooser(share, "Share"));
    }
}

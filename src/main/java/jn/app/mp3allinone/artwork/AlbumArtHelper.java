package jn.app.mp3allinone.artwork;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

/**
 * Album artwork as the media store serves it.
 */
public class AlbumArtHelper {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The artwork of the song's album, or the song's own embedded art when it has no album (a
     * negative album id). Null when there is none.
     */
    public static Bitmap getArtworkBitmap(Context context, long songId, long albumId) {
        Uri uri = albumId < 0
                ? Uri.parse("content://media/external/audio/media/" + songId + "/albumart")
                : ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            pfd.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the artwork the media store and the image loader's disk cache keep for the album, so
     * it is read again from the files.
     */
    public static void removeFromCache(Context context, long albumId) {
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        context.getContentResolver().delete(uri, null, null);
        if (ImageLoader.getInstance().isInited()) {
            DiskCacheUtils.removeFromCache(uri.toString(), ImageLoader.getInstance().getDiskCache());
        }
    }

    /** Makes every shown artwork load again: the image loader's memory cache is emptied. */
    public static void refreshArtwork() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
        }
    }
}

package jn.app.mp3allinone.host;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.provider.MediaStore;

import jn.app.mp3allinone.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Android host around the app under Robolectric: one call puts the legacy
 * media store and the media player's file lengths in place; helpers grant permissions as a user
 * would, make media files with ffmpeg and scan them. Used by the tests and the start command.
 */
public final class AndroidHost {

    private static LegacyMediaProvider provider;

    private AndroidHost() {
    }

    /** Registers LegacyMediaProvider for "media" and gives MediaPlayer each file's real length. */
    public static void install() {
        // The app keeps its folders in static finals made from the first run's external storage;
        // Robolectric gives each test a new one, so point it back at the app's.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(MyApplication.storageRoot));
        if (provider != null) {
            provider.shutdown();
        }
        provider = Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(
                new MediaDurations(RuntimeEnvironment.getApplication().getContentResolver()));
    }

    /** Installs the host when this test has not: a device always has its media store. */
    static void ensureInstalled() {
        if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                instanceof LegacyMediaProvider)) {
            install();
        }
    }

    /** Grants the permissions as the user would; none given means storage and microphone. */
    public static void grantPermissions(String... permissions) {
        if (permissions.length == 0) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Writes a sine tone of the given seconds to the file (format by its extension) with ffmpeg,
     * tagged with "key=value" pairs such as "title=Alpha", "artist=Ann", "date=2001", "track=3".
     */
    public static File makeAudio(File file, double seconds, String... tags) {
        return makeAudio(file, 440, seconds, tags);
    }

    /** As makeAudio above, with a tone of the given frequency in Hz. */
    public static File makeAudio(File file, int hz, double seconds, String... tags) {
        return ffmpeg(file, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=" + seconds), tags);
    }

    /** Writes a small video with a sound track of the given seconds to the file with ffmpeg. */
    public static File makeVideo(File file, double seconds, String... tags) {
        return ffmpeg(file, Arrays.asList("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-pix_fmt", "yuv420p"), tags);
    }

    /** Scans the path into the media store now; the content Uri of its row, or null. */
    public static Uri scan(String path) {
        ensureInstalled();
        return MediaScan.scan(RuntimeEnvironment.getApplication().getContentResolver(), path);
    }

    private static File ffmpeg(File file, List<String> input, String... tags) {
        file.getAbsoluteFile().getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(input);
        for (String tag : tags) {
            command.add("-metadata");
            command.add(tag);
        }
        command.add(file.getPath());
        if (MediaProbe.run(command.toArray(new String[0])) == null) {
            throw new IllegalStateException("ffmpeg could not write " + file);
        }
        return file;
    }
}

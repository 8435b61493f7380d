package jn.app.mp3allinone;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support for the audio jobs: drives their background and ffmpeg work to its end and measures the audio made. */
final class AudioJobs {

    /** Idles the main looper until done answers true (the background work posts its results there). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until no ffmpeg command runs and its callbacks have been delivered. */
    static void settle() throws Exception {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !FFmpeg.getInstance(null).isFFmpegCommandRunning());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the first row of the screen's list; the dialog that opens. */
    static Dialog tapFirstRow(Activity screen, int listId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = screen.findViewById(listId);
        list.getChildAt(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** ffprobe's answer for the entries, e.g. "format=duration", as "value|value|...". */
    static String probe(File file, String entries) throws Exception {
        return new String(run("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "compact=p=0:nk=1", file.getPath())).trim();
    }

    static double seconds(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /** A file of that name in Music that holds no audio. */
    static File notAudio(String name) throws Exception {
        File file = new File(MyApplication.storageRoot, "Music/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "not audio".getBytes());
        return file;
    }

    static boolean inMediaStore(String path) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{path}, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /** Relative strength of a frequency in the file (Goertzel over the decoded 8 kHz mono samples). */
    static double level(File file, int hz) throws Exception {
        byte[] pcm = run("ffmpeg", "-v", "error", "-i", file.getPath(), "-f", "s16le", "-ac", "1", "-ar", "8000", "-");
        double coeff = 2 * Math.cos(2 * Math.PI * hz / 8000.0), s1 = 0, s2 = 0;
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return Math.sqrt(s1 * s1 + s2 * s2 - coeff * s1 * s2) / n;
    }

    private static byte[] run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
        }
        assertTrue(String.join(" ", cmd), p.waitFor() == 0);
        return out.toByteArray();
    }
}

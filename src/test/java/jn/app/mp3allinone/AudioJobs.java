package jn.app.mp3allinone;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support for the merge, mix and recorder jobs: waits for work and measures the audio made. */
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

    /** Makes a sine tone of the given frequency and seconds with ffmpeg. */
    static File tone(File file, int hz, double seconds, String title) throws Exception {
        file.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=" + seconds,
                "-metadata", "title=" + title, file.getPath());
        return file;
    }

    /** The container's codec name and duration in seconds, as ffprobe reads them: "mp3 3.0". */
    static String probe(File file) throws Exception {
        return new String(run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                "stream=codec_name:format=duration", "-of", "default=nw=1:nk=1", file.getPath())).trim()
                .replace('\n', ' ');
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

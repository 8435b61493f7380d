package jn.app.mp3allinone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** WmaConverter, AudioConcatenator and AudioMerger as MixingActivity chains them. */
@RunWith(RobolectricTestRunner.class)
public class AudioMixTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mixesTwoSongsIntoOneFileAsLongAsTheLongest() throws Exception {
        final File a = tone("a.mp3", 440, 1);
        final File b = tone("b.wav", 1000, 2);
        final File mixed = new File(tmp.getRoot(), "mixed");
        final File out = new File(tmp.getRoot(), "mix.aac");
        final long[] position = {0};
        final double[] decoded = {0};
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] pcm = {new File(tmp.getRoot(), "a.pcm"), new File(tmp.getRoot(), "b.pcm")};
                    for (int i = 0; i < 2; i++) {
                        WmaConverter converter = WmaConverter.open((i == 0 ? a : b).getPath());
                        converter.progressListener = new WmaConverter.ConvertListener() {
                            public void onProgress(double progress) { decoded[0] = progress; }
                        };
                        converter.convert(pcm[i].getPath());
                    }
                    final FileOutputStream stream = new FileOutputStream(mixed);
                    AudioConcatenator concat = new AudioConcatenator.ConcatBuilder((byte) 0);
                    concat.writeCallback = new AudioConcatenator.WriteCallback() {
                        public void write(byte[] chunk) throws IOException { stream.write(chunk); }
                        public void onComplete() { close(); }
                        public void onAbort() { close(); }
                        void close() {
                            try { stream.close(); } catch (IOException e) { throw new RuntimeException(e); }
                        }
                    };
                    concat.concat(pcm);
                    AudioMerger.create(mixed.getPath(), new MergeCancelFlags.ProgressListener() {
                        public void onProgress(long p) { position[0] = p; }
                    }).merge(out.getPath());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        worker.start();
        // FFmpeg answers on the main looper, which the worker waits for.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertEquals(2.0, Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", out.getPath()).trim()), 0.1);
        assertTrue("progress in microseconds", position[0] > 1500000);
        assertTrue("progress as a fraction", decoded[0] > 0.9 && decoded[0] <= 1);
        byte[] first = run("ffmpeg", "-v", "error", "-i", out.getPath(), "-t", "1", "-ac", "1",
                "-ar", "44100", "-f", "s16le", "-").getBytes("ISO-8859-1");
        double quiet = power(first, 700);
        assertTrue(power(first, 440) > 20 * quiet);
        assertTrue(power(first, 1000) > 20 * quiet);
    }

    private File tone(String name, int frequency, int seconds) throws Exception {
        File file = new File(tmp.getRoot(), name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=" + frequency + ":duration=" + seconds, file.getPath());
        return file;
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        assertEquals(0, p.waitFor());
        return out.toString("ISO-8859-1");
    }

    /** Goertzel power of frequency in mono 16-bit little-endian PCM at 44100 Hz. */
    private static double power(byte[] pcm, double frequency) {
        double coeff = 2 * Math.cos(2 * Math.PI * frequency / 44100), s1 = 0, s2 = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }
}

package jn.app.mp3allinone.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Mixes raw PCM files (16-bit little-endian, all in one format, as WmaConverter writes them) so
 * they play together: chunk by chunk, sample by sample, as long as the longest file. Each mixed
 * chunk goes to writeCallback.
 */
public abstract class AudioConcatenator {

    private static final int CHUNK_SIZE = 4096;

    public WriteCallback writeCallback;

    public interface WriteCallback {
        void write(byte[] chunk) throws IOException;

        void onComplete();

        void onAbort();
    }

    /** Mixes equally long chunks, one per file, into one. */
    abstract byte[] mix(byte[][] chunks);

    public void concat(File[] files) throws FileNotFoundException {
        InputStream[] streams = new InputStream[files.length];
        try {
            for (int i = 0; i < files.length; i++) {
                streams[i] = new FileInputStream(files[i]);
            }
            byte[][] chunks = new byte[files.length][CHUNK_SIZE];
            while (true) {
                int longest = 0;
                for (int i = 0; i < files.length; i++) {
                    // A file that has ended adds silence.
                    Arrays.fill(chunks[i], (byte) 0);
                    longest = Math.max(longest, readChunk(streams[i], chunks[i]));
                }
                if (longest == 0) {
                    break;
                }
                writeCallback.write(Arrays.copyOf(mix(chunks), longest));
            }
            writeCallback.onComplete();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            writeCallback.onAbort();
        } finally {
            for (InputStream stream : streams) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static int readChunk(InputStream stream, byte[] chunk) throws IOException {
        int total = 0;
        int read;
        while (total < chunk.length && (read = stream.read(chunk, total, chunk.length - total)) != -1) {
            total += read;
        }
        return total;
    }

    /** Mixes by averaging the samples of all files. */
    public static class ConcatBuilder extends AudioConcatenator {

        public ConcatBuilder(byte unused) {
        }

        @Override
        byte[] mix(byte[][] chunks) {
            byte[] mixed = new byte[chunks[0].length];
            for (int i = 0; i + 1 < mixed.length; i += 2) {
                int sum = 0;
                for (byte[] chunk : chunks) {
                    sum += (short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8));
                }
                int sample = sum / chunks.length;
                mixed[i] = (byte) sample;
                mixed[i + 1] = (byte) (sample >> 8);
            }
            return mixed;
        }
    }
}

package jn.app.mp3allinone.utils;

import java.io.IOException;

import jn.app.mp3allinone.ffmpeg.FfmpegState;

/**
 * Decodes an audio file of any format to raw PCM (16-bit little-endian, 2 channels, 44100 Hz)
 * through FFmpeg, for AudioConcatenator and AudioMerger. convert blocks: call it off the main thread.
 */
public class WmaConverter {

    public ConvertListener progressListener;

    private final String srcPath;

    public interface ConvertListener {
        /** Fraction of the input decoded, 0 to 1. */
        void onProgress(double progress) throws IOException;
    }

    private WmaConverter(String srcPath) {
        this.srcPath = srcPath;
    }

    public static WmaConverter open(String srcPath) {
        ConvertCancelFlags.cancelRequested = false;
        ConvertCancelFlags.stopRequested = false;
        return new WmaConverter(srcPath);
    }

    /** Writes the PCM to outPath; returns early when ConvertCancelFlags asks to stop. */
    public void convert(String outPath) throws IOException {
        String[] cmd = {"-y", "-i", srcPath, "-vn", "-f", "s16le", "-acodec", "pcm_s16le", "-ac", "2", "-ar", "44100", outPath};
        boolean done = new FfmpegState.BlockingRun() {
            long duration = -1;

            @Override
            protected boolean stopRequested() {
                return ConvertCancelFlags.cancelRequested || ConvertCancelFlags.stopRequested;
            }

            @Override
            protected void onLine(String line) throws IOException {
                if (duration < 0) {
                    duration = FfmpegState.parseTime(line, "Duration:");
                }
                long position = FfmpegState.parseTime(line, "time=");
                if (duration > 0 && position >= 0) {
                    progressListener.onProgress(Math.min(1.0, (double) position / duration));
                }
            }
        }.run(cmd);
        if (!done && !ConvertCancelFlags.cancelRequested && !ConvertCancelFlags.stopRequested) {
            throw new IOException("Cannot decode " + srcPath);
        }
    }
}

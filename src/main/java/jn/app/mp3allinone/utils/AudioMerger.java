package jn.app.mp3allinone.utils;

import android.util.Log;

import java.io.IOException;

import jn.app.mp3allinone.ffmpeg.FfmpegState;

/**
 * Encodes a raw PCM file (as WmaConverter writes it) through FFmpeg into the format that the output
 * name's extension gives (.aac, .mp3 ...). merge blocks: call it off the main thread.
 */
public class AudioMerger {

    private final String pcmPath;
    private final MergeCancelFlags.ProgressListener listener;

    private AudioMerger(String pcmPath, MergeCancelFlags.ProgressListener listener) {
        this.pcmPath = pcmPath;
        this.listener = listener;
    }

    /** pcmPath may be null (nothing to encode): merge then does nothing. */
    public static AudioMerger create(String pcmPath, MergeCancelFlags.ProgressListener listener) {
        MergeCancelFlags.cancelRequested = false;
        MergeCancelFlags.stopRequested = false;
        return new AudioMerger(pcmPath, listener);
    }

    /** Writes outputPath, reporting progress; returns early when MergeCancelFlags asks to stop. */
    public void merge(String outputPath) {
        if (pcmPath == null) {
            return;
        }
        String[] cmd = {"-y", "-f", "s16le", "-ac", "2", "-ar", "44100", "-i", pcmPath, outputPath};
        try {
            boolean done = new FfmpegState.BlockingRun() {
                @Override
                protected boolean stopRequested() {
                    return MergeCancelFlags.cancelRequested || MergeCancelFlags.stopRequested;
                }

                @Override
                protected void onLine(String line) {
                    long position = FfmpegState.parseTime(line, "time=");
                    if (position >= 0) {
                        listener.onProgress(position * 1000);
                    }
                }
            }.run(cmd);
            if (!done) {
                Log.w("AudioMerger", "No output written to " + outputPath);
            }
        } catch (IOException e) {
            Log.w("AudioMerger", "No output written to " + outputPath, e);
        }
    }
}

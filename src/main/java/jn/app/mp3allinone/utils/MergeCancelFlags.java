package jn.app.mp3allinone.utils;

/**
 * Requests to stop the running AudioMerger (either flag stops it); AudioMerger.create clears them.
 */
public class MergeCancelFlags {

    public static volatile boolean cancelRequested;
    public static volatile boolean stopRequested;

    /** Told how far AudioMerger has got, in microseconds of audio. */
    public interface ProgressListener {
        void onProgress(long position);
    }
}

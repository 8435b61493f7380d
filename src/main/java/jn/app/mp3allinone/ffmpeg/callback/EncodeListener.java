package jn.app.mp3allinone.ffmpeg.callback;

import java.io.File;

/**
 * Result of an FfmpegState conversion, called on the main thread.
 */
public interface EncodeListener {

    void onSuccess(File convertedFile);

    /** Milliseconds of audio written so far. */
    void onProgress(Integer position);

    void onFailure();
}

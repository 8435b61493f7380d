package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler: the callbacks of FFmpeg.execute, all
 * empty so callers override only what they need. See FFmpeg for why this library is replaced.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /** One line of ffmpeg's output (its log and "time=" progress lines). */
    public void onProgress(String message) {
    }

    /** The command exited with status 0; message is its whole output. */
    public void onSuccess(String message) {
    }

    /** The command exited with another status or could not start; message is its output. */
    public void onFailure(String message) {
    }

    /** Called after onSuccess or onFailure. */
    public void onFinish() {
    }
}

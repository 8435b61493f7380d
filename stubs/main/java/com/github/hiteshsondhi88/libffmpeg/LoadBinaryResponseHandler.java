package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's LoadBinaryResponseHandler: the callbacks of FFmpeg.loadBinary, all
 * empty so callers override only what they need. See FFmpeg for why this library is replaced.
 */
public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}

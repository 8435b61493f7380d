package jn.app.mp3allinone.ffmpeg;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import jn.app.mp3allinone.ffmpeg.callback.LoadCallback;

/**
 * Handler of the FFmpeg.loadBinary call made at start-up: records in FfmpegState.loaded whether
 * FFmpeg can run, then tells the callback.
 */
public class FfmpegState$1 extends LoadBinaryResponseHandler {

    private final LoadCallback callback;

    public FfmpegState$1(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        FfmpegState.loaded = true;
        callback.onSuccess();
    }

    @Override
    public void onFailure() {
        FfmpegState.loaded = false;
        callback.onFailure(new Exception("Failed to load FFmpeg lib"));
    }
}

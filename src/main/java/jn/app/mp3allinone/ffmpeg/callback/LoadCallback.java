package jn.app.mp3allinone.ffmpeg.callback;

/**
 * Told whether FFmpeg could be loaded (see FfmpegState.LoadHandler). Both methods are optional.
 */
public abstract class LoadCallback {

    public void onSuccess() {
    }

    public void onFailure(Exception error) {
    }
}

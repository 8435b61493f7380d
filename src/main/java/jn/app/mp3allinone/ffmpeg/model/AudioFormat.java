package jn.app.mp3allinone.ffmpeg.model;

/**
 * Target format of an FfmpegState conversion; the output file takes its extension.
 */
public enum AudioFormat {
    MP3;

    public String getFormat() {
        return name().toLowerCase();
    }
}

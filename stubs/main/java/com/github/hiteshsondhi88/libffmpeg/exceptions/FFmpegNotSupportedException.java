package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for FFmpegAndroid's exception of the same name (thrown by FFmpeg.loadBinary when the
 * device's CPU has no ffmpeg binary). See FFmpeg for why this library is replaced.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}

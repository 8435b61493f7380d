package jn.app.mp3allinone.utils;

/**
 * Requests to stop the running WmaConverter (either flag stops it); WmaConverter.open clears them.
 */
public class ConvertCancelFlags {

    public static volatile boolean cancelRequested;
    public static volatile boolean stopRequested;
}

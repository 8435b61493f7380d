package jn.app.mp3allinone.listeners;

/**
 * Told by BaseActivity when the music service's state changes. Fragments register through
 * BaseActivity.registerListener.
 */
public interface PlaybackListener {

    /** The play queue changed. */
    void onPlaybackChanged();

    /** The playlists (or the library behind them) changed. */
    void onPlaylistChanged();

    /** The track or its play state changed. */
    void onMetaChanged();
}

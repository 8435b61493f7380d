package jn.app.mp3allinone.listener;

import jn.app.mp3allinone.models.Song;

/**
 * Told which song of a list the user tapped.
 */
public interface SongSelectionListener {

    void onSongSelected(Song song, int position);
}

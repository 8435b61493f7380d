package jn.app.mp3allinone.listener;

import jn.app.mp3allinone.models.Video;

/**
 * Told which video of a list the user tapped.
 */
public interface VideoClickListener {

    void onVideoClick(Video video);
}

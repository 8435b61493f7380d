package jn.app.mp3allinone.models;

/**
 * One playlist of the media store with the number of songs in it.
 */
public class PlaylistInfo {

    public final long id;
    public final String name;
    public final int songCount;

    public PlaylistInfo(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }
}

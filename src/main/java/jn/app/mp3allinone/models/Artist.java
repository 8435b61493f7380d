/*
 * Holds one artist's media store row as immutable values, filled by ArtistLoader.
 */
package jn.app.mp3allinone.models;

/**
 * One artist of the media store.
 */
public class Artist {

    public final long id;
    public final String name;
    public final int albumCount;
    /**
     * Taken from the artist's track count.
     */
    public final int songCount;

    public Artist(long id, String name, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}

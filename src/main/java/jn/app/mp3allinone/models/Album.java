/*
 * Holds one album's media store row as immutable values, filled in column order by AlbumLoader.
 */
package jn.app.mp3allinone.models;

/**
 * One album of the media store.
 */
public class Album {

    public final long id;
    public final String title;
    public final String artistName;
    public final int songCount;
    /**
     * Read from the media store's first-year column.
     */
    public final int year;

    public Album(long id, String title, String artistName, int songCount, int year) {
        this.id = id;
        this.title = title;
        this.artistName = artistName;
        this.songCount = songCount;
        this.year = year;
    }
}

package jn.app.mp3allinone.models;

/**
 * One genre of the media store.
 */
public class Genre {

    public final long id;
    public final String name;

    public Genre(long id, String name) {
        this.id = id;
        this.name = name;
    }
}

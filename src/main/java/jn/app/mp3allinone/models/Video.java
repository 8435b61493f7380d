/*
 * One media store video row with public, mutable fields, filled in projection order by
 * VideoRepository.
 */
package jn.app.mp3allinone.models;

/**
 * One video row of the media store.
 */
public class Video {

    public long id;
    public String title;
    public String displayName;
    public String path;
    public long size;
    /**
     * In seconds since the epoch, as the media store keeps it.
     */
    public long dateAdded;
    public long dateModified;
    /** Length in milliseconds. */
    public long duration;

    /**
     * Leaves every field at its default: zero for numbers and null for strings.
     */
    public Video() {
    }

    public Video(long id, String title, String displayName, String path, long size, long dateAdded,
                 long dateModified, long duration) {
        this.id = id;
        this.title = title;
        this.displayName = displayName;
        this.path = path;
        this.size = size;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.duration = duration;
    }
}

package jn.app.mp3allinone.models;

/**
 * A song as the merger and the mixer work on it: its path is moved to the temporary file the
 * song is converted to.
 */
public class SongInfo {

    public long id;
    /** Length in milliseconds. */
    public int duration;
    public String artist;
    public String album;
    public String mimeType;
    public String title;
    public String path;
}

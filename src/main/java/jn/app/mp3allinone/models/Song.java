/*
 * Carries one audio row of the media store between screens. Its fields are public and mutable, and
 * the Parcel constructor must read them in exactly the order writeToParcel writes them.
 */
package jn.app.mp3allinone.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio row of the media store. Screens pass it between each other as a Parcelable.
 */
public class Song implements Parcelable {

    public long id;
    public long albumId;
    public String title;
    public String artist;
    public String album;
    public String path;
    /** Length in milliseconds. */
    public int duration;
    public int year;
    public int track;

    /** The empty song a lookup gives when the media store has no row for it. */
    public Song() {
        // Ids of -1 mark a lookup miss, and the text fields are empty strings rather than null, so
        // callers can read them directly.
        this(-1, -1, "", "", "", "", 0, 0, 0);
    }

    public Song(long id, long albumId, String title, String artist, String album,
                String path, int duration, int year, int track) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.duration = duration;
        this.year = year;
        this.track = track;
    }

    /**
     * Reads id, albumId, the four strings and the three ints in writeToParcel's order; a new field
     * has to be added to both at the same position.
     */
    protected Song(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        duration = in.readInt();
        year = in.readInt();
        track = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeInt(year);
        dest.writeInt(track);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android rebuilds parcelled songs through this field; newArray only creates an empty array of
     * the given size.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}

package jn.app.mp3allinone.loaders;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.AppInitializer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SongLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() {
        AndroidHost.install();
        folder = new File(Environment.getExternalStorageDirectory(), "Music");
        scan(AndroidHost.makeAudio(new File(folder, "b.mp3"), 1, "title=Bravo", "artist=Ann",
                "album=First", "date=2001", "track=2"));
        scan(AndroidHost.makeAudio(new File(folder, "a.wav"), 2, "title=Alpha"));
        scan(AndroidHost.makeAudio(new File(folder, "sub/c.mp3"), 1, "title=Charlie"));
    }

    private static void scan(File file) {
        AndroidHost.scan(file.getPath());
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.title);
        }
        return titles;
    }

    @Test
    public void allSongsComeInTheStoredOrder() {
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), titles(SongLoader.getAllSongs(context)));
        AppInitializer.init(context);
        AppInitializer.putString("song_sort_order", "duration DESC");
        assertEquals("Alpha", SongLoader.getAllSongs(context).get(0).title);
    }

    @Test
    public void aFolderListsItsOwnFilesOldestFirst() {
        assertEquals(List.of("Bravo", "Alpha"), titles(SongLoader.loadSongsFromFolder(context, folder.getPath())));
        assertEquals(0, SongLoader.loadSongsFromFolder(context, folder.getPath() + "/none").size());
    }

    @Test
    public void theSongOfAPathCarriesItsTags() {
        Song song = SongLoader.getSongFromPath(new File(folder, "b.mp3").getPath(), context);
        assertEquals("Bravo Ann First 2001 2", song.title + " " + song.artist + " " + song.album + " "
                + song.year + " " + song.track);
        assertEquals(1000, song.duration, 100);
        assertEquals(-1, SongLoader.getSongFromPath(new File(folder, "x.mp3").getPath(), context).id);
    }
}

/*
 * Covers the saved-files screen, the song preview and the mixer's refresh, all against audio files
 * that each test writes and scans into the media store. The helpers build and read the fixtures:
 * song creates and scans a two-unit file, tab finds a pager page by the tag FragmentPagerAdapter
 * gives it and returns that page's list, and titles maps a list's songs to their titles. Tests
 * that play audio wait until PlaybackController.service is set. setUp clears that static field
 * first, so a service left by an earlier test cannot satisfy the wait.
 */
package jn.app.mp3allinone;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jn.app.mp3allinone.adapters.SongAdapter2;
import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.models.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the saved-files tabs and the song preview. */
@RunWith(RobolectricTestRunner.class)
public class CreationsTest {

    @Before
    public void setUp() {
        PlaybackController.service = null;
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    /**
     * Tags are passed through as "key=value" strings, e.g. "title=T0".
     */
    private static File song(String dir, String name, String... tags) {
        File file = AndroidHost.makeAudio(new File(dir, name), 2, tags);
        AndroidHost.scan(file.getPath());
        return file;
    }

    private static RecyclerView tab(MyCreationActivity screen, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so the lookup finds a page only once the adapter has added it and returns null
        // before that.
        Fragment page = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.MusicViewPager + ":" + position);
        return (RecyclerView) page.getView().findViewById(R.id.list);
    }

    private static List<String> titles(RecyclerView list) {
        // Casts to SongAdapter2 and reads its songs field, so this works only for lists backed by
        // that adapter.
        return titles(((SongAdapter2) list.getAdapter()).songs);
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.title);
        }
        return titles;
    }

    @Test
    public void eachTabListsItsOwnFolderNewestFirst() throws Exception {
        // The folder order matches the pager's tab order, which the names array below checks
        // position by position.
        String[] folders = {MyApplication.trimmedSongDir, MyApplication.mixedSongDir, MyApplication.mergedSongDir,
                MyApplication.audioRecorderDir, MyApplication.audioExtracterDir, MyApplication.audioConverterDir,
                MyApplication.audioOmitterDir, MyApplication.audioSplitterDir};
        for (int i = 0; i < folders.length; i++) {
            song(folders[i], "f" + i + ".mp3", "title=T" + i);
        }
        // The merged folder gets a second, later file, so its tab must list two titles, newest
        // first; the file in the merged temp folder must appear in no tab.
        song(MyApplication.mergedSongDir, "newer.mp3", "title=Newer");
        song(MyApplication.mergedSongTempDir, "part.mp3", "title=Part");
        final MyCreationActivity screen = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        ViewPager pager = screen.findViewById(R.id.MusicViewPager);
        for (int i = 0; i < folders.length; i++) {
            final int position = i;
            // Each page loads its list on its own, so the test waits until every tab's adapter is
            // set before reading any of them.
            AudioJobs.waitFor(() -> tab(screen, position).getAdapter() != null);
        }
        String[] names = {"Trimmed", "Mixed", "Merged", "Recorded", "Extracted", "Converted", "Omitted", "Split"};
        for (int i = 0; i < folders.length; i++) {
            assertEquals(names[i], pager.getAdapter().getPageTitle(i));
            // Only position 2, the merged tab, expects two entries, ["Newer", "T2"]; every other
            // tab expects just "T" plus its index.
            assertEquals(i == 2 ? Arrays.asList("Newer", "T2") : Arrays.asList("T" + i), titles(tab(screen, i)));
        }
    }

    @Test
    public void tappedFilePlaysAndItsRowIsMarked() throws Exception {
        song(MyApplication.audioRecorderDir, "r.mp3", "title=Take");
        final MyCreationActivity screen = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // Tab 3 is the recordings tab; the click needs both the playback service bound and the row
        // laid out.
        AudioJobs.waitFor(() -> PlaybackController.service != null && tab(screen, 3).getChildCount() == 1);
        tab(screen, 3).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlaybackController.isPlaying());
        assertEquals("Take", PlaybackController.getTrackTitle());
        TextView title = tab(screen, 3).getChildAt(0).findViewById(R.id.song_title);
        // The playing row's title is drawn in the playback_indicator colour.
        assertEquals(screen.getResources().getColor(R.color.playback_indicator), title.getCurrentTextColor());
    }

    @Test
    public void previewShowsPlaysAndSharesTheNewFile() throws Exception {
        File file = AndroidHost.makeAudio(new File(MyApplication.mixedSongDir, "mix.mp3"), 2, "title=My Mix", "artist=Me");
        Uri uri = AndroidHost.scan(file.getPath());
        // The preview gets a file path in "newsonguri", not a content uri.
        Intent open = new Intent().putExtra("newsonguri", file.getPath());
        final SongPreviewActivity preview = Robolectric.buildActivity(SongPreviewActivity.class, open).setup().get();
        assertEquals("My Mix", ((TextView) preview.findViewById(R.id.songName)).getText().toString());
        assertEquals("Me", ((TextView) preview.findViewById(R.id.songartist)).getText().toString());
        assertEquals("mp3", ((TextView) preview.findViewById(R.id.songtypeformate)).getText().toString());
        // A two-unit file shows as "00:02" in mm:ss form.
        assertEquals("00:02", ((TextView) preview.findViewById(R.id.songduration)).getText().toString());
        assertEquals(file.getPath(), ((TextView) preview.findViewById(R.id.songpathTextView)).getText().toString());

        final Button play = preview.findViewById(R.id.PlayButton);
        AudioJobs.waitFor(() -> PlaybackController.service != null);
        play.performClick();
        // Idling 100 ms lets the play request reach the service before isPlaying is read; the
        // button's text switches between "Pause" and "Play".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(PlaybackController.isPlaying());
        assertEquals("My Mix", PlaybackController.getTrackTitle());
        assertEquals("Pause", play.getText().toString());
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Play", play.getText().toString());

        preview.findViewById(R.id.ShareImageView).performClick();
        // The share goes out wrapped in a chooser, so the SEND intent is read from EXTRA_INTENT;
        // its stream must equal the uri the scan returned.
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.onBackPressed();
        // Back from the preview starts DashBoard.
        assertEquals(DashBoard.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshScansANewFileIntoTheOpenList() throws Exception {
        song(MyApplication.storageRoot + "Music", "old.mp3", "title=Old");
        AudioMixer mixer = Robolectric.buildActivity(AudioMixer.class).setup().get();
        // copied.mp3 is written but not scanned, so allSongs still holds only Old until the
        // refresh item starts ScanActivity.
        AndroidHost.makeAudio(new File(MyApplication.storageRoot + "Music", "copied.mp3"), 1, "title=Copied");
        assertEquals(Arrays.asList("Old"), titles(AudioMixer.allSongs));

        shadowOf(mixer).clickMenuItem(R.id.refresh);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(mixer).getNextStartedActivity()).setup().get();
        // After ScanActivity finishes, the static AudioMixer.allSongs must hold the new title, and
        // the open list's adapter must report the same size.
        AudioJobs.waitFor(() -> scan.isFinishing());
        assertTrue(titles(AudioMixer.allSongs).contains("Copied"));
        RecyclerView list = mixer.findViewById(R.id.list);
        assertEquals(AudioMixer.allSongs.size(), list.getAdapter().getItemCount());
    }
}

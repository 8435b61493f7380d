/*
 * Covers the path from the video list through extraction to the song preview. video() writes a
 * titled MP4 of the given length under Movies and scans it so the list can show it. The first test
 * taps a row, names the output in the dialog, builds the extraction activity from the intent that
 * follows and checks the output path, 100% progress, the output length and its media store entry.
 * The others check sort orders and an empty search, an input that is not media, and cancelling a
 * long extraction with Back. AudioJobs.settle() follows each step that starts background work
 * before anything is asserted.
 */
package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;

/** Issue 12: VideoListActivity -> Extracting_NowActivity -> SongPreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoExtractorTest {

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    private static File video(String name, double seconds) {
        File file = AndroidHost.makeVideo(new File(MyApplication.storageRoot, "Movies/" + name + ".mp4"), seconds, "title=" + name);
        AndroidHost.scan(file.getPath());
        return file;
    }

    @Test
    public void extractsTappedVideosSoundIntoExtracterFolder() throws Exception {
        video("Clip", 3);
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        // Settling before the tap lets the list load its rows, so there is a first row to tap.
        AudioJobs.settle();
        Dialog dialog = AudioJobs.tapFirstRow(list, R.id.DialogSongListView);
        ((EditText) dialog.findViewById(R.id.filename)).setText("clip sound");
        dialog.findViewById(R.id.linear_yes).performClick();

        Intent intent = shadowOf(list).getNextStartedActivity();
        Extracting_NowActivity extracting = Robolectric.buildActivity(Extracting_NowActivity.class, intent).setup().get();
        AudioJobs.settle();
        // The output name is the dialog text plus .mp3 in audioExtracterDir, with the space kept.
        File out = new File(MyApplication.audioExtracterDir, "clip sound.mp3");
        assertEquals(out.getPath(), shadowOf(extracting).getNextStartedActivity().getStringExtra("newsonguri"));
        assertEquals("100%", ((TextView) extracting.findViewById(R.id.ProgressCountTextView)).getText().toString());
        // A 3-second video must give 3 seconds of audio, within 0.1.
        assertEquals(3.0, AudioJobs.seconds(out), 0.1);
        assertTrue(AudioJobs.inMediaStore(out.getPath()));
    }

    private static String firstTitle(VideoListActivity screen, int menuItem) throws Exception {
        shadowOf(screen).clickMenuItem(menuItem);
        AudioJobs.settle();
        RecyclerView list = screen.findViewById(R.id.DialogSongListView);
        // Reads the title from the first child view, the top row on screen after the sort.
        return ((TextView) list.getChildAt(0).findViewById(R.id.VideoTitleTextView)).getText().toString();
    }

    @Test
    public void sortOrdersAndSearchWithoutMatch() throws Exception {
        video("Alpha", 1);
        video("Beta", 2);
        VideoListActivity screen = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        AudioJobs.settle();
        // Beta is 2 seconds long and Alpha 1: Z to A and duration both put Beta first, so duration
        // sorts longest first, and A to Z puts Alpha first.
        assertEquals("Beta", firstTitle(screen, R.id.menu_sort_by_za));
        assertEquals("Alpha", firstTitle(screen, R.id.menu_sort_by_az));
        assertEquals("Beta", firstTitle(screen, R.id.menu_sort_by_duration));

        screen.filterVideos("nothing like it");
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.DialogSongListView)).getAdapter().getItemCount());
        screen.filterVideos(""); // the search text is static: leave it empty for the next screen
    }

    /**
     * Builds the intent the list would send, so the extraction screen can be started directly on
     * any input file.
     */
    private static Intent extracting(File input, String name, long totalDuration) {
        return new Intent(RuntimeEnvironment.getApplication(), Extracting_NowActivity.class)
                .putExtra("filename", name).putExtra("fileType", "mp3")
                .putExtra("inputfile", input.getPath()).putExtra("totalduration", totalDuration);
    }

    @Test
    public void failedExtractionLeavesWithoutPreview() throws Exception {
        // A file with an .mp4 name whose content is not media.
        File text = AudioJobs.notAudio("notvideo.mp4");
        Extracting_NowActivity extracting = Robolectric.buildActivity(Extracting_NowActivity.class,
                extracting(text, "broken", 1000L)).setup().get();
        AudioJobs.settle();

        assertTrue(extracting.isFinishing());
        // A failed extraction finishes the screen without starting the preview.
        assertNull(shadowOf(extracting).getNextStartedActivity());
    }

    @Test
    public void cancelStopsExtractionAndRemovesOutput() throws Exception {
        // A long WAV is used as input so the extraction is still running when Back is pressed.
        File movie = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Movies/long.wav"), 300);
        Extracting_NowActivity extracting = Robolectric.buildActivity(Extracting_NowActivity.class,
                extracting(movie, "cancelled", 300000L)).setup().get();
        File out = new File(MyApplication.audioExtracterDir, "cancelled.mp3");
        // Waits until the output file exists, so the cancel hits an output that has already been
        // started.
        AudioJobs.waitFor(() -> out.exists());
        extracting.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AudioJobs.settle();

        assertTrue(extracting.isFinishing());
        // Cancelling removes the partial output as well as finishing the screen.
        assertFalse(out.exists());
    }
}

/*
 * Robolectric tests of the cutter screen. cutDialog opens the cut dialog from the first song row,
 * sets the cut range and name, and confirms. AudioJobs.settle then waits for the background cut to
 * finish. The checks cover the output file and its length, the media store row and the preview
 * intent, and also the error paths: an empty name, an empty range, input that cannot be cut, and
 * refreshing the list through ScanActivity.
 */
package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.view.CrystalRangeSeekbar;

/** Issue 10: Mp3Cutter -> cut dialog -> trimmedSongDir, MediaStore, SongPreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class Mp3CutterTest {

    /**
     * Set by cutDialog so tests can read the intents and strings of the activity that owns the
     * dialog.
     */
    private Mp3Cutter cutter;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    /**
     * The range values are milliseconds. For example, 2000 to 5000 gives the 3-second cut that the
     * first test expects.
     */
    private Dialog cutDialog(String name, long start, long end) {
        cutter = Robolectric.buildActivity(Mp3Cutter.class).setup().get();
        Dialog dialog = AudioJobs.tapFirstRow(cutter, R.id.DialogSongListView);
        ((CrystalRangeSeekbar) dialog.findViewById(R.id.CutRangeSeekbar)).setMinStartValue(start).setMaxStartValue(end).apply();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        dialog.findViewById(R.id.linear_yes).performClick();
        return dialog;
    }

    @Test
    public void cutsTheRangeIntoTrimmedFolderStoreAndPreview() throws Exception {
        // The cut range of 2000 to 5000 lies inside this file.
        AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/ten.mp3"), 10).getPath());
        cutDialog("cut", 2000, 5000);
        // Waits for the cut job, because the output and the preview intent only appear after it
        // ends.
        AudioJobs.settle();

        File out = new File(MyApplication.trimmedSongDir, "cut.mp3");
        // On success the cutter opens the preview with the output path as "newsonguri".
        assertEquals(out.getPath(), shadowOf(cutter).getNextStartedActivity().getStringExtra("newsonguri"));
        assertEquals(3.0, AudioJobs.seconds(out), 0.1);
        assertTrue(AudioJobs.inMediaStore(out.getPath()));
    }

    @Test
    public void emptyNameOrEmptyRangeKeepsTheDialog() throws Exception {
        AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/short.wav"), 3).getPath());
        // A name of a single space counts as empty, so the name is trimmed before it is checked.
        Dialog dialog = cutDialog(" ", 0, 3000);
        TextView error = dialog.findViewById(R.id.mp3CutnameError);
        assertEquals(cutter.getString(R.string.enter_track_name), error.getText().toString());

        ((EditText) dialog.findViewById(R.id.filename)).setText("same");
        ((CrystalRangeSeekbar) dialog.findViewById(R.id.CutRangeSeekbar)).setMinStartValue(1000).setMaxStartValue(1000).apply();
        // A range of 1000 to 1000 has zero length and gets its own error, and the dialog stays
        // open.
        dialog.findViewById(R.id.linear_yes).performClick();
        assertEquals(cutter.getString(R.string.cut_range_error), error.getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void songFfmpegCannotCutRegistersNothing() throws Exception {
        // The file is not real audio and is inserted into the media store directly rather than
        // scanned. Its DURATION of 4000 lets a range of 1000 to 3000 pass the dialog's checks, so
        // only the cut job itself can fail.
        File broken = AudioJobs.notAudio("broken.mp3");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, broken.getPath());
        values.put(MediaStore.Audio.Media.TITLE, "Broken");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DURATION, 4000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        cutDialog("brokencut", 1000, 3000);
        AudioJobs.settle();

        String out = new File(MyApplication.trimmedSongDir, "brokencut.mp3").getPath();
        // A failed cut starts no preview, leaves no output file and adds no media store row.
        assertNull(shadowOf(cutter).getNextStartedActivity());
        assertFalse(new File(out).exists());
        assertFalse(AudioJobs.inMediaStore(out));
    }

    @Test
    public void refreshListsANewFile() {
        cutter = Robolectric.buildActivity(Mp3Cutter.class).setup().get();
        RecyclerView list = cutter.findViewById(R.id.DialogSongListView);
        int before = list.getAdapter().getItemCount();
        // The file is written but not scanned, so only the refresh path can make it show up.
        AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/late.mp3"), 1);
        shadowOf(cutter).clickMenuItem(R.id.refresh);
        // The refresh menu item starts ScanActivity. Running it and idling the looper lets the
        // rescan finish and the list reload.
        Robolectric.buildActivity(ScanActivity.class, shadowOf(cutter).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter().getItemCount() > before);
    }
}

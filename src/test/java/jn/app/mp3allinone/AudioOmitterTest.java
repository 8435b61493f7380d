/*
 * Robolectric tests of the audio omitter. A 10-second tone is picked in the chooser, and the range
 * bar marks the part to cut. Saving writes the pieces before and after the cut and starts the join
 * activity, which runs FFmpeg into the omitter folder and opens the preview. save() and
 * openOmitter() are shared setup, and AudioJobs waits on the FFmpeg work and measures the output.
 * The tests also cover the range buttons' limits, cancel during a join, a failed join, the path
 * taken on older Android versions, and releasing the preview player when the screen closes or
 * turns.
 */
package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.view.CrystalRangeSeekbar;

/** Issue 11, omitter: AudioOmitterChoose -> AudioOmitterActivity -> AudioOmitNowProgressActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioOmitterTest {

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    private AudioOmitterActivity openOmitter(String file) {
        // A 10-second tone, so in milliseconds the range bar spans 0..10000.
        AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/" + file), 10, "title=Tone").getPath());
        AudioOmitterChoose choose = Robolectric.buildActivity(AudioOmitterChoose.class).setup().get();
        // Tapping the row starts the omitter activity; its intent is then used to build the
        // omitter.
        AudioJobs.tapFirstRow(choose, R.id.DialogSongListView);
        return Robolectric.buildActivity(AudioOmitterActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
    }

    /** Cuts 2 s to 5 s out under that name; the next screen it starts. */
    private static Intent save(AudioOmitterActivity omitter, String name) throws Exception {
        ((CrystalRangeSeekbar) omitter.findViewById(R.id.MuteProgressSeekbar)).setMinStartValue(2000).setMaxStartValue(5000).apply();
        omitter.findViewById(R.id.MuteAudionowTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        dialog.findViewById(R.id.linear_yes).performClick();
        // Waits for the cutting work to finish and post its results, so the join intent has been
        // started.
        AudioJobs.settle();
        return shadowOf(omitter).getNextStartedActivity();
    }

    /**
     * Intent for the join step: the two pieces to join, the output name and the total length in ms
     * as a string.
     */
    private static Intent joining(File first, File second, String name, String totalDuration) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioOmitNowProgressActivity.class)
                .putExtra("filename", name).putExtra("totalduration", totalDuration)
                .putExtra("first_path", first.getPath()).putExtra("second_path", second.getPath());
    }

    @Test
    public void omitsTheRangeAndJoinsTheRestIntoOmitterFolder() throws Exception {
        AudioOmitterActivity omitter = openOmitter("omit.wav");
        Intent joining = save(omitter, "omitted");
        // Back on the editor after saving, the user drags the playback bar.
        SeekBar bar = omitter.findViewById(R.id.MusicProgressSeekbar);
        // The playback bar must still handle a key press after saving, which shows the editor is
        // usable after a save.
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));

        AudioOmitNowProgressActivity progress = Robolectric.buildActivity(AudioOmitNowProgressActivity.class, joining).setup().get();
        AudioJobs.settle();
        File out = new File(MyApplication.audioOmitterDir, "omitted.mp3");
        assertEquals(out.getPath(), shadowOf(progress).getNextStartedActivity().getStringExtra("newsonguri"));
        // 10 s minus the 3 s cut gives 7 s, allowing 0.1 s of encoder slack.
        assertEquals(7.0, AudioJobs.seconds(out), 0.1);
        assertTrue(AudioJobs.inMediaStore(out.getPath()));
    }

    @Test
    public void rangeButtonsStayInsideSongAndKeepTwoSecondsAndCancelLeaves() {
        AudioOmitterActivity omitter = openOmitter("buttons.wav");
        CrystalRangeSeekbar range = omitter.findViewById(R.id.MuteProgressSeekbar);
        // Puts the start at 500 ms, so one minus press has less than a full step left before the
        // song's start.
        range.setMinStartValue(500).apply();
        omitter.findViewById(R.id.MinusStartImageView).performClick();
        omitter.findViewById(R.id.PlusEndImageView).performClick();
        // The start is held at the song's start (0) and the end at its end (10000) instead of
        // going past them.
        assertEquals(0L, range.getSelectedMinValue());
        assertEquals(10000L, range.getSelectedMaxValue());

        // Ten presses push the start as far as it may go; the expected 8000 keeps it two seconds
        // below the 10000 end.
        for (int i = 0; i < 10; i++) {
            omitter.findViewById(R.id.PlusStartImageView).performClick();
        }
        // The end cannot come down either, because it is already two seconds above the start.
        omitter.findViewById(R.id.MinusEndImageView).performClick();
        assertEquals(8000L, range.getSelectedMinValue());
        assertEquals(10000L, range.getSelectedMaxValue());
        // The left label shows the start as minutes and seconds.
        assertEquals("00:08", ((TextView) omitter.findViewById(R.id.LeftDurationTextview)).getText().toString());

        // Reads the private preview player by its field name, so renaming that field breaks the
        // test.
        MediaPlayer preview = ReflectionHelpers.getField(omitter, "mediaPlayer");
        omitter.findViewById(R.id.CancelTextView).performClick();
        // Cancel must finish the screen and release the player, which the shadow reports as the
        // END state.
        assertTrue(omitter.isFinishing() && shadowOf(preview).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void cancelWhileJoiningStopsAndCleansUp() throws Exception {
        // Two 150 s pieces in the temp folder make a 300 s join, long enough to cancel while it
        // runs.
        File first = AndroidHost.makeAudio(new File(MyApplication.tempAudioDir, "first.wav"), 150);
        File second = AndroidHost.makeAudio(new File(MyApplication.tempAudioDir, "second.wav"), 150);
        AudioOmitNowProgressActivity progress = Robolectric.buildActivity(AudioOmitNowProgressActivity.class,
                joining(first, second, "cancelled", "300000")).setup().get();
        File out = new File(MyApplication.audioOmitterDir, "cancelled.mp3");
        AudioJobs.waitFor(() -> out.exists());
        progress.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AudioJobs.settle();

        assertTrue(progress.isFinishing());
        assertFalse(out.exists());
        // A cancelled join must also delete both temp pieces, not only the partial output.
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void failedJoinLeavesWithoutPreview() throws Exception {
        File part = AudioJobs.notAudio("part.mp3");
        AudioOmitNowProgressActivity progress = Robolectric.buildActivity(AudioOmitNowProgressActivity.class,
                joining(part, part, "broken", "1000")).setup().get();
        AudioJobs.settle();

        assertTrue(progress.isFinishing());
        assertNull(shadowOf(progress).getNextStartedActivity());
    }

    @Test
    public void saveBeforeKitKatOpensTheJoin() throws Exception {
        AudioOmitterActivity omitter = openOmitter("old.wav");
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API level 18 so save() takes the pre-KitKat path; the finally block restores the
        // real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            assertEquals(AudioOmitNowProgressActivity.class.getName(), save(omitter, "old").getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void rotationReleasesThePlayer() {
        AudioOmitterActivity omitter = openOmitter("turn.wav");
        MediaPlayer player = ReflectionHelpers.getField(omitter, "mediaPlayer");
        // Recreating the activity simulates a rotation; the old instance's player must be released
        // after the looper runs.
        omitter.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}

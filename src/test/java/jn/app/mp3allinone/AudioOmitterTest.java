package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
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
        AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/" + file), 10, "title=Tone").getPath());
        AudioOmitterChoose choose = Robolectric.buildActivity(AudioOmitterChoose.class).setup().get();
        AudioJobs.tapFirstRow(choose, R.id.DialogSongListView);
        return Robolectric.buildActivity(AudioOmitterActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
    }

    @Test
    public void omitsTheRangeAndJoinsTheRestIntoOmitterFolder() throws Exception {
        AudioOmitterActivity omitter = openOmitter("omit.wav");
        ((CrystalRangeSeekbar) omitter.findViewById(R.id.MuteProgressSeekbar)).setMinStartValue(2000).setMaxStartValue(5000).apply();
        omitter.findViewById(R.id.MuteAudionowTextView).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText("omitted");
        save.findViewById(R.id.linear_yes).performClick();
        AudioJobs.settle();

        Intent joining = shadowOf(omitter).getNextStartedActivity();
        AudioOmitNowProgressActivity progress = Robolectric.buildActivity(AudioOmitNowProgressActivity.class, joining).setup().get();
        AudioJobs.settle();
        File out = new File(MyApplication.audioOmitterDir, "omitted.mp3");
        assertEquals(out.getPath(), shadowOf(progress).getNextStartedActivity().getStringExtra("newsonguri"));
        assertEquals(7.0, AudioJobs.seconds(out), 0.1);
        assertTrue(AudioJobs.inMediaStore(out.getPath()));
    }

    @Test
    public void rangeButtonsStayInsideSongAndKeepTwoSecondsAndCancelLeaves() {
        AudioOmitterActivity omitter = openOmitter("buttons.wav");
        CrystalRangeSeekbar range = omitter.findViewById(R.id.MuteProgressSeekbar);
        range.setMinStartValue(500).apply();
        omitter.findViewById(R.id.MinusStartImageView).performClick();
        omitter.findViewById(R.id.PlusEndImageView).performClick();
        assertEquals(0L, range.getSelectedMinValue());
        assertEquals(10000L, range.getSelectedMaxValue());

        for (int i = 0; i < 10; i++) {
            omitter.findViewById(R.id.PlusStartImageView).performClick();
        }
        omitter.findViewById(R.id.MinusEndImageView).performClick();
        assertEquals(8000L, range.getSelectedMinValue());
        assertEquals(10000L, range.getSelectedMaxValue());
        assertEquals("00:08", ((TextView) omitter.findViewById(R.id.LeftDurationTextview)).getText().toString());

        MediaPlayer preview = ReflectionHelpers.getField(omitter, "mediaPlayer");
        omitter.findViewById(R.id.CancelTextView).performClick();
        assertTrue(omitter.isFinishing() && shadowOf(preview).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void cancelWhileJoiningStopsAndCleansUp() throws Exception {
        File first = AndroidHost.makeAudio(new File(MyApplication.tempAudioDir, "first.wav"), 150);
        File second = AndroidHost.makeAudio(new File(MyApplication.tempAudioDir, "second.wav"), 150);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioOmitNowProgressActivity.class)
                .putExtra("filename", "cancelled").putExtra("totalduration", "300000")
                .putExtra("first_path", first.getPath()).putExtra("second_path", second.getPath());
        AudioOmitNowProgressActivity progress = Robolectric.buildActivity(AudioOmitNowProgressActivity.class, intent).setup().get();
        File out = new File(MyApplication.audioOmitterDir, "cancelled.mp3");
        AudioJobs.waitFor(() -> out.exists());
        progress.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AudioJobs.settle();

        assertTrue(progress.isFinishing());
        assertFalse(out.exists());
        assertFalse(first.exists() || second.exists());
    }
}

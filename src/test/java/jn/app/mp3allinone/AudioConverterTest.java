/*
 * Robolectric tests of the audio converter flow. A song is picked from the converter screen's list
 * and named in the dialog, which starts the converting activity. That activity runs FFmpeg and
 * then opens the preview. AndroidHost provides generated audio files, media-store scanning and
 * permissions. AudioJobs drives the FFmpeg work and the main looper until they finish, and
 * inspects the output with ffprobe and the media store. The tests check the output file, its tags
 * and its media-store entry, the progress text, and that failure and cancel leave no file or
 * preview behind.
 */
package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jn.app.mp3allinone.host.AndroidHost;

/** Issue 7: AudioConverterScreen -> AudioConvertingActivity -> SongPreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {

    @Before
    public void setUp() {
        // Each test needs the host environment installed and permissions granted before any
        // activity is built.
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    /**
     * Builds the intent the converting activity expects, always asking for mp3 at 128k;
     * totalDuration is the length, in milliseconds as a string, that progress is measured against.
     */
    private static Intent converting(String input, String name, String totalDuration) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioConvertingActivity.class)
                .putExtra("filename", name).putExtra("fileType", "mp3").putExtra("sampleRate", "128k")
                .putExtra("inputfile", input).putExtra("totalduration", totalDuration);
    }

    @Test
    public void convertsTappedSongToMp3InFolderStoreAndPreview() throws Exception {
        // A two-second tone with a title tag, scanned so it shows in the screen's song list.
        File wav = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/convert.wav"), 2, "title=Tone");
        AndroidHost.scan(wav.getPath());
        AudioConverterScreen screen = Robolectric.buildActivity(AudioConverterScreen.class).setup().get();
        Dialog dialog = AudioJobs.tapFirstRow(screen, R.id.DialogSongListView);
        ((EditText) dialog.findViewById(R.id.filename)).setText("converted tone");
        // Confirms the dialog, which should start the converting activity rather than convert in
        // place.
        dialog.findViewById(R.id.linear_yes).performClick();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        AudioConvertingActivity converting = Robolectric.buildActivity(AudioConvertingActivity.class, intent).setup().get();
        // Waits until FFmpeg has stopped and its callbacks have run on the main looper, so the
        // preview intent exists.
        AudioJobs.settle();

        // The expected name is the entered "converted tone" with the space removed and the mp3
        // extension added, inside the converter folder.
        File out = new File(MyApplication.audioConverterDir, "convertedtone.mp3");
        assertEquals(out.getPath(), shadowOf(converting).getNextStartedActivity().getStringExtra("newsonguri"));
        assertTrue(AudioJobs.inMediaStore(out.getPath()));
        assertEquals("mp3", AudioJobs.probe(out, "format=format_name"));
        // ffprobe reads the album and artist tags that the conversion is expected to write.
        assertEquals("MP3-All in one", AudioJobs.probe(out, "format_tags=album"));
        assertEquals("Audio Converter", AudioJobs.probe(out, "format_tags=artist"));
    }

    @Test
    public void emptyNameShowsErrorAndConvertsNothing() throws Exception {
        File wav = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/unnamed.wav"), 1);
        AndroidHost.scan(wav.getPath());
        AudioConverterScreen screen = Robolectric.buildActivity(AudioConverterScreen.class).setup().get();
        Dialog dialog = AudioJobs.tapFirstRow(screen, R.id.DialogSongListView);
        ((EditText) dialog.findViewById(R.id.filename)).setText("  ");
        dialog.findViewById(R.id.linear_yes).performClick();

        // Compared character for character with the error text the dialog shows.
        assertEquals("* required filed.", ((TextView) dialog.findViewById(R.id.mp3CutnameError)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void progressFollowsFfmpegTimeAgainstDuration() throws Exception {
        // The file is really 2 s long but the activity is told 4000 ms, so FFmpeg's final time of
        // 2 s should show as 50 percent.
        File wav = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/half.wav"), 2);
        // Told twice the real length, the last time= line (2 s) is 50 %.
        AudioConvertingActivity converting = Robolectric.buildActivity(AudioConvertingActivity.class,
                converting(wav.getPath(), "half", "4000")).setup().get();
        // Waits for FFmpeg without idling the main looper, so its progress updates pile up as
        // queued tasks.
        while (FFmpeg.getInstance(converting).isFFmpegCommandRunning()) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TextView percent = converting.findViewById(R.id.ProgressCountTextView);
        List<String> shown = new ArrayList<>();
        // Runs the queued tasks one at a time, recording the percent text after each, until the
        // queue is empty or the preview has started.
        while (!looper.isIdle() && shadowOf(converting).peekNextStartedActivity() == null) {
            looper.runOneTask();
            shown.add(percent.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("50%"));
        // After the last update the text must read 100 percent, even though the tone only reached
        // half the stated duration.
        assertEquals("100%", percent.getText().toString());
    }

    @Test
    public void failedConversionRegistersNothing() throws Exception {
        // A file with an mp3 name but no audio makes FFmpeg fail.
        File text = AudioJobs.notAudio("notaudio.mp3");
        AudioConvertingActivity converting = Robolectric.buildActivity(AudioConvertingActivity.class,
                converting(text.getPath(), "broken", "1000")).setup().get();
        AudioJobs.settle();

        String out = new File(MyApplication.audioConverterDir, "broken.mp3").getPath();
        assertTrue(converting.isFinishing());
        assertNull(shadowOf(converting).getNextStartedActivity());
        assertFalse(new File(out).exists());
        assertFalse(AudioJobs.inMediaStore(out));
    }

    @Test
    public void cancelStopsFfmpegAndRemovesPartialFile() throws Exception {
        // Five minutes of audio, so conversion is still running when the test cancels it.
        File wav = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/long.wav"), 300);
        AudioConvertingActivity converting = Robolectric.buildActivity(AudioConvertingActivity.class,
                converting(wav.getPath(), "cancelled", "300000")).setup().get();
        File out = new File(MyApplication.audioConverterDir, "cancelled.mp3");
        // Waiting for the output file ensures FFmpeg has begun writing before the cancel, so the
        // partial file must be deleted.
        AudioJobs.waitFor(() -> out.exists());
        converting.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The back press only asks for confirmation; the positive button actually cancels.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AudioJobs.settle();

        assertTrue(converting.isFinishing());
        assertFalse(out.exists());
        assertNull(shadowOf(converting).getNextStartedActivity());
    }
}

/*
 * Drives the splitter screen under Robolectric with a ten-unit WAV that is written, scanned and
 * passed in as the "songmodel" extra. Each test builds the screen through openSplitter, acts on
 * its views and then checks one outcome: the two output files with their lengths and media-store
 * entries, the success message, or that the not-supported dialog closes the screen and releases
 * its player. setUp installs the host and grants permissions before every test, so each test
 * starts from that setup.
 */
package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.loaders.SongLoader;

/** Issue 11, splitter: AudioSplitterActivity with a picked song as "songmodel". */
@RunWith(RobolectricTestRunner.class)
public class AudioSplitterTest {

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    /**
     * The input is always "Music/split.wav" under the storage root, ten units long (the first test
     * reads it as ten seconds), and tagged with the given title, which later names the split
     * outputs.
     */
    private static ActivityController<AudioSplitterActivity> openSplitter(String title) {
        File wav = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/split.wav"), 10, "title=" + title);
        AndroidHost.scan(wav.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioSplitterActivity.class)
                .putExtra("songmodel", SongLoader.getSongFromPath(wav.getPath(), RuntimeEnvironment.getApplication()));
        // setup() runs create, start and resume, so the screen's views exist when this returns.
        return Robolectric.buildActivity(AudioSplitterActivity.class, intent).setup();
    }

    /**
     * Whatever dialog was shown last is the one checked, so this must run right after the step
     * that shows the message.
     */
    private static void assertSuccessShown(AudioSplitterActivity splitter) {
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(splitter.getString(R.string.sucess_message), ((TextView) message.findViewById(R.id.msgtext)).getText().toString());
    }

    @Test
    public void splitsAtThePointIntoTwoRegisteredFiles() throws Exception {
        AudioSplitterActivity splitter = openSplitter("Halves").get();
        splitter.findViewById(R.id.SplitUpImageView).performClick();
        splitter.findViewById(R.id.SplitAudionowTextView).performClick();
        AudioJobs.settle();

        // Output names are the title, then "Mp3allInOne", then the part number; the 6.0 and 4.0
        // checks show the ten-second input is cut at six seconds, each within 0.05.
        File first = new File(MyApplication.audioSplitterDir, "HalvesMp3allInOne1.wav");
        File second = new File(MyApplication.audioSplitterDir, "HalvesMp3allInOne2.wav");
        assertEquals(6.0, AudioJobs.seconds(first), 0.05);
        assertEquals(4.0, AudioJobs.seconds(second), 0.05);
        assertTrue(AudioJobs.inMediaStore(first.getPath()) && AudioJobs.inMediaStore(second.getPath()));
        assertSuccessShown(splitter);
    }

    @Test
    public void splitBeforeKitKatShowsTheResult() throws Exception {
        AudioSplitterActivity splitter = openSplitter("Old").get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 18 only around the click and the wait, and is restored in finally,
        // so the rest of the test runs at the real level even if a step throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            splitter.findViewById(R.id.SplitAudionowTextView).performClick();
            AudioJobs.settle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertSuccessShown(splitter);
    }

    @Test
    public void notSupportedOkStopsThePlayback() {
        ActivityController<AudioSplitterActivity> controller = openSplitter("Unsupported");
        // The player is read by reflection before the dialog appears, so it can still be checked
        // after the activity is destroyed.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        controller.get().showNotSupportedDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the OK handler run before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The player's state is read only after pause, stop and destroy; END is the state a
        // released MediaPlayer reaches.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}

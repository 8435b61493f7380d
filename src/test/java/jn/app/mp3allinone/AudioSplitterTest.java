package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void splitsAtThePointIntoTwoRegisteredFiles() throws Exception {
        File wav = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/split.wav"), 10, "title=Halves");
        AndroidHost.scan(wav.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioSplitterActivity.class)
                .putExtra("songmodel", SongLoader.getSongFromPath(wav.getPath(), RuntimeEnvironment.getApplication()));
        AudioSplitterActivity splitter = Robolectric.buildActivity(AudioSplitterActivity.class, intent).setup().get();
        splitter.findViewById(R.id.SplitUpImageView).performClick();
        splitter.findViewById(R.id.SplitAudionowTextView).performClick();
        AudioJobs.settle();

        File first = new File(MyApplication.audioSplitterDir, "HalvesMp3allInOne1.wav");
        File second = new File(MyApplication.audioSplitterDir, "HalvesMp3allInOne2.wav");
        assertEquals(6.0, AudioJobs.seconds(first), 0.05);
        assertEquals(4.0, AudioJobs.seconds(second), 0.05);
        assertTrue(AudioJobs.inMediaStore(first.getPath()) && AudioJobs.inMediaStore(second.getPath()));
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(splitter.getString(R.string.sucess_message), ((TextView) message.findViewById(R.id.msgtext)).getText().toString());
    }
}

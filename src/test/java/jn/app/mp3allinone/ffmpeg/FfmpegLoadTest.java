package jn.app.mp3allinone.ffmpeg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jn.app.mp3allinone.ffmpeg.callback.LoadCallback;

@RunWith(RobolectricTestRunner.class)
public class FfmpegLoadTest {

    @Test
    public void loadHandlerMarksFfmpegLoaded() throws Exception {
        FfmpegState.loaded = false;
        FFmpeg.getInstance(RuntimeEnvironment.getApplication()).loadBinary(new FfmpegState$1(new LoadCallback() {
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FfmpegState.loaded);
    }
}

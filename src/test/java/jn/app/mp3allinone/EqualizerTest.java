package jn.app.mp3allinone;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.view.AnalogController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    private static SwitchCompat onOff(EqualizerActivity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof SwitchCompat) {
                return (SwitchCompat) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no switch");
    }

    private static SeekBar band(EqualizerActivity screen, int i) {
        return ((ViewGroup) screen.findViewById(R.id.equalizer_panel)).getChildAt(i).findViewById(R.id.eq_slider);
    }

    @Test
    public void settingsAreSavedOnBackAndRestored() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        PlaybackController.service = null;
        AndroidHost.install();
        AndroidHost.grantPermissions();
        File song = AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/a.mp3"), 3, "title=Alpha");
        AndroidHost.scan(song.getPath());
        Robolectric.buildActivity(DashBoard.class).setup();
        for (int i = 0; i < 200 && PlaybackController.service == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        PlaybackController.openFile(song.getPath());
        PlaybackController.playOrPause();
        System.out.println("session " + PlaybackController.getAudioSessionId() + " playing " + PlaybackController.isPlaying());

        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        System.out.println("bands " + ((ViewGroup) screen.findViewById(R.id.equalizer_panel)).getChildCount());
        onOff(screen).setChecked(true);
        Spinner presets = screen.findViewById(R.id.equalizerPresetSpinner);
        System.out.println("presets " + presets.getCount());
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("band0 " + band(screen, 0).getProgress()+ " max "+band(screen,0).getMax());
        AnalogController bass = screen.findViewById(R.id.controllerBass);
        System.out.println("bass size " + bass.getWidth()+"x"+bass.getHeight());
        long t = SystemClock.uptimeMillis();
        bass.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bass.getWidth(), bass.getHeight() / 3f, 0));
        System.out.println("bass progress " + bass.getProgress() + " effect " + EqualizerActivity.bassEffect);
        screen.onBackPressed();

        EqualizerActivity again = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        System.out.println("again on " + onOff(again).isChecked() + " preset " + ((Spinner) again.findViewById(R.id.equalizerPresetSpinner)).getSelectedItemPosition()
            + " bass " + ((AnalogController) again.findViewById(R.id.controllerBass)).getProgress());
    }
}

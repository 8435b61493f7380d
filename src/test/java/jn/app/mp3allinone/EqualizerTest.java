/*
 * Tests the equalizer screen both with a song playing and with nothing playing. openFromNowPlaying
 * reaches the screen the way a user would: song list, mini player, now playing, then its menu, so
 * the screen works on the session PlaybackController is playing. The first test sets the switch, a
 * preset, one band and the bass and 3D knobs. It then checks the live Equalizer on that session
 * after back and after skipping to the next song, and checks that a fresh screen restores every
 * setting. The second test checks that the switch toggles and that no band rows are built without
 * a session.
 */
package jn.app.mp3allinone;

import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import jn.app.mp3allinone.fragments.MiniPlayerFragment;
import jn.app.mp3allinone.fragments.SortableSongFragment;
import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.view.AnalogController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 item 6 and issue 17: the equalizer. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    /**
     * Returns the first SwitchCompat among the toolbar's direct children.
     */
    private static SwitchCompat onOff(EqualizerActivity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; ; i++) {
            if (toolbar.getChildAt(i) instanceof SwitchCompat) {
                return (SwitchCompat) toolbar.getChildAt(i);
            }
        }
    }

    private static SeekBar band(EqualizerActivity screen, int i) {
        // Each child of equalizer_panel is one band, and its eq_slider is that band's SeekBar.
        return ((ViewGroup) screen.findViewById(R.id.equalizer_panel)).getChildAt(i).findViewById(R.id.eq_slider);
    }

    /** Touches the knob at its right-hand side. */
    private static AnalogController turn(EqualizerActivity screen, int id) {
        AnalogController knob = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent, at x equal to the width and y a third of the height; the
        // knob's progress after that single touch is what the test records.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, knob.getWidth(), knob.getHeight() / 3f, 0));
        return knob;
    }

    private static EqualizerActivity open() {
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        // Idling lets the screen's posted setup finish before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Music player, a song plays, now playing's menu, Equalizer. */
    private static EqualizerActivity openFromNowPlaying() throws Exception {
        MusicPlayerActvity player = MusicPlayerTest.openPlayer();
        RecyclerView songs = MusicPlayerTest.list(MusicPlayerTest.page(player, SortableSongFragment.class));
        // The player's song list must show both scanned songs before the first is tapped and
        // starts playing.
        AudioJobs.waitFor(() -> songs.getChildCount() == 2);
        songs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MusicPlayerTest.page(player, MiniPlayerFragment.class).getView().findViewById(R.id.mainplayerlayout).performClick();
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        // The menu item is passed straight to onOptionsItemSelected as a RoboMenuItem, and the
        // intent it starts is used to build the equalizer.
        nowPlaying.onOptionsItemSelected(new RoboMenuItem(R.id.MenuEqualizer));
        EqualizerActivity screen = Robolectric.buildActivity(EqualizerActivity.class,
                shadowOf(nowPlaying).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void settingsShapeThePlayingSessionAfterBackAndAreRestored() throws Exception {
        // The static service is cleared before the host is installed, so no session from an
        // earlier test is reused.
        PlaybackController.service = null;
        AndroidHost.install();
        AndroidHost.grantPermissions();
        // Two three-unit songs, a and b, give next() a second track whose title can be checked.
        for (String name : new String[] {"a", "b"}) {
            AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/" + name + ".mp3"), 3,
                    "title=" + name).getPath());
        }

        EqualizerActivity screen = openFromNowPlaying();
        assertTrue(PlaybackController.isPlaying());
        onOff(screen).setChecked(true);
        Spinner presets = screen.findViewById(R.id.equalizerPresetSpinner);
        // Preset position 2 sets every band; the first band's slider then moves off 1500, the
        // progress the checks below treat as level zero.
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        int rockBand0 = band(screen, 0).getProgress();
        assertTrue(rockBand0 != 1500);
        SeekBar band1 = band(screen, 1);
        band1.setProgress(2700);
        // onStopTrackingTouch is called by hand after setProgress, as at the end of a drag; after
        // that the spinner must show position 0.
        shadowOf(band1).getOnSeekBarChangeListener().onStopTrackingTouch(band1);
        assertEquals(0, presets.getSelectedItemPosition());
        int bass = turn(screen, R.id.controllerBass).getProgress();
        int reverb = turn(screen, R.id.controller3D).getProgress();
        assertTrue(bass > 1 && reverb > 1);
        screen.onBackPressed();
        // A second Equalizer on the same session id reads the levels the screen applied; level is
        // progress minus 1500, so 2700 gives 1200.
        Equalizer playing = new Equalizer(0, PlaybackController.getAudioSessionId());
        assertTrue(playing.getEnabled());
        assertEquals(rockBand0 - 1500, playing.getBandLevel((short) 0));
        assertEquals(1200, playing.getBandLevel((short) 1));
        // The same session keeps its settings after next(), so the equalizer is not reset for each
        // song.
        PlaybackController.next();
        assertEquals("b", PlaybackController.getTrackTitle());
        assertTrue(playing.getEnabled());
        assertEquals(1200, playing.getBandLevel((short) 1));

        EqualizerActivity again = open();
        assertTrue(onOff(again).isChecked());
        assertEquals(0, ((Spinner) again.findViewById(R.id.equalizerPresetSpinner)).getSelectedItemPosition());
        assertEquals(rockBand0, band(again, 0).getProgress());
        assertEquals(2700, band(again, 1).getProgress());
        assertEquals(bass, ((AnalogController) again.findViewById(R.id.controllerBass)).getProgress());
        // 19 knob steps share 7 reverb presets; the knob comes back at its preset's step
        assertEquals(reverb * 6 / 19 * 19 / 6, ((AnalogController) again.findViewById(R.id.controller3D)).getProgress());
        onOff(again).setChecked(false);
        // Switching off and going back must disable the Equalizer on the playing session.
        again.onBackPressed();
        assertFalse(playing.getEnabled());
    }

    @Test
    public void withNothingPlayingTheSwitchStillToggles() {
        // With the service cleared and nothing played, the screen opens with no audio session.
        PlaybackController.service = null;
        EqualizerActivity screen = open();
        onOff(screen).setChecked(true);
        onOff(screen).setChecked(false);
        assertFalse(onOff(screen).isChecked());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.equalizer_panel)).getChildCount());
    }
}

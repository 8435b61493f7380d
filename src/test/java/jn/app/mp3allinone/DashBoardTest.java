/*
 * Checks how the app starts and what its dashboard does. The launcher intent must resolve to
 * SplashActivity, which hands over to DashBoard after a delay. Each dashboard entry must start its
 * screen, the storage request must go out when permission is missing, and the share, rate,
 * developer and pro entries must send their intents. Robolectric records started activities
 * instead of running them, so opens builds each started screen from its intent to prove that
 * screen can really be set up.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import jn.app.mp3allinone.host.AndroidHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashBoardTest {

    /** Taps the view, opens the screen it started and answers that screen's class. */
    private static String opens(DashBoard dashboard, int id) throws Exception {
        dashboard.findViewById(id).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The class named in the started intent is loaded and built with that same intent, so a
        // screen that reads extras gets them; asSubclass throws if the class is not an Activity.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Idling runs work the new screen posted during setup, so a failure there surfaces in this
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        // The simple name is returned, so callers compare it with strings such as "AudioMixer".
        return screen.getClass().getSimpleName();
    }

    @Test
    public void launcherReachesDashboard() {
        // Robolectric creates the application class the manifest names, so this confirms
        // MyApplication is the one registered.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Idling 2.5 seconds of main-looper time runs the splash's delayed hand-over; the splash
        // must be finishing once it has started DashBoard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(DashBoard.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void everyEntryOpensItsScreen() throws Exception {
        // Permissions are granted first so each tap starts its screen instead of asking; the next
        // test leaves them ungranted.
        AndroidHost.grantPermissions();
        DashBoard dashboard = Robolectric.buildActivity(DashBoard.class).setup().get();
        // Each call taps, builds and idles one screen before the next tap, so the started intents
        // are read one at a time in order.
        assertEquals("Setting_Activity", opens(dashboard, R.id.ActionSetting));
        assertEquals("MusicPlayerActvity", opens(dashboard, R.id.MusicPlayerImageView));
        assertEquals("TagEditorScreen", opens(dashboard, R.id.AudioTagEditImageView));
        assertEquals("Mp3Cutter", opens(dashboard, R.id.AudioCutterImageView));
        assertEquals("AudioMixer", opens(dashboard, R.id.AudioMixerImageView));
        assertEquals("MergeMp3", opens(dashboard, R.id.AudioMergerImageView));
        assertEquals("MyCreationActivity", opens(dashboard, R.id.AudioSavedFileImageView));
        assertEquals("AudioConverterScreen", opens(dashboard, R.id.AudioConverterImageView));
        assertEquals("MoredashboardActivity", opens(dashboard, R.id.MoreToolImageView));
    }

    @Test
    public void withoutStorageTheRequestGoesOut() {
        // Without grantPermissions, the mixer tap asks for READ_EXTERNAL_STORAGE with request code
        // 101 instead of opening the mixer.
        DashBoard dashboard = Robolectric.buildActivity(DashBoard.class).setup().get();
        dashboard.findViewById(R.id.AudioMixerImageView).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // the user grants it: the mixer opens
        shadowOf(dashboard).clearNextStartedActivities();
        // The grant is delivered by calling the callback directly, with the same code and
        // permissions.
        dashboard.onRequestPermissionsResult(101, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AudioMixer.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareRateDeveloperAndProSendIntents() {
        DashBoard dashboard = Robolectric.buildActivity(DashBoard.class).setup().get();
        // layout2 is share, layout1 the store page, layout3 the developer page and layout4 the pro
        // app; each tap's intent is read right away so they are not mixed up.
        dashboard.findViewById(R.id.layout2).performClick();
        // The share is wrapped in a chooser, so the SEND intent sits in EXTRA_INTENT; its text
        // must end with the app's store id.
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=jn.app.mp3allinone"));
        dashboard.findViewById(R.id.layout1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=jn.app.mp3allinone",
                shadowOf(dashboard).getNextStartedActivity().getDataString());
        dashboard.findViewById(R.id.layout3).performClick();
        assertTrue(shadowOf(dashboard).getNextStartedActivity().getDataString().contains("/store/apps/dev?id="));
        dashboard.findViewById(R.id.layout4).performClick();
        assertTrue(shadowOf(dashboard).getNextStartedActivity().getDataString().contains("id=jn.app.mp3allinonepro"));
    }
}

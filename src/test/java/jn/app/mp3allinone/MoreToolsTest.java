/*
 * Robolectric tests of the more-tools dashboard. They check that each tool row starts the right
 * screen, that the recorder first asks for microphone and storage permission, and that the
 * splitter gets its song from a search screen result. The helper open taps a view and returns the
 * intent it started. opens also builds that screen to prove it starts. The splitter test passes
 * the search result back to the dashboard through receiveResult, as a real result would arrive.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.models.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreToolsTest {

    /**
     * Returns the next started intent, or null if the tap started nothing.
     */
    private static Intent open(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps the view and opens the screen it started, which must be the given one. */
    private static Intent opens(Activity screen, int id, Class<? extends Activity> tool) {
        // Checks the target class, then builds it from the same intent.
        Intent intent = open(screen, id);
        assertEquals(tool.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(tool, intent).setup();
        // Idling the main looper runs any work the new screen posted during setup, so a failure
        // there shows up in this test.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void eachToolOpens() {
        AndroidHost.grantPermissions();
        MoredashboardActivity more = Robolectric.buildActivity(MoredashboardActivity.class).setup().get();
        // The recorder row passes "record" as its "key" extra.
        assertEquals("record", opens(more, R.id.RecorderLayout, RecoderActivity.class).getStringExtra("key"));
        opens(more, R.id.OmitterLayout, AudioOmitterChoose.class);
        opens(more, R.id.ExtractorLayout, VideoListActivity.class);
    }

    @Test
    public void recorderWaitsForMicrophoneAndStorage() {
        // No permissions are granted in this test, so tapping the recorder row only makes a
        // permission request.
        MoredashboardActivity more = Robolectric.buildActivity(MoredashboardActivity.class).setup().get();
        more.findViewById(R.id.RecorderLayout).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(more).getLastRequestedPermission();
        // containsAll ignores the order of the request and any extra permissions in it.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Clears any earlier starts, so the next intent read can only come from the permission
        // callback.
        shadowOf(more).clearNextStartedActivities();
        // A result array of the same length with every entry GRANTED, as if the user accepted all
        // of them.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        more.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(RecoderActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splitterGetsTheSongTappedInSearch() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Two songs are scanned so the search filter below has something to exclude.
        AndroidHost.scan(AndroidHost.makeAudio(new File(music, "a.mp3"), 1, "title=Alpha").getPath());
        AndroidHost.scan(AndroidHost.makeAudio(new File(music, "b.mp3"), 1, "title=Beta").getPath());
        MoredashboardActivity more = Robolectric.buildActivity(MoredashboardActivity.class).setup().get();
        Intent pick = open(more, R.id.SplitterLayout);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, pick).setup().get();
        RecyclerView list = search.findViewById(R.id.searchList);
        // Before any query the search list shows both songs.
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) search.findViewById(R.id.searchField)).setText("BET");
        // The query "BET" keeps only Beta, so the filter ignores letter case.
        assertEquals(1, list.getAdapter().getItemCount());
        // Idling lets the list lay out the filtered row before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The chosen song goes back in the result intent as the "Song" parcelable.
        assertEquals("Beta", ((Song) shadowOf(search).getResultIntent().getParcelableExtra("Song")).title);

        // Passes the search result back to the dashboard as the answer to the pick request. The
        // dashboard then starts the splitter with the song as "songmodel".
        shadowOf(more).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent splitter = shadowOf(more).getNextStartedActivity();
        assertEquals(AudioSplitterActivity.class.getName(), splitter.getComponent().getClassName());
        assertEquals("Beta", ((Song) splitter.getParcelableExtra("songmodel")).title);
        Robolectric.buildActivity(AudioSplitterActivity.class, splitter).setup();
    }
}

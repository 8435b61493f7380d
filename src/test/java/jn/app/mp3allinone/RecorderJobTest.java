/*
 * Checks the recorder screen through a full take, a cancel from Back, a refused and a lost audio
 * focus, and a missing microphone permission. Each test opens the activity with open() and then
 * uses record(), which presses record, runs the RecordingService from the intent that click
 * started, and writes an audio file at the path the service chose. The tests read the static
 * RecordingService.filePath right after each record() call, because a later take overwrites it.
 * Service starts and stops are observed through the application shadow's queues, so the order of
 * clicks decides which intent each poll returns.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jn.app.mp3allinone.host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderJobTest {

    /**
     * Shadow of the application whose queues of started and stopped service intents the tests
     * poll; each getNext call removes the intent it returns.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        // Runs before the shadow is taken and before any activity is built in every test.
        AndroidHost.install();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Opens the recorder on its record tab; the player service that every screen starts is set aside. */
    private RecoderActivity open() {
        RecoderActivity recorder = Robolectric.buildActivity(RecoderActivity.class, new Intent().putExtra("key", "record")).setup().get();
        // Without this, the next getNextStartedService call in record() would return the player
        // service rather than the recording one.
        app.clearStartedServices();
        return recorder;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the button handler posted, so isFinishing() reflects
        // the click when it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses record and runs the service it started as Android would. Robolectric's MediaRecorder
     * writes no sound, so the microphone's file is made where the service names it.
     */
    private ServiceController<RecordingService> record(RecoderActivity recorder) throws Exception {
        recorder.findViewById(R.id.btnRecord).performClick();
        // startCommand(0, 1) passes no flags and start id 1, as for a first start of the service.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class,
                app.getNextStartedService()).create().startCommand(0, 1);
        // filePath is only read after startCommand, because the service picks the path while it
        // starts.
        AndroidHost.makeAudio(new File(RecordingService.filePath), 1);
        Thread.sleep(5);
        return service;
    }

    @Test
    public void recordsIntoANewFileThatTheRecordingsTabLists() throws Exception {
        AndroidHost.grantPermissions();
        final RecoderActivity recorder = open();
        ServiceController<RecordingService> service = record(recorder);
        // The trailing slash makes the check mean inside audioRecorderDir, not merely a sibling
        // folder whose name shares the prefix.
        assertTrue(RecordingService.filePath.startsWith(MyApplication.audioRecorderDir + "/"));
        assertEquals(recorder.getString(R.string.record_in_progress) + ".",
                ((TextView) recorder.findViewById(R.id.recording_status_text)).getText().toString());

        // A second press on the same button stops the take, which appears as a stopped-service
        // intent for RecordingService.
        recorder.findViewById(R.id.btnRecord).performClick();
        assertEquals(RecordingService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // destroy() runs the service's teardown as Android would after the stop.
        service.destroy();
        final RecyclerView list = recorder.libraryFragment.getView().findViewById(R.id.list);
        // The library list has no adapter right after the stop, so the test waits for one before
        // counting.
        AudioJobs.waitFor(() -> list.getAdapter() != null);
        ((ViewPager) recorder.findViewById(R.id.RecorderViewPager)).setCurrentItem(1);
        // Exactly one row: the take just finished.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelDeletesOnlyTheRecordingInProgress() throws Exception {
        AndroidHost.grantPermissions();
        RecoderActivity recorder = open();
        record(recorder);
        // The first take is stopped before the second starts, so first names a finished file.
        recorder.findViewById(R.id.btnRecord).performClick();
        File first = new File(RecordingService.filePath);
        record(recorder);
        // filePath now names the second take, which is still running.
        File second = new File(RecordingService.filePath);

        // Back during a take asks for confirmation; the negative button keeps the activity open
        // and recording.
        recorder.onBackPressed();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(recorder.isFinishing());
        recorder.onBackPressed();
        // Confirming finishes the screen and deletes only the running take; the stopped first file
        // must survive.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(recorder.isFinishing());
        assertFalse(second.exists());
        assertTrue(first.exists());
    }

    @Test
    public void backAfterARefusedStartKeepsTheLastRecording() throws Exception {
        AndroidHost.grantPermissions();
        RecoderActivity recorder = open();
        record(recorder);
        recorder.findViewById(R.id.btnRecord).performClick();
        File last = new File(RecordingService.filePath);
        AudioManager audio = (AudioManager) recorder.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request fails, so the following press cannot start a take and filePath
        // still names last.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        recorder.findViewById(R.id.btnRecord).performClick();
        // With no take running, Back finishes at once and the last finished recording stays on
        // disk.
        recorder.onBackPressed();
        assertTrue(recorder.isFinishing());
        assertTrue(last.exists());
    }

    @Test
    public void focusLossStopsTheRecording() throws Exception {
        AndroidHost.grantPermissions();
        RecoderActivity recorder = open();
        record(recorder);
        AudioManager audio = (AudioManager) recorder.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener the recorder passed with its focus request, as a transient focus loss
        // would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(RecordingService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheMicrophoneTheRecorderRecordsNothing() {
        // Only the storage permissions are granted; the microphone permission is left out.
        AndroidHost.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open().findViewById(R.id.btnRecord).performClick();
        // Pressing record starts no service at all.
        assertNull(app.getNextStartedService());
    }
}

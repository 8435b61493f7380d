/*
 * Exercises the merge tool: adding songs to the merge list, saving a merged MP3, reordering and
 * clearing the list, deleting a song from the chooser, cancelling a running merge, and the
 * chooser's preview player. setUp writes and scans Alpha (one unit) and Beta (two units) into
 * Music; the tests rely on Alpha being row 0 and Beta row 1. openSheet goes from MergeMp3's Add
 * button to the chooser and taps a row, which opens a sheet. addInList then taps "add in list" and
 * hands the chooser's result back to MergeMp3 by hand, because Robolectric does not pass results
 * between activities. MergeMp3.mergeList is static and read straight from the class.
 */
package jn.app.mp3allinone;

import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MergeJobTest {

    private File alpha, beta;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.grantPermissions();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        alpha = AndroidHost.makeAudio(new File(music, "a.mp3"), 1, "title=Alpha");
        beta = AndroidHost.makeAudio(new File(music, "b.mp3"), 2, "title=Beta");
        AndroidHost.scan(alpha.getPath());
        AndroidHost.scan(beta.getPath());
    }

    /** Opens the chooser from the Add button and taps a row; the sheet's action is left to the caller. */
    private ChooseSongForMergeActivity openSheet(MergeMp3 merge, int row) {
        merge.findViewById(R.id.AddAudiolayout).performClick();
        // The chooser is started for a result, so its intent is read from the for-result record.
        Intent request = shadowOf(merge).getNextStartedActivityForResult().intent;
        ChooseSongForMergeActivity chooser = Robolectric.buildActivity(ChooseSongForMergeActivity.class, request).setup().get();
        RecyclerView list = chooser.findViewById(R.id.DialogSongListView);
        // The row is found by adapter position, which needs the list laid out during setup.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return chooser;
    }

    private void addInList(MergeMp3 merge, int row) {
        ChooseSongForMergeActivity chooser = openSheet(merge, row);
        ShadowDialog.getLatestDialog().findViewById(R.id.AddInListTextView).performClick();
        assertTrue(chooser.isFinishing());
        // The request intent only names the chooser here; the code and data are whatever the
        // chooser set before finishing.
        shadowOf(merge).receiveResult(new Intent(merge, ChooseSongForMergeActivity.class),
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void mergesTwoSongsIntoOneMp3OfTheirSummedLength() throws Exception {
        MergeMp3 merge = Robolectric.buildActivity(MergeMp3.class).setup().get();
        addInList(merge, 0);
        addInList(merge, 1);
        merge.findViewById(R.id.MergeAudioLayout).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText("joined");
        ((Spinner) save.findViewById(R.id.ringtone_type)).setSelection(2);
        // linear_yes confirms the save: "joined" plus ".mp3" names the output in the merged
        // folder, and spinner position 2 is checked below as is_notification 1 and is_music 0.
        save.findViewById(R.id.linear_yes).performClick();

        Intent next = shadowOf(merge).getNextStartedActivity();
        final MergingNowActivity merging = Robolectric.buildActivity(MergingNowActivity.class, next).setup().get();
        // The test waits until MergingNowActivity is finishing; by then it has started the next
        // screen with the new path in "newsonguri".
        AudioJobs.waitFor(() -> merging.isFinishing());

        File out = new File(MyApplication.mergedSongDir, "joined.mp3");
        assertEquals(out.getPath(), shadowOf(merging).getNextStartedActivity().getStringExtra("newsonguri"));
        assertEquals("mp3", AudioJobs.probe(out, "stream=codec_name"));
        // One unit plus two units gives 3.0 seconds, checked within 0.2.
        assertEquals(3.0, AudioJobs.seconds(out), 0.2);
        Cursor c = merge.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_notification", "is_music"}, "_data=?", new String[]{out.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }

    @Test
    public void refusesDuplicatesAndReordersByDrag() {
        MergeMp3 merge = Robolectric.buildActivity(MergeMp3.class).setup().get();
        addInList(merge, 0);
        // Adding row 0 twice leaves one entry, so a song already in the list is refused.
        addInList(merge, 0);
        assertEquals(1, MergeMp3.mergeList.size());
        addInList(merge, 1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = merge.findViewById(R.id.Mp3ContentLayout);
        View row = list.getChildAt(0), handle = row.findViewById(R.id.reorder);
        // The drag starts at the centre of the first row's reorder handle.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Adding the second row's top moves the finger the same distance down into the second row,
        // so the first item drops below it.
        y = list.getChildAt(1).getTop() + y;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        // After the drop Beta leads and Alpha follows; clearlayout then empties the static list.
        assertEquals("Beta", MergeMp3.mergeList.get(0).title);
        assertEquals("Alpha", MergeMp3.mergeList.get(1).title);
        merge.findViewById(R.id.clearlayout).performClick();
        assertEquals(0, MergeMp3.mergeList.size());
    }

    @Test
    public void deleteRemovesTheSongEverywhere() {
        MergeMp3 merge = Robolectric.buildActivity(MergeMp3.class).setup().get();
        addInList(merge, 0);
        ChooseSongForMergeActivity chooser = openSheet(merge, 0);
        // DeleteTextView opens a confirmation, and its positive button deletes.
        ShadowDialog.getLatestDialog().findViewById(R.id.DeleteTextView).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The delete must reach the file on disk, mergeList, the chooser's list (one row left) and
        // the media-store record.
        assertFalse(alpha.exists());
        assertEquals(0, MergeMp3.mergeList.size());
        RecyclerView list = chooser.findViewById(R.id.DialogSongListView);
        assertEquals(1, list.getAdapter().getItemCount());
        Cursor c = merge.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data=?", new String[]{alpha.getPath()}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void cancelStopsTheMergeAndRemovesItsFile() throws Exception {
        // The merging screen is started directly with every scanned song, the name "stopped" and
        // sav_as "0", without going through MergeMp3.
        ArrayList<Song> songs = SongLoader.getAllSongs(RuntimeEnvironment.getApplication());
        Intent start = new Intent().putParcelableArrayListExtra("Mergerlist", songs)
                .putExtra("FileName", "stopped").putExtra("sav_as", "0");
        final MergingNowActivity merging = Robolectric.buildActivity(MergingNowActivity.class, start).setup().get();
        // Back is pressed only once mergeTask is set, so there is a running task to cancel.
        AudioJobs.waitFor(() -> merging.mergeTask != null);
        merging.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // FINISHED is the AsyncTask status a task also reaches after being cancelled, so the file
        // and the flag are read only after the task has ended.
        AudioJobs.waitFor(() -> merging.mergeTask.getStatus() == android.os.AsyncTask.Status.FINISHED);

        assertEquals(DashBoard.class.getName(), shadowOf(merging).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(MyApplication.mergedSongDir, "stopped.mp3").exists());
        // A cancelled merge must leave no stopped.mp3 and must not set finished.
        assertFalse(merging.finished);
    }

    @Test
    public void previewStartsOnPlayAfterARefusedFocusAndLetsGoOfPlayerAndFocus() {
        ChooseSongForMergeActivity chooser = openSheet(Robolectric.buildActivity(MergeMp3.class).setup().get(), 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ShadowAudioManager audio = shadowOf((AudioManager) chooser.getSystemService(Context.AUDIO_SERVICE));
        // The first preview tap is made while focus is refused; the play tap after it is granted,
        // and previewPlayer must be set by then.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        sheet.findViewById(R.id.PlayPreviewTextView).performClick();
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        sheet.findViewById(R.id.PlayPauseImageview).performClick();
        MediaPlayer first = chooser.previewPlayer;
        assertNotNull(first);
        // Two more preview taps follow, and the player held after them is kept separately;
        // dismissing the sheet must bring both players to END.
        sheet.findViewById(R.id.PlayPreviewTextView).performClick();
        sheet.findViewById(R.id.PlayPreviewTextView).performClick();
        MediaPlayer second = chooser.previewPlayer;
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // Dismissing the sheet must also give up audio focus, so a focus listener must have been
        // abandoned.
        assertNotNull(audio.getLastAbandonedAudioFocusListener());
    }
}

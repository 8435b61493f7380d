/*
 * Robolectric tests of the mixing flow. They cover song picking in AudioMixer, the volume and save
 * dialog in MixerPreviewActivity, the MixingActivity job and how the preview handles its
 * MediaPlayers. mixIntent drives the screens in order, building each activity from the intent the
 * one before it started, and mix then runs the job to its end. AudioMixer.selectedSongs and
 * AudioMixer.firstSongLabel are static, so the tests read the mixer's state through them rather
 * than through an instance.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric simulates activities, dialogs, toasts and the media store inside the JVM, so each
 * test builds screens directly from intents.
 */
@RunWith(RobolectricTestRunner.class)
public class MixJobTest {

    @Before
    public void setUp() {
        // The host is installed before anything is scanned, and permissions are granted so no
        // screen stops to ask for them.
        AndroidHost.install();
        AndroidHost.grantPermissions();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The numbers 1000 and 300 given to the two files are the same values at which the first
        // test measures the mix's level.
        AndroidHost.scan(AndroidHost.makeAudio(new File(music, "high.mp3"), 1000, 1, "title=High").getPath());
        AndroidHost.scan(AndroidHost.makeAudio(new File(music, "low.mp3"), 300, 2, "title=Low").getPath());
    }

    /**
     * Only works for rows the RecyclerView has already laid out; a row with no view holder gives
     * null and the click throws.
     */
    private static void tap(AudioMixer mixer, int row) {
        RecyclerView list = mixer.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Picks both songs, goes through the preview and names the mix; answers the MixingActivity intent. */
    private static Intent mixIntent(String name) {
        // setup() runs create, start and resume, so the list is filled before rows are tapped.
        AudioMixer mixer = Robolectric.buildActivity(AudioMixer.class).setup().get();
        // Two taps fill both mixer slots, High first and Low second.
        tap(mixer, 0);
        tap(mixer, 1);
        // The copy fills the extra passed on below, taken while the static list still holds both
        // picks.
        ArrayList<Song> picked = new ArrayList<>(AudioMixer.selectedSongs);
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        // Android copies the extras as the activity starts; the mixer empties its list right after.
        MixerPreviewActivity preview = Robolectric.buildActivity(MixerPreviewActivity.class, shadowOf(mixer)
                .getNextStartedActivity().putParcelableArrayListExtra("MixerList", picked)).setup().get();
        // The song tapped first becomes the first song of the preview.
        assertEquals("High", ((TextView) preview.findViewById(R.id.FirstSongNameTextView)).getText().toString());
        ((SeekBar) preview.findViewById(R.id.FirstSongVolume)).setProgress(40);
        // Setting the bar to 40 must update its label at once, with the value followed by " %".
        assertTrue(((TextView) preview.findViewById(R.id.FirstVolumeTextView)).getText().toString().endsWith("40 %"));
        preview.findViewById(R.id.MergeAudioLayoutMixPreview).performClick();
        // The merge tap opens the save dialog, which is taken as the newest dialog shown.
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.filename)).setText(name);
        ((Spinner) save.findViewById(R.id.ringtone_type)).setSelection(3);
        // The first test expects is_ringtone to be 1 for the output, which follows from picking
        // item 3 of the type spinner above.
        save.findViewById(R.id.linear_yes).performClick();
        // The intent that confirming starts is the one MixingActivity is built from.
        return shadowOf(preview).getNextStartedActivity();
    }

    /**
     * Runs a full mix and checks the result that MixingActivity hands on. The "newsonguri" extra
     * must be the path NAME.mp3 inside MyApplication.mixedSongDir.
     */
    private static File mix(String name) throws Exception {
        final MixingActivity mixing = Robolectric.buildActivity(MixingActivity.class, mixIntent(name)).setup().get();
        // The activity finishes itself when the job is done, so isFinishing is the signal to stop
        // polling.
        AudioJobs.waitFor(() -> mixing.isFinishing());
        File out = new File(MyApplication.mixedSongDir, name + ".mp3");
        assertEquals(out.getPath(), shadowOf(mixing).getNextStartedActivity().getStringExtra("newsonguri"));
        return out;
    }

    @Test
    public void mixesTwoTonesIntoOneMp3WhereBothAreHeard() throws Exception {
        File out = mix("mixed");
        assertEquals("mp3", AudioJobs.probe(out, "stream=codec_name"));
        // The mix is about 2 seconds long, within 0.2.
        assertEquals(2.0, AudioJobs.seconds(out), 0.2);
        double low = AudioJobs.level(out, 300), high = AudioJobs.level(out, 1000), none = AudioJobs.level(out, 2000);
        // Both tone levels must exceed 20 times the level at 2000, where no tone was placed. If
        // "none" is 0.01, for example, each must be above 0.2.
        assertTrue(low > 20 * none && high > 20 * none);
        // Looks up the output's media store row by its _data path to check the flags and length
        // that the mix registered.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"is_ringtone", "duration"}, "_data=?", new String[]{out.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        // The duration is stored in milliseconds, so 2 seconds is expected as 2000, within 100.
        assertEquals(2000, c.getInt(1), 100);
        c.close();
    }

    @Test
    public void fillsTwoSlotsAndRefusesTheSameSongTwice() {
        AudioMixer mixer = Robolectric.buildActivity(AudioMixer.class).setup().get();
        tap(mixer, 0);
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        // With only one slot filled, merging starts nothing.
        assertNull(shadowOf(mixer).getNextStartedActivity());
        tap(mixer, 1);
        // Both slots are full, so a third pick is turned down with the max_require toast.
        tap(mixer, 0);
        assertEquals(mixer.getString(R.string.max_require), ShadowToast.getTextOfLatestToast());
        // Cancelling slot 1 clears its label and leaves only Low selected.
        mixer.findViewById(R.id.song1_cancel).performClick();
        assertEquals("", AudioMixer.firstSongLabel.getText().toString());
        assertEquals(1, AudioMixer.selectedSongs.size());
        // Low, which is already in slot 2, goes into the empty first slot. The merge below must
        // still refuse to start, because it is the same song twice.
        tap(mixer, 1);
        assertEquals("Low", AudioMixer.firstSongLabel.getText().toString());
        mixer.findViewById(R.id.MergeAudioLayout).performClick();
        assertNull(shadowOf(mixer).getNextStartedActivity());
        // The add control empties the whole selection.
        mixer.findViewById(R.id.AddAudiolayout).performClick();
        assertEquals(0, AudioMixer.selectedSongs.size());
    }

    @Test
    public void cancelRemovesThePartialMixAndALaterMixWorks() throws Exception {
        final MixingActivity mixing = Robolectric.buildActivity(MixingActivity.class, mixIntent("stopped")).setup().get();
        // The job writes an intermediate .aac file before the mp3. Waiting for it ensures the
        // cancel lands while the job is still running.
        final File aac = new File(MyApplication.mixedSongDir, "stopped.aac");
        AudioJobs.waitFor(() -> aac.exists());
        // Back does not stop the job by itself; it opens a confirm dialog whose positive button
        // cancels.
        mixing.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AudioJobs.waitFor(() -> mixing.isFinishing());
        // After cancelling, the job returns to AudioMixer and removes both the partial .aac and
        // any mp3.
        assertEquals(AudioMixer.class.getName(), shadowOf(mixing).getNextStartedActivity().getComponent().getClassName());
        assertFalse(aac.exists());
        assertFalse(new File(MyApplication.mixedSongDir, "stopped.mp3").exists());

        // A second mix after the cancel must still produce a non-empty file, so the stopped job
        // leaves nothing behind that blocks the next one.
        assertTrue(mix("again").length() > 0);
    }

    @Test
    public void previewStartsNoPlayersWithoutPermissionAndEndsThemWithTheScreen() {
        // The list holds every scanned song, so the preview has songs for both players.
        Intent start = new Intent().putParcelableArrayListExtra("MixerList",
                SongLoader.getAllSongs(RuntimeEnvironment.getApplication()));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MixerPreviewActivity refused = Robolectric.buildActivity(MixerPreviewActivity.class, start).setup().get();
        // Without write permission the preview finishes at once and never creates its first
        // player.
        assertTrue(refused.isFinishing());
        assertNull(refused.firstPlayer);

        // Permission is granted again so a second preview shows normally, with both players
        // created.
        AndroidHost.grantPermissions();
        ActivityController<MixerPreviewActivity> shown = Robolectric.buildActivity(MixerPreviewActivity.class, start).setup();
        MediaPlayer first = shown.get().firstPlayer, second = shown.get().secondPlayer;
        // Taking the screen through pause, stop and destroy must release both players, which
        // leaves them in the END state.
        shown.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }
}

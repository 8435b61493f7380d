/*
 * Robolectric tests of the music player and its sleep timer, run against the static
 * PlaybackController and its bound MusicService. Songs are generated and scanned into the media
 * store, then found in the tab fragments of MusicPlayerActvity by fragment type. Loading and
 * binding are asynchronous, so the tests poll with AudioJobs.waitFor until an adapter or the
 * service appears before acting. Playback state is checked through PlaybackController getters and
 * the labels of the mini player and NowPlayingActivity, while sort choices are read back from the
 * default SharedPreferences.
 */
package jn.app.mp3allinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jn.app.mp3allinone.adapters.AlbumAdapter;
import jn.app.mp3allinone.adapters.PlaylistAdapter;
import jn.app.mp3allinone.adapters.SongAdapter2;
import jn.app.mp3allinone.fragments.AlbumListFragment;
import jn.app.mp3allinone.fragments.ArtistListFragment;
import jn.app.mp3allinone.fragments.FilteredListFragment;
import jn.app.mp3allinone.fragments.FolderListFragment;
import jn.app.mp3allinone.fragments.MiniPlayerFragment;
import jn.app.mp3allinone.fragments.PlaylistFragment;
import jn.app.mp3allinone.fragments.SleepTimerDialogFragment;
import jn.app.mp3allinone.fragments.SortableSongFragment;
import jn.app.mp3allinone.host.AndroidHost;
import jn.app.mp3allinone.models.Song;

/** Issue 4 (the music player) and issue 5 item 5 (the sleep timer). */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Before
    public void setUp() {
        // The service field is static. Clearing it first means the waits for a non-null service
        // can only pass once this test's own binding is done.
        PlaybackController.service = null;
        AndroidHost.install();
        AndroidHost.grantPermissions();
    }

    /**
     * The name is a file under Music in the storage root; any tags are passed on to makeAudio, and
     * the file is scanned right away.
     */
    private static void song(String name, int seconds, String... tags) {
        AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Music/" + name), seconds, tags).getPath());
    }

    /**
     * Returns the first attached fragment of the given type. If there is none it throws an
     * AssertionError naming the type, which fails the test.
     */
    static <T extends Fragment> T page(MusicPlayerActvity player, Class<T> type) {
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type);
    }

    static RecyclerView list(Fragment fragment) {
        // Needs the fragment's view to exist; getView is null before the view is created.
        return (RecyclerView) fragment.getView().findViewById(R.id.list);
    }

    static MusicPlayerActvity openPlayer() throws Exception {
        final MusicPlayerActvity player = Robolectric.buildActivity(MusicPlayerActvity.class).setup().get();
        // Waits for both the binding and the songs tab's first load, which happen separately and
        // in the background.
        AudioJobs.waitFor(() -> PlaybackController.service != null && list(page(player, SortableSongFragment.class)).getAdapter() != null);
        return player;
    }

    /** The song titles the songs tab shows after choosing a sort item. */
    private static List<String> sortSongs(SortableSongFragment songs, int item) throws Exception {
        // The wait watches for a different adapter object, so it relies on each sort installing a
        // fresh adapter rather than changing the old one.
        final RecyclerView.Adapter before = list(songs).getAdapter();
        songs.onOptionsItemSelected(new RoboMenuItem(item));
        AudioJobs.waitFor(() -> list(songs).getAdapter() != before);
        return titles(list(songs));
    }

    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        // Reads the songs field directly, so the list must hold a SongAdapter2.
        for (Song song : ((SongAdapter2) rows.getAdapter()).songs) {
            titles.add(song.title);
        }
        return titles;
    }

    /** Taps the row of a tab that shows the name and opens the screen it asks for; the songs that screen lists. */
    private static List<String> openRow(MusicPlayerActvity player, Class<? extends Fragment> tab, String name) throws Exception {
        RecyclerView rows = list(page(player, tab));
        // Each caller scans exactly two entries for the tab, so two rows means the tab has
        // finished loading.
        AudioJobs.waitFor(() -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // A row is matched by the text of its first child, and only a matching row is clicked.
            if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                row.performClick();
            }
        }
        Intent intent = shadowOf(player).getNextStartedActivity();
        // Builds whatever activity the tapped row asked for, so the helper works for artist, genre
        // and folder screens alike.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        RecyclerView songs = screen.findViewById(R.id.list);
        AudioJobs.waitFor(() -> songs.getAdapter() != null);
        return titles(songs);
    }

    @Test
    public void tappedSongPlaysAndTheMiniPlayerShowsIt() throws Exception {
        // The artist tag is what the mini player shows as the detail line below the title.
        song("a.mp3", 3, "title=Alpha", "artist=Ann");
        song("b.mp3", 3, "title=Beta", "artist=Bob");
        MusicPlayerActvity player = openPlayer();
        RecyclerView songs = list(page(player, SortableSongFragment.class));
        AudioJobs.waitFor(() -> songs.getChildCount() == 2);

        // Tapping row 0 plays Alpha; idling lets the mini player pick up the new track.
        songs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View mini = page(player, MiniPlayerFragment.class).getView();
        assertTrue(PlaybackController.isPlaying());
        assertEquals("Alpha", ((TextView) mini.findViewById(R.id.textNowPlayingTitle)).getText().toString());
        assertEquals("Ann", ((TextView) mini.findViewById(R.id.textNowPlayingDetail)).getText().toString());

        // The play button toggles, so on a playing track it pauses.
        mini.findViewById(R.id.playButton).performClick();
        assertFalse(PlaybackController.isPlaying());
        // Skip moves on to Beta and starts it playing again even though it was paused.
        mini.findViewById(R.id.skipButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlaybackController.isPlaying());
        assertEquals("Beta", ((TextView) mini.findViewById(R.id.textNowPlayingTitle)).getText().toString());

        // Tapping the mini player body opens NowPlayingActivity.
        mini.findViewById(R.id.mainplayerlayout).performClick();
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortMenusKeepTheChoiceAndReloadInThatOrder() throws Exception {
        // The values are chosen so each sort gives a distinct order. Durations 3, 1 and 2 sort to
        // Alpha, Gamma, Beta (longest first); artists Zed, Amy and Max to Beta, Gamma, Alpha;
        // years 1990, 2005 and 2001 to Beta, Gamma, Alpha (newest first); albums Blue, Red and
        // Green to Alpha, Gamma, Beta.
        song("a.mp3", 3, "title=Alpha", "artist=Zed", "album=Blue", "date=1990");
        song("b.mp3", 1, "title=Beta", "artist=Amy", "album=Red", "date=2005");
        song("c.mp3", 2, "title=Gamma", "artist=Max", "album=Green", "date=2001");
        MusicPlayerActvity player = openPlayer();
        SortableSongFragment songs = page(player, SortableSongFragment.class);

        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), sortSongs(songs, R.id.menu_sort_by_za));
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), sortSongs(songs, R.id.menu_sort_by_duration));
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), sortSongs(songs, R.id.menu_sort_by_artist));
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), sortSongs(songs, R.id.menu_sort_by_year));
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), sortSongs(songs, R.id.menu_sort_by_album));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), sortSongs(songs, R.id.menu_sort_by_az));
        // The last choice, A to Z, is kept under "song_sort_order" as "title_key".
        assertEquals("title_key", PreferenceManager.getDefaultSharedPreferences(player).getString("song_sort_order", null));

        AlbumListFragment albums = page(player, AlbumListFragment.class);
        // Z to A on the albums tab puts Red first and stores "album_key DESC" under its own key,
        // separate from the songs tab.
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_za));
        AudioJobs.waitFor(() -> list(albums).getAdapter() != null && "Red".equals(((AlbumAdapter) list(albums).getAdapter()).albums.get(0).title));
        assertEquals("album_key DESC", PreferenceManager.getDefaultSharedPreferences(player).getString("album_sort_order", null));
    }

    @Test
    public void artistGenreAndFolderRowsOpenTheirSongs() throws Exception {
        // The two songs differ in artist, genre and folder (Music and Other), so each of those
        // tabs shows two rows.
        song("a.mp3", 1, "title=A", "artist=Ann", "genre=Rock");
        AndroidHost.scan(AndroidHost.makeAudio(new File(MyApplication.storageRoot, "Other/b.mp3"), 1,
                "title=B", "artist=Bob", "genre=Jazz").getPath());
        MusicPlayerActvity player = openPlayer();

        assertEquals(Arrays.asList("A"), openRow(player, ArtistListFragment.class, "Ann"));
        // FilteredListFragment is the tab whose rows here are the genres.
        assertEquals(Arrays.asList("B"), openRow(player, FilteredListFragment.class, "Jazz"));
        assertEquals(Arrays.asList("B"), openRow(player, FolderListFragment.class, "Other"));
    }

    @Test
    public void refreshBeforeAnyArtistLoadLeavesTheListAlone() {
        // With read permission denied, no artist load runs, so the static adapter stays null.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ArtistListFragment.artistAdapter = null; // as in a fresh process; the tests share the class
        MusicPlayerActvity player = Robolectric.buildActivity(MusicPlayerActvity.class).setup().get();
        // A refresh before any load must not attach an adapter to the list.
        ArtistListFragment.refreshArtists();
        assertNull(list(page(player, ArtistListFragment.class)).getAdapter());
    }

    @Test
    public void createPlaylistNeedsANameAndTheListShowsIt() throws Exception {
        MusicPlayerActvity player = openPlayer();
        PlaylistFragment playlists = page(player, PlaylistFragment.class);
        AudioJobs.waitFor(() -> list(playlists).getAdapter() != null);

        playlists.getView().findViewById(R.id.CreateNewPlaylistLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Create with an empty name shows playlist_name_error and keeps the dialog open.
        dialog.findViewById(R.id.CreateLayout).performClick();
        assertEquals(player.getString(R.string.playlist_name_error), ((TextView) dialog.findViewById(R.id.mp3CutnameError)).getText().toString());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.NewPlaylistNameEditText)).setText("Road");
        // With a name, the dialog closes, a toast confirms, and the new playlist heads the list.
        dialog.findViewById(R.id.CreateLayout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(player.getString(R.string.created_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals("Road", ((PlaylistAdapter) list(playlists).getAdapter()).playlists.get(0).name);
        // A second playlist with the same name is refused, and createPlaylist returns -1.
        assertEquals(-1, PlaybackController.createPlaylist(player, "Road"));
    }

    @Test
    public void queueEndsFollowRepeatAndShuffleKeepsTheCurrentSongFirst() throws Exception {
        song("a.mp3", 1, "title=A");
        song("b.mp3", 1, "title=B");
        song("c.mp3", 1, "title=C");
        NowPlayingActivity screen = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        AudioJobs.waitFor(() -> PlaybackController.service != null);
        MusicService service = PlaybackController.service;
        ArrayList<Song> all = jn.app.mp3allinone.loaders.SongLoader.getAllSongs(screen);

        // Starts at index 2, the last of A, B and C. With no repeat set, next at the end stays on
        // C.
        PlaybackController.playAll(screen, all, 2);
        PlaybackController.next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C", ((TextView) screen.findViewById(R.id.songTitle)).getText().toString());
        View repeat = screen.findViewById(R.id.RepeateInmagView);
        // Each tap moves repeat mode from 0 to 2, then 1, then back to 0. In mode 2 the queue
        // wraps: next from C gives A, and previous from A gives C.
        repeat.performClick();
        assertEquals(2, PlaybackController.getRepeatMode());
        PlaybackController.next();
        assertEquals("A", PlaybackController.getTrackTitle());
        PlaybackController.previous(screen);
        assertEquals("C", PlaybackController.getTrackTitle());
        repeat.performClick();
        assertEquals(1, PlaybackController.getRepeatMode());
        // Calls the completion handler directly, as if the track had ended. In mode 1 the same
        // song plays again.
        service.onCompletion(null);
        assertEquals("C", PlaybackController.getTrackTitle());
        repeat.performClick();
        assertEquals(0, PlaybackController.getRepeatMode());
        PlaybackController.playAll(screen, all, 0);
        // With repeat off, previous on the first track stays on A.
        PlaybackController.previous(screen);
        assertEquals("A", PlaybackController.getTrackTitle());

        PlaybackController.playAll(screen, all, 1);
        // Shuffle is turned on while B plays, and B must stay first. The next two tracks then
        // cover all three songs.
        screen.findViewById(R.id.shuffle).performClick();
        List<String> order = new ArrayList<>(Arrays.asList(PlaybackController.getTrackTitle()));
        PlaybackController.next();
        order.add(PlaybackController.getTrackTitle());
        PlaybackController.next();
        order.add(PlaybackController.getTrackTitle());
        assertEquals("B", order.get(0));
        assertTrue(order.containsAll(Arrays.asList("A", "B", "C")));
        // Turning shuffle off restores queue order, so next from B gives C.
        screen.findViewById(R.id.shuffle).performClick();
        assertEquals(0, PlaybackController.getShuffleMode());
        PlaybackController.playAll(screen, all, 1);
        PlaybackController.next();
        assertEquals("C", PlaybackController.getTrackTitle());
    }

    @Test
    public void sleepTimerSetsTheStopAlarmAndCancelRemovesIt() throws Exception {
        song("a.mp3", 5, "title=A");
        // Started with "from_service", the screen opens MusicPlayerActvity when back is pressed at
        // the end of the test.
        NowPlayingActivity screen = Robolectric.buildActivity(NowPlayingActivity.class,
                new Intent().putExtra("from_service", true)).setup().get();
        AudioJobs.waitFor(() -> PlaybackController.service != null);
        PlaybackController.playAll(screen, jn.app.mp3allinone.loaders.SongLoader.getAllSongs(screen), 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.MenuSleepTimer));
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar minutes = ShadowDialog.getLatestDialog().findViewById(R.id.SleepTimerSeekbar);
        // Calls the listener directly with fromUser true, as a drag by the user would, so the
        // dialog takes 45 minutes as its value.
        shadowOf(minutes).getOnSeekBarChangeListener().onProgressChanged(minutes, 45, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.CreateTextView).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm is due 45 × 60000 = 2,700,000 ms after the current elapsed realtime. It
        // matches exactly because Robolectric's clock does not move on by itself.
        assertEquals(SystemClock.elapsedRealtime() + 45 * 60000, alarm.triggerAtTime);
        assertEquals(screen.getString(R.string.sleep_timer_set, 45), ShadowToast.getTextOfLatestToast());

        // Delivers the alarm's saved intent to the service by hand, as firing it would, and
        // playback stops.
        Intent stop = shadowOf(alarm.operation).getSavedIntent();
        PlaybackController.service.onStartCommand(stop, 0, 1);
        assertFalse(PlaybackController.isPlaying());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.MenuSleepTimer));
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening the dialog shows the minutes last set.
        assertEquals("45 Min", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sleep_time_textview)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.CancelTextView).performClick();
        // Cancel removes the pending alarm and shows the canceled toast.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(screen.getString(R.string.sleep_timer_canceled), ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        assertEquals(MusicPlayerActvity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressStopsWhenNowPlayingIsDestroyed() throws Exception {
        song("a.mp3", 5, "title=A");
        ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        AudioJobs.waitFor(() -> PlaybackController.service != null);
        PlaybackController.playAll(screen.get(), jn.app.mp3allinone.loaders.SongLoader.getAllSongs(screen.get()), 0);
        TextView elapsed = screen.get().findViewById(R.id.currentplaytime);
        // Waiting for the first "00:00" shows that the progress updater is running before the
        // screen is destroyed.
        AudioJobs.waitFor(() -> "00:00".equals(elapsed.getText().toString()));
        screen.pause().stop().destroy();
        // Real sleeps give any timed or background update a chance to run before the looper is
        // drained. If the text set after destroy survives both rounds, nothing updated it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        elapsed.setText("gone");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gone", elapsed.getText().toString());
    }

    @Test
    public void volumeKeysMoveOneStepPerPress() {
        NowPlayingActivity screen = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The stream starts at 5, so a single press (one down and one up) must give 6 rather than
        // 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The screen's volume bar follows the stream to the same step.
        assertEquals(6, ((SeekBar) screen.findViewById(R.id.volumeBar)).getProgress());
    }
}

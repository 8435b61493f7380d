/*
 * Lets the user pick one audio track from the device library and return it to the calling activity
 * as a Song extra named "Song" with RESULT_OK. Once storage permission is held, SongLoader fills a
 * fast-scroll list, and a search box refilters that list by title. A folder menu item opens a file
 * picker instead, and the chosen path is turned into a Song and returned the same way. A row's
 * menu opens a bottom sheet that can return the song, preview it, share it, show file details, or
 * delete it from the media store, the disk and the merge list held by MergeMp3. The preview
 * player, its seek bar, its play/pause icon and the paused flag are shared fields used by the
 * sheet's listeners, the audio-focus listener and a once-per-second progress runnable, and
 * dismissing the sheet releases them.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.adapters.SongAdapter;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.store.SongStateStore;
import jn.app.mp3allinone.store.SongStatsStore;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.ListTouchListener;

public class ChooseSongForMergeActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, SongSelectionListener {
    /**
     * Static, so the last query outlives this activity instance and is replayed into the search
     * box by onCreateOptionsMenu; only the home button and back press reset it to null.
     */
    private static String searchQuery = null;
    /**
     * Holds the current title matches; the delete handler removes a deleted song from here as well
     * as from songs so neither list keeps showing it.
     */
    List<Song> filteredSongs = new ArrayList<>();
    /**
     * Reassigned to the views of whichever bottom sheet onSongSelected opened last;
     * progressUpdater and the play/pause logic always act on that latest sheet.
     */
    ImageView playPauseImage;
    SeekBar previewSeekBar;
    /**
     * True only after a pause made by the user or by focus loss, so the play/pause button resumes
     * the existing player instead of building a new one.
     */
    boolean isPreviewPaused;
    MediaPlayer previewPlayer;
    private Toolbar toolbar;
    private SearchView searchView;
    private FastScrollRecyclerView songListView;
    List<Song> songs;
    SongAdapter adapter;
    private LinearLayout adLayout;
    private AdView adView;
    /**
     * Used only on runtime-permission devices: a grant builds the list, and a denial closes the
     * screen because there is nothing to choose from.
     */
    private final PermissionCallback permissionListener = new PermissionCallback() {
        @Override
        public final void onPermissionGranted() {
            ChooseSongForMergeActivity.this.loadSongList();
        }

        @Override
        public final void onPermissionDenied() {
            ChooseSongForMergeActivity.this.finish();
        }
    };
    /**
     * Only a permanent focus loss is handled; it pauses the preview and sets the paused flag so a
     * later tap resumes from the same position. Every other focus change falls to default and
     * leaves playback unchanged.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            ChooseSongForMergeActivity.this.getSystemService(Context.AUDIO_SERVICE);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (previewPlayer != null) {
                        isPreviewPaused = true;
                        previewPlayer.pause();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Re-posts itself every 1000 ms while the player is playing and copies the position in
     * milliseconds into the seek bar, whose max is the song's duration. Once playback stops or
     * pauses it removes its pending callback, ending the loop, and the play button or preview
     * toggle must post it again.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (previewPlayer != null) {
                if (previewPlayer.isPlaying()) {
                    previewSeekBar.postDelayed(progressUpdater, 1000);
                    previewSeekBar.setProgress(previewPlayer.getCurrentPosition());
                } else {
                    previewSeekBar.removeCallbacks(progressUpdater);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);

        toolbar = (Toolbar) findViewById(R.id.toolbarinmerger);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.choose_song));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        if (DeviceUtils.needsRuntimePermissions()) {
            // Both read and write are asked for together, since the sheet can delete files as well
            // as list them; if either one is missing, the whole pair is requested.
            if (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionListener);
            } else {
                loadSongList();
            }
        } else {
            loadSongList();
        }
        adLayout = (LinearLayout) findViewById(R.id.TagEdiFirstAdLayout);
        if (AdHelper.canShowAds(ChooseSongForMergeActivity.this)) {
            adView = MyApplication.createBannerAd(ChooseSongForMergeActivity.this);
            adLayout.addView(adView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Binds the list view and loads the full library into songs, so nothing touches songListView
     * before this has run.
     */
    private void loadSongList() {
        songListView = (FastScrollRecyclerView) findViewById(R.id.DialogSongListView);
        songs = SongLoader.getAllSongs(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songListView.addOnItemTouchListener(new ListTouchListener(this));
        songListView.setLayoutManager(layoutManager);
        songListView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        songListView.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));

        showSongs(songs);
    }

    /**
     * A fresh adapter is built on every call; setting the listener routes each row's menu back to
     * onSongSelected here.
     */
    private void showSongs(List<Song> songs) {
        adapter = new SongAdapter(ChooseSongForMergeActivity.this, songs);
        songListView.setAdapter(adapter);
        adapter.listener = this;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /**
     * Plays a song only if audio focus is granted; if it is refused, nothing changes, including
     * the icon. Any earlier player is released before a new one is made, so at most one preview
     * player exists at a time. If setting the data source or preparing throws, the exception is
     * dropped and the new player stays idle, so no sound plays.
     */
    public final void playPreview(Song s) {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (previewPlayer != null)
                previewPlayer.release();
            previewPlayer = createPlayer();
            playPauseImage.setImageResource(R.drawable.ic_paus_player);
            // The partial wake lock keeps the CPU running during playback while the screen is off.
            previewPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            previewPlayer.setOnPreparedListener(this);
            try {
                previewPlayer.setDataSource(s.path);
                previewPlayer.prepare();
            } catch (Exception ex) {
            }
        }
    }

    // On API 19+ a SubtitleController is attached through reflection so the player has a subtitle anchor
    private MediaPlayer createPlayer() {
        final MediaPlayer mp = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                final Class<?> clazzMediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
                final Class<?> clazzSubtitleController = Class.forName("android.media.SubtitleController");
                final Class<?> clazzSubtitleAnchor = Class.forName("android.media.SubtitleController$Anchor");
                final Class<?> clazzSubtitleListener =
                        Class.forName("android.media.SubtitleController$Listener");

                final Constructor<?> constructor = clazzSubtitleController.getConstructor(new Class[]{Context.class, clazzMediaTimeProvider, clazzSubtitleListener});

                final Object subtitleInstance = constructor.newInstance(this, null, null);

                final Field field = clazzSubtitleController.getDeclaredField("mHandler");

                field.setAccessible(true);
                try {
                    field.set(subtitleInstance, new Handler());
                } catch (final IllegalAccessException e) {
                    // The finally block still runs before this return, so the field's
                    // accessibility is reset on every path.
                    return mp;
                } finally {
                    field.setAccessible(false);
                }

                final Method setsubtitleanchor = mp.getClass().getMethod("setSubtitleAnchor", clazzSubtitleController, clazzSubtitleAnchor);

                setsubtitleanchor.invoke(mp, subtitleInstance, null);
            } catch (final Exception e) {
            }
        }

        return mp;
    }

    /**
     * Deletes the given media ids in three passes over one query: clears them from the player and
     * the state and stats stores, deletes their media-store rows, then deletes the files at their
     * stored paths. The selection is built by joining the ids, so {5, 9} gives "_id IN (5,9)". The
     * projection fixes the column order the loops read: index 0 is the id and index 1 is the file
     * path.
     */
    public static void deleteSongs(final Context context, final long[] list) {
        final String[] projection = new String[]{
                "_id", "_data", "album_id"
        };
        final StringBuilder selection = new StringBuilder();
        selection.append("_id IN (");
        for (int i = 0; i < list.length; i++) {
            selection.append(list[i]);
            if (i < list.length - 1) {
                selection.append(",");
            }
        }

        selection.append(")");

        // The same selection string is used for the query and for the later delete, so both act on
        // exactly the same rows.
        final Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(), null, null);
        if (c != null) {
            // Step 1: Remove selected tracks from the player and the app's stores
            c.moveToFirst();
            while (!c.isAfterLast()) {
                final long id = c.getLong(0);
                PlaybackController.removeSong(id);
                SongStateStore.getInstance(context).removeSong(id);
                SongStatsStore.getInstance(context).removeSong(id);
                c.moveToNext();
            }

            // Step 2: Remove selected tracks from the database
            context.getContentResolver().delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(),
                    null);

            // Step 3: Remove files from card
            c.moveToFirst();
            // The cursor is rewound and walked again, this time reading paths. A null or empty
            // path is skipped. A failed delete is only logged, and a SecurityException still
            // advances the cursor so the loop cannot stall on one row.
            while (!c.isAfterLast()) {
                final String path = c.getString(1);
                try {
                    if (path != null && (!path.isEmpty())) {
                        final boolean deleted = new File(path).delete();
                        if (!deleted) {
                            Log.e("MusicUtils", "Failed to delete file " + path);
                        }
                    }
                    c.moveToNext();
                } catch (final SecurityException ex) {
                    c.moveToNext();
                }
            }
            c.close();
        }

        // We deleted a number of tracks, which could affect any number of
        // things in the media content domain, so update everything.
        context.getContentResolver().notifyChange(
                Uri.parse("content://media"), null);
        // Runs even when the query returned null, so the player is refreshed after every call.
        PlaybackController.refresh();
    }

    /*
     * Get the size of a file/directory
     *
     * @param file: the File object, whether is a File or a Directory
     *
     * @return the size of a file or directory, in bytes
     */
    private static long computeSize(final File file) {
        long fSize = 0;

        if (file.isDirectory()) {
            final File[] dlist = file.listFiles();
            for (final File dlist1 : dlist) {
                fSize += computeSize(dlist1);
            }
        } else {
            fSize = file.length();
        }

        return fSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.activity_search, menu);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                filterSongs(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                filterSongs(newText);
                return true;
            }
        });

        if (searchQuery != null && (!searchQuery.isEmpty())) {
            searchView.setQuery(searchQuery, true);
        } else {
            searchView.requestFocus();
        }

        return true;

    }

    /**
     * Matching is a case-insensitive substring test on the title after trimming, so "  LoVe "
     * matches "Endless love". Every call reloads the whole library from SongLoader instead of
     * filtering the list already shown. A blank query restores the full list into songs, and a
     * fresh adapter is built either way. The raw text, not the trimmed one, is saved for replay.
     */
    public final void filterSongs(CharSequence charSequence) {
        String lowerCaseTrimmedSearch = charSequence.toString().trim().toLowerCase();
        searchQuery = charSequence.toString();
        filteredSongs.clear();

        if (!lowerCaseTrimmedSearch.isEmpty()) {
            filteredSongs = new ArrayList<>();
            final List<Song> results = SongLoader.getAllSongs(this);
            for (Song song : results) {
                if (song.title.toLowerCase().contains(lowerCaseTrimmedSearch)) {
                    filteredSongs.add(song);
                }
            }
            showSongs(filteredSongs);
        } else {
            songs = SongLoader.getAllSongs(this);
            showSongs(songs);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Leaving through home clears the stored query so the next visit starts with the
                // full list.
                searchQuery = null;
                finish();
                break;
            case R.id.folder:
                com.nbsp.materialfilepicker.MaterialFilePicker fp_builder = new com.nbsp.materialfilepicker.MaterialFilePicker().withActivity(this);
                // Matches names ending in mp3, wav or aac; the inline (?i) makes the extension
                // test case-insensitive, so "Track.MP3" also passes.
                fp_builder.withFilter(Pattern.compile(".*\\.(?i)(mp3|wav|aac)$"));
                // Request code 1 is the value onActivityResult checks to recognise the picker's
                // reply.
                com.nbsp.materialfilepicker.MaterialFilePicker fp = fp_builder.withRequestCode(1).withFilterDirectories(false);
                fp.withTitle(getString(R.string.app_name));
                fp.start();
                break;
            case R.id.refresh:
                Intent i_scanActivty = new Intent(this, ScanActivity.class);
                startActivity(i_scanActivty);
                break;
            case R.id.search:
                // From Lollipop on, the action-view SearchView handles the item itself, so the
                // older search dialog is started only below that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    onSearchRequested();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("result_file_path");
            if (filePath != null) {
                Log.d("Path: ", filePath);

                Song s = SongLoader.getSongFromPath(filePath, this);
                Intent i = new Intent();
                i.putExtra("Song", s);
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        searchQuery = null;
        super.onBackPressed();
    }

    @Override
    public final void onSongSelected(final Song s, final int pos) {
        final BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(getLayoutInflater().inflate(R.layout.bottomsheetview,
                null));
        TextView songName = (TextView) bottomSheetDialog.findViewById(R.id.SongNameTextView);
        TextView addInList = (TextView) bottomSheetDialog.findViewById(R.id.AddInListTextView);
        TextView playPreview = (TextView) bottomSheetDialog.findViewById(R.id.PlayPreviewTextView);
        TextView share = (TextView) bottomSheetDialog.findViewById(R.id.ShareTextView);
        TextView detailInfo = (TextView) bottomSheetDialog.findViewById(R.id.DetailInfoTextView);
        TextView delete = (TextView) bottomSheetDialog.findViewById(R.id.DeleteTextView);
        final LinearLayout previewLayout = (LinearLayout) bottomSheetDialog.findViewById(R.id.PreViewLayout);
        playPauseImage = (ImageView) bottomSheetDialog.findViewById(R.id.PlayPauseImageview);
        previewSeekBar = (SeekBar) bottomSheetDialog.findViewById(R.id.SeekBarPreview);
        bottomSheetDialog.show();
        songName.setText(s.title);

        // Returns the song to the caller and closes the chooser; dismissing first runs the dismiss
        // listener, which releases any preview player.
        addInList.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("Song", s);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The preview row toggles: opening resets the seek bar to 0 with max set to the song's
        // duration, schedules the progress loop and starts playback; closing stops the loop and
        // the player. The callback is removed before it is posted again, so repeated taps cannot
        // leave two update loops running.
        if (playPreview != null) {
            playPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (previewLayout.getVisibility() == View.GONE) {
                        previewLayout.setVisibility(View.VISIBLE);
                        previewSeekBar.removeCallbacks(progressUpdater);
                        previewSeekBar.postDelayed(progressUpdater, 1000);
                        previewSeekBar.setProgress(0);
                        previewSeekBar.setMax(s.duration);
                        playPreview(s);
                    } else {
                        previewLayout.setVisibility(View.GONE);
                        previewSeekBar.removeCallbacks(progressUpdater);
                        if (previewPlayer != null)
                            previewPlayer.stop();
                    }

                }
            });
        }
        // Closes the sheet, which also ends any preview, before handing the song id to the share
        // helper.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetDialog.dismiss();
                DeviceUtils.shareSong(ChooseSongForMergeActivity.this, s.id);
            }

        });
        // Shows path, type and size in a separate dialog after closing the sheet. The type is the
        // text after the last dot, so "/music/a.mp3" shows "mp3"; with no dot, lastIndexOf gives
        // -1 and the whole path is shown.
        detailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bottomSheetDialog.dismiss();
                final Dialog dialog = new Dialog(ChooseSongForMergeActivity.this, R.style.NewDialog);

                dialog.setContentView(R.layout.mp3_detail_layout);
                TextView TitleDialog = (TextView) dialog.findViewById(R.id.TitleDialog);
                TextView SongName = (TextView) dialog.findViewById(R.id.SongNameTextView);
                TextView SongPath = (TextView) dialog.findViewById(R.id.SongPathTextView);
                TextView SongType = (TextView) dialog.findViewById(R.id.SongTypeTextView);
                TextView SongSize = (TextView) dialog.findViewById(R.id.SongSizeTextView);
                ImageView OkImageView = (ImageView) dialog.findViewById(R.id.DismissImageView);

                TextView FilenameLable = (TextView) dialog.findViewById(R.id.FilenameLable);
                TextView FilePathLable = (TextView) dialog.findViewById(R.id.FilePathLable);
                TextView FileTypeLable = (TextView) dialog.findViewById(R.id.FileTypeLable);
                TextView FileSizeLable = (TextView) dialog.findViewById(R.id.FileSizeLable);


                FontUtils.setFont(TitleDialog, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(SongName, "HelveticaNeue Light.ttf");
                FontUtils.setFont(SongPath, "HelveticaNeue Light.ttf");
                FontUtils.setFont(SongType, "HelveticaNeue Light.ttf");
                FontUtils.setFont(SongSize, "HelveticaNeue Light.ttf");

                FontUtils.setFont(FilenameLable, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(FilePathLable, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(FileTypeLable, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(FileSizeLable, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

                OkImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                SongName.setText(" " + s.title);
                SongType.setText(" " + s.path.substring(s.path.lastIndexOf(".") + 1, s.path.length()));
                SongPath.setText(" " + s.path);
                File file = new File(s.path);
                // Integer division turns bytes into whole kilobytes. From 1024 KB up, the text is
                // the whole megabytes, then a dot, then the leftover kilobytes: 1536 KB gives "
                // 1.512 Mb", while 800 KB gives " 800 Kb".
                long size = computeSize(file) / 1024;
                String strSize = " ";
                if (size >= 1024) {
                    strSize += (size / 1024);
                    strSize += "." + (size % 1024) + " Mb";
                } else {
                    strSize += size + " Kb";
                }
                SongSize.setText(strSize);


                dialog.show();
            }
        });


        // Asks for confirmation first; only the positive button deletes anything.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bottomSheetDialog.dismiss();
                new MaterialDialog.Builder(ChooseSongForMergeActivity.this)
                        .title(getString(R.string.delete_song))
                        .content(getString(R.string.sure_to_dlt) + s.title + " ?")
                        .positiveText(getString(R.string.delete))
                        .positiveColor(getResources().getColor(R.color.colorPrimaryDark))
                        .negativeText(getString(R.string.file_save_button_cancel))
                        .negativeColor(getResources().getColor(R.color.colorPrimaryDark))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // After the media store and the file are gone, the same id is
                                // taken out of the merge list shown by MergeMp3 so that screen
                                // cannot keep a deleted track.
                                long ids[] = {s.id};
                                ChooseSongForMergeActivity.deleteSongs(ChooseSongForMergeActivity.this, ids);
                                if (MergeMp3.mergeList != null) {

                                    // Each removal shifts later items down one place, so i is
                                    // stepped back to check the element that moved into the freed
                                    // index, and the adapter is told about that position and the
                                    // items after it.
                                    for (int i = 0; i < MergeMp3.mergeList.size(); i++) {
                                        if (MergeMp3.mergeList.get(i).id == s.id) {
                                            MergeMp3.mergeList.remove(MergeMp3.mergeList.get(i));
                                            MergeMp3.songAdapter.notifyItemRemoved(i);
                                            MergeMp3.songAdapter.notifyItemRangeChanged(i, MergeMp3.mergeList.size());
                                            i--;
                                        }

                                    }
                                }
                                // List.remove(Object) matches by equals. The adapter is notified
                                // whether it currently shows songs or filteredSongs, since both
                                // lists have had the song removed.
                                songs.remove(s);
                                if (filteredSongs != null)
                                    if (filteredSongs.size() != 0)
                                        filteredSongs.remove(s);

                                adapter.notifyDataSetChanged();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        });
        // Three cases: a playing preview is paused and the flag set; a paused one is resumed and
        // the progress loop posted again; with no player or a stopped one, playPreview builds a
        // fresh player.
        playPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!isPreviewPaused) {
                    if (previewPlayer != null && previewPlayer.isPlaying()) {
                        isPreviewPaused = true;
                        previewPlayer.pause();
                        playPauseImage.setImageResource(R.drawable.ic_play_player);
                    } else {
                        playPreview(s);
                    }
                } else {
                    if (previewPlayer != null) {
                        previewPlayer.start();
                        isPreviewPaused = false;
                        previewSeekBar.postDelayed(progressUpdater, 1000);
                        playPauseImage.setImageResource(R.drawable.ic_paus_player);
                    }
                }
            }
        });
        // Closing the sheet by any route stops the update loop, releases the player and gives up
        // the audio focus, so no preview keeps playing or holding them after it is gone.
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                previewSeekBar.removeCallbacks(progressUpdater);
                if (previewPlayer != null) {
                    previewPlayer.release();
                    previewPlayer = null;
                }
                ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
            }
        });
        // Only user drags seek the player; the runnable's own setProgress calls pass fromUser as
        // false, so they never feed back into seekTo.
        previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && previewPlayer != null)
                    previewPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }
}

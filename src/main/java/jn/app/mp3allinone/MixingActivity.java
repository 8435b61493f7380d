/*
 * Runs a mixing screen that reads a song list, an output name and a save type from the launching
 * intent. It prepares the first two songs as temp files, merges them into an .aac file, encodes
 * that to MP3 with FFmpeg and registers the result in the media store. The stages are chained
 * AsyncTasks: SongConvertTask's onPostExecute starts SecondSongConvertTask, whose onPostExecute
 * starts SeedingTask, so each stage begins only after the previous one has finished on the UI
 * thread. The convert tasks fill the shared selectedSongs set, and SeedingTask reads it to choose
 * what to merge. SeedingTask also sets outputPath, which the back-button handler and each task's
 * cancel path use to find the intermediate file to delete. A back press before completion asks for
 * confirmation, then stops FFmpeg, raises static cancel flags, cancels the latest task started and
 * returns to AudioMixer.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.ffmpeg.FfmpegState;
import jn.app.mp3allinone.ffmpeg.callback.EncodeListener;
import jn.app.mp3allinone.ffmpeg.model.AudioFormat;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.models.SongInfo;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.AudioConcatenator;
import jn.app.mp3allinone.utils.AudioMerger;
import jn.app.mp3allinone.utils.ConvertCancelFlags;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.MergeCancelFlags;
import jn.app.mp3allinone.utils.StringHasher;
import jn.app.mp3allinone.utils.WmaConverter;
import jn.app.mp3allinone.view.CircularSeekBar;

/**
 * Mixing starts only once the interstitial ad is closed (if one was shown) and storage read
 * permission is held. After that, all of its state lives in the fields below and in the three
 * inner tasks.
 */
public class MixingActivity extends BaseActivity {
    /**
     * Taken from the "sav_as" extra. The values "0" to "3" pick the media-store flag set on the
     * encoded file in onSuccess.
     */
    String saveAsType;
    CircularSeekBar progressBar;
    /**
     * Output base name from the "FileName" extra. An empty name stops the chain before SeedingTask
     * is created.
     */
    private String fileName;
    /**
     * Null until SeedingTask reaches the merge step. Once it is set, it names the merged .aac file
     * that cleanup deletes and from which the MP3 path is derived.
     */
    private String outputPath;
    String savedFilePath;
    /**
     * Filled only on the convert tasks' WmaConverter path, where each SongInfo's path has already
     * been switched to its temp file. SeedingTask reads it; a single entry is merged directly,
     * while more entries are concatenated first.
     */
    Set<SongInfo> selectedSongs = new HashSet<>();
    /**
     * Set by onSuccess. Once it is true, back navigation skips the cancel dialog.
     */
    Boolean mixingDone = false;
    Song savedSong;
    /**
     * Length of the longest song in milliseconds. It is the denominator for encode progress and
     * the DURATION stored with the result.
     */
    Integer durationMs;
    private InterstitialAd interstitialAd;
    /**
     * Records whether onCreate handed the permission check to the ad's close listener, so the
     * check is not started twice.
     */
    private boolean adShown = false;
    /**
     * SongInfo copies of mixerList with MIME types added. Only indexes 0 and 1 are converted.
     */
    private ArrayList<SongInfo> songs;
    private ArrayList<Song> mixerList;
    private SongConvertTask songConvertTask;
    private SecondSongConvertTask secondSongConvertTask;
    private TextView songNameText;
    private TextView pathText;
    private TextView artistText;
    private TextView formatText;
    private TextView durationText;
    TextView warningText;
    private TextView titleText;
    private TextView progressCountText;
    private RelativeLayout percentLayout;
    private LinearLayout adLayout;
    private AdView adView;
    private Toolbar toolbar;
    /**
     * The three task fields stay null until their stage starts. onBackPressed relies on that to
     * tell which stage is running.
     */
    private SeedingTask seedingTask;
    /**
     * Longest duration in microseconds, used as the merge-progress denominator.
     */
    private Integer durationUs;

    /**
     * Permission result handler: a grant starts mixing, and a denial closes the screen.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public final void onPermissionGranted() {
            MixingActivity.this.initMixing();
        }

        @Override
        public final void onPermissionDenied() {
            MixingActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake, since conversion, merge and encode can run for a long time.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        interstitialAd = MyApplication.getFullScreenAd();
        // When a loaded interstitial is shown, the permission check (and so all mixing) waits for
        // the ad to close. Otherwise it is started near the end of onCreate.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            MyApplication.showFullScreenAd();
            adShown = true;

            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public final void onAdClosed() {
                    super.onAdClosed();
                    checkStoragePermission();
                }
            });
        }

        // The layout is inflated after the ad is shown. The close listener fires later, so the
        // views below exist by the time initMixing uses them.
        setContentView(R.layout.activity_mixing);

        // Creates the temp and final output folders up front, because every task writes into them.
        ensureDirectory(MyApplication.mixedSongTempDir);
        ensureDirectory(MyApplication.mixedSongDir);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        songNameText = (TextView) findViewById(R.id.songName);
        pathText = (TextView) findViewById(R.id.songpathTextView);
        artistText = (TextView) findViewById(R.id.songartist);
        formatText = (TextView) findViewById(R.id.songtypeformate);
        durationText = (TextView) findViewById(R.id.songduration);
        warningText = (TextView) findViewById(R.id.SongWarninngMixing);
        titleText = (TextView) findViewById(R.id.SongNameMixing);
        progressCountText = (TextView) findViewById(R.id.ProgressCountTextView);
        progressBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        // The seek bar only displays progress, so touch input is turned off.
        progressBar.setIsTouchEnabled(false);
        percentLayout = (RelativeLayout) findViewById(R.id.PercentLayoutMixing);

        FontUtils.setFont(progressCountText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(titleText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(songNameText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(pathText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(artistText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(formatText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(durationText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(warningText, "HelveticaNeue Light.ttf");

        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.mp3mixer));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // This runs after all views are bound, because initMixing and prepareSongs touch
        // progressBar, percentLayout and titleText.
        if (!adShown) {
            this.checkStoragePermission();
        }

        adLayout = (LinearLayout) findViewById(R.id.MixingNativeLayout);
        // The banner is created and attached only when AdHelper allows ads. adView stays null
        // otherwise, which the lifecycle methods check.
        if (AdHelper.canShowAds(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }
    }

    /**
     * Creates the folder and any missing parents. An existing folder is left alone.
     */
    private static void ensureDirectory(String path) {
        final File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Below the runtime-permission threshold, reading storage needs no request and mixing starts
     * at once. Otherwise a missing permission goes through permissionCallback.
     */
    private void checkStoragePermission() {
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                initMixing();
            } else {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
            }
        } else initMixing();
    }

    /**
     * Forwards grant results to PermissionUtils, which is what invokes permissionCallback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Reads the intent extras and computes the longest duration, then starts the conversion chain.
     * It needs a non-empty MixerList, since index 0 is read right away.
     */
    private void initMixing() {
        if (AdHelper.canShowAds(this)) {
            MyApplication.loadSecondFullScreenAd(this);
        }

        mixerList = getIntent().getParcelableArrayListExtra("MixerList");
        fileName = getIntent().getExtras().getString("FileName");
        saveAsType = getIntent().getExtras().getString("sav_as");

        ArrayList<Integer> durations = new ArrayList<Integer>();
        // Durations are collected separately so that sorting them leaves mixerList in its original
        // order.
        for (int i = 0; i < mixerList.size(); i++) durations.add(mixerList.get(i).duration);

        // Longest duration first.
        Collections.sort(durations, new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                Integer num = (Integer) first;
                return ((Integer) second).compareTo(num);
            }
        });

        // After the descending sort, index 0 holds the maximum. For example, [180000, 245000,
        // 90000] sorts to [245000, 180000, 90000], so durationMs becomes 245000.
        durationMs = durations.get(0);
        // For example, 245000 ms becomes 245000000 us, the denominator for merge progress.
        durationUs = durationMs * 1000;

        // Every setProgress call from any stage updates the percent label through this listener.
        progressBar.setOnSeekBarChangeListener(new CircularSeekBar.SeekBarListener() {
            @Override
            public final void onProgressChanged(int progress) {
                progressCountText.setText(progress + "%");
            }
        });

        // prepareSongs needs mixerList, which is set just above.
        prepareSongs();
    }

    /**
     * Copies each Song into a SongInfo with its MIME type, resets selectedSongs for a fresh run
     * and starts the first conversion. The second stage later reads songs.get(1), so the chain
     * needs at least two entries.
     */
    private void prepareSongs() {
        songs = new ArrayList<SongInfo>();
        for (int i = 0; i < mixerList.size(); i++) {
            Song source = mixerList.get(i);
            SongInfo song = new SongInfo();
            song.id = source.id;
            song.artist = source.artist;
            song.album = source.album;
            song.duration = source.duration;
            song.title = source.title;
            song.path = source.path;
            // The MIME type is looked up in the media store because the convert tasks choose their
            // path based on whether it contains "x-ms-wma".
            song.mimeType = getMimeType(source);
            songs.add(song);
        }

        // Clearing the set here makes sure that only songs converted in this run reach
        // SeedingTask.
        selectedSongs.clear();
        percentLayout.setVisibility(View.VISIBLE);
        titleText.setText(songs.get(0).title);

        File songTempDir = new File(MyApplication.mixedSongTempDir);
        if (!songTempDir.exists()) {
            songTempDir.mkdirs();
        }
        File songDir = new File(MyApplication.mixedSongDir);
        if (!songDir.exists()) {
            songDir.mkdirs();
        }
        // Only the first song is started here. Its task's onPostExecute launches the second one.
        songConvertTask = new SongConvertTask(songs.get(0));
        songConvertTask.execute(new Void[0]);
    }

    /**
     * Looks up the song's MediaStore row by its _id and returns the mime_type column. If there are
     * several rows, the last one wins; if there are none, it returns "".
     */
    private String getMimeType(Song song) {
        String selection = "_id == ?";
        Cursor cursorMusic = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, selection, new String[]{String.valueOf(song.id)}, null);
        String mimeType = "";
        while (cursorMusic.moveToNext()) {
            mimeType = cursorMusic.getString(0);
        }
        cursorMusic.close();
        return mimeType;
    }

    /**
     * Once mixing has finished, back goes straight to AudioMixer, with CLEAR_TOP dropping the
     * activities above it. Before that, the user has to confirm cancelling.
     */
    @Override
    public void onBackPressed() {
        if (mixingDone) {
            startActivity(new Intent(this, AudioMixer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            new MaterialDialog.Builder(this).title(getString(R.string.cancel_mix))
                    .titleColor(getResources().getColor(R.color.colorPrimaryDark)).content(getString(R.string.cancel_mix_msg))
                    .positiveText(getString(R.string.yes)).positiveColor(getResources().getColor(R.color.green)).negativeText(getString(R.string.no))
                    .negativeColor(getResources().getColor(R.color.red)).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public final void onClick(MaterialDialog dialog, DialogAction which) {
                            if (outputPath != null) {
                                // A running FFmpeg is stopped, and a SeedingTask that is still
                                // merging takes the onFailure path at the encode step (it is
                                // cancelled below) instead of starting FFmpeg on an abandoned mix.
                                FFmpeg.getInstance(MixingActivity.this).killRunningProcesses();
                                // The MP3 path is derived from the merged .aac path in the same
                                // way the encode step names its output, so this finds whatever
                                // FFmpeg has written so far.
                                String encodedPath = FfmpegState.getOutputFile(new File(outputPath), AudioFormat.MP3).getAbsolutePath();


                                String[] projection = {MediaStore.Audio.Media._ID};

                                String selection = MediaStore.Audio.Media.DATA + " = ?";
                                String[] selectionArgs = new String[]{encodedPath};

                                Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                                ContentResolver contentResolver = getContentResolver();

                                // Looks for a media-store row whose DATA column equals the MP3
                                // path, in case a finished encode has already been registered.
                                Cursor c = contentResolver.query(
                                        queryUri,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        null
                                );

                                if (c.moveToFirst()) {
                                    // Remove the media store entry, then the file itself
                                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                                    contentResolver.delete(deleteUri, null, null);
                                    // A rescan after deleting the row lets the media scanner
                                    // reflect the change for that path.
                                    scanMediaFile(encodedPath);
                                    File file = new File(encodedPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } else {
                                    // File not found in media store DB
                                    File file = new File(encodedPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }



                                c.close();


                                // Removes everything in the temp folder and the merged .aac file
                                // before returning to AudioMixer.
                                cleanupTempFiles(outputPath);
                                startActivity(new Intent(MixingActivity.this, AudioMixer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                            // Fields are set in stage order, so the first non-null one in this
                            // chain is the latest stage started. Only that task is cancelled, and
                            // the flag class matching its work is raised.
                            if (seedingTask != null) {
                                MergeCancelFlags.cancelRequested = true;
                                MergeCancelFlags.stopRequested = true;
                                seedingTask.cancel(true);
                            } else if (secondSongConvertTask != null) {
                                ConvertCancelFlags.stopRequested = true;
                                ConvertCancelFlags.cancelRequested = true;
                                secondSongConvertTask.cancel(true);
                            } else if (songConvertTask != null) {
                                ConvertCancelFlags.stopRequested = true;
                                ConvertCancelFlags.cancelRequested = true;
                                songConvertTask.cancel(true);
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public final void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Deletes each file directly inside the temp folder, then the given file if it is non-null,
     * and asks the media scanner to rescan the temp folder. listFiles returns null when the folder
     * is missing or unreadable, so that case skips the loop.
     */
    final void cleanupTempFiles(String path) {
        File[] listFiles = new File(MyApplication.mixedSongTempDir).listFiles();
        if (listFiles != null) for (int i = 0; i < listFiles.length; i++) listFiles[i].delete();
        if (path != null) new File(path).delete();
        scanMediaFile(MyApplication.mixedSongTempDir);
    }

    /**
     * Requests a media-scanner pass for one path. The completion callback does nothing, so callers
     * do not wait for the scan.
     */
    private void scanMediaFile(String outputFilePath) {
        MediaScannerConnection.scanFile(this, new String[]{outputFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public final void onScanCompleted(String str, Uri uri) {

            }
        });
    }

    /**
     * Returns true without inflating items, so the toolbar shows no menu entries besides the home
     * button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow goes through the same confirm-or-leave logic as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The banner's lifecycle follows the activity; adView is null when ads were not allowed.
     */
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 1000 re-runs the permission check, which starts mixing if
        // access is now granted.
        if (requestCode == 1000) {
            checkStoragePermission();
        }
    }

    /**
     * Third stage: merges the prepared audio into an .aac file in mixedSongDir, then encodes it to
     * MP3 and saves it. Its fileName field shadows the activity's, but SecondSongConvertTask
     * passes in the same value.
     */
    final class SeedingTask extends AsyncTask {
        String fileName;

        public SeedingTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return seedAndEncode();
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel. It deletes temp files and
         * the merged output, then returns to AudioMixer.
         */
        @Override
        protected final void onCancelled(Object obj) {
            super.onCancelled((Boolean) obj);
            if (isCancelled()) {
                cleanupTempFiles(outputPath);
                startActivity(new Intent(MixingActivity.this, AudioMixer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        /**
         * Runs after doInBackground returns, which happens once the FFmpeg command has been handed
         * off. The encode result itself arrives later through encodeListener.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute((Boolean) obj);
            if (!isCancelled()) {
                progressBar.setVisibility(View.VISIBLE);
                percentLayout.setVisibility(View.VISIBLE);
                warningText.setText("Seeding");
            }
        }

        /**
         * Chooses the merge input, merges it into outputPath with progress reporting, then starts
         * FFmpeg on the result. Every outcome of the encode is reported through encodeListener,
         * and the method returns true in every path.
         */
        private Boolean seedAndEncode() {
            Boolean singleSong;
            int num_selected;
            String file_path;
            Iterator it;
            SongInfo song;
            num_selected = selectedSongs.size();
            file_path = null;
            singleSong = false;
            // With one converted song, its temp file is merged as it is, and the concatenation
            // step is skipped.
            if (num_selected == 1) {
                file_path = selectedSongs.iterator().next().path;
                singleSong = true;
            }
            if (!singleSong) {
                File[] files = new File[num_selected];
                StringBuilder hash_builder = new StringBuilder();
                int i = 0;
                it = selectedSongs.iterator();
                while (it.hasNext()) {
                    song = (SongInfo) it.next();
                    if (isCancelled()) break;
                    files[i] = new File(song.path);
                    hash_builder.append(song.id);
                    i++;
                }
                // The concatenated file is named by hashing the song ids in iteration order, so
                // the same songs in the same order reuse one temp name.
                final String concat_path = MyApplication.mixedSongTempDir + "/" + StringHasher.hash(hash_builder.toString());
                try {
                    AudioConcatenator concat_builder = new AudioConcatenator.ConcatBuilder((byte) 0);
                    concat_builder.writeCallback = new AudioConcatenator.WriteCallback() {
                        // The stream opens when this callback object is built. A
                        // FileNotFoundException skips concatenation and is caught below, leaving
                        // file_path null.
                        FileOutputStream stream = new FileOutputStream(concat_path);

                        @Override
                        public final void write(byte[] bytes) throws IOException {
                            // Once the task is cancelled, further chunks are not written, and the
                            // stream is closed instead.
                            if (!isCancelled()) {
                                stream.write(bytes);
                                return;
                            }
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public final void onComplete() {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public final void onAbort() {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // If cancel arrives before concatenation, onAbort still closes the stream that
                    // was opened when the callback was built.
                    if (!isCancelled()) {
                        concat_builder.concat(files);
                        file_path = concat_path;
                    } else {
                        file_path = null;
                        concat_builder.writeCallback.onAbort();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The merger reports its position through this listener. Each update is posted to the
            // UI thread, because views cannot be touched from the background thread.
            AudioMerger audioMerger = AudioMerger.create(file_path, new MergeCancelFlags.ProgressListener() {
                @Override
                public final void onProgress(final long position) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Percent is elapsed microseconds over the longest song. For example,
                            // position = 61250000 with durationUs = 245000000 gives 25. position * 100 is
                            // computed as a long. Values above 100 are ignored, and progress is
                            // only touched on the UI thread.
                            if (position > 0 && !isCancelled() && durationUs > 0) {
                                int progress = (int) ((position * 100) / MixingActivity.this.durationUs);
                                if (progressBar != null && progress <= 100) {
                                    progressBar.setProgress(progress);
                                }
                            }
                        }
                    });
                }
            });

            // outputPath is assigned before the cancel check, so from here on the back dialog and
            // onCancelled know to delete this .aac file.
            outputPath = MyApplication.mixedSongDir + "/" + fileName + ".aac";
            if (!isCancelled()) {
                audioMerger.merge(outputPath);
                final String file_name = fileName;
                final String final_path = outputPath;
                // Handles the encode outcome. Success registers the MP3 and opens the preview,
                // while failure deletes the intermediates and closes the screen.
                EncodeListener encodeListener = new EncodeListener() {
                    @Override
                    public void onSuccess(File file) {
                        warningText.setText(getResources().getString(R.string.success));
                        savedFilePath = file.getAbsolutePath();

                        ContentValues contentValues = new ContentValues();
                        long currentTimeMillis = System.currentTimeMillis();

                        contentValues.put(MediaStore.Audio.AudioColumns.TITLE, file_name);
                        // System time in milliseconds is divided by 1000 because DATE_ADDED holds
                        // seconds.
                        contentValues.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (currentTimeMillis / 1000));

                        contentValues.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");

                        contentValues.put(MediaStore.Audio.Media.DATA, savedFilePath);

                        // The four checks are independent. "0" marks music, "1" alarm, "2"
                        // notification and "3" ringtone, and any other value sets none of these
                        // flags.
                        if (saveAsType.contentEquals("0")) {
                            contentValues.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
                        }
                        if (saveAsType.contentEquals("1")) {
                            contentValues.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                        }
                        if (saveAsType.contentEquals("2")) {
                            contentValues.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                        }
                        if (saveAsType.contentEquals("3")) {
                            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        }

                        contentValues.put(MediaStore.Audio.AudioColumns.ARTIST, "Mp3 Mixer");

                        // Looks for an existing album named after the app. If one is found, the
                        // file is linked by ALBUM_ID; otherwise the album name is stored as text.
                        Cursor albumMatchCursor = MixingActivity.this.getContentResolver()
                                .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_KEY, MediaStore.Audio.Albums.ARTIST},
                                        MediaStore.Audio.Albums.ALBUM + " = ?", new String[]{getResources().getString(R.string.app_name)}, MediaStore.Audio.Albums.ALBUM_KEY);
                        if (albumMatchCursor != null && albumMatchCursor.moveToFirst()) {
                            contentValues.put(MediaStore.Audio.Media.ALBUM_ID,
                                    Long.valueOf(albumMatchCursor.getLong(albumMatchCursor.getColumnIndex(MediaStore.Audio.Albums._ID))));
                            albumMatchCursor.close();
                        } else {
                            if (albumMatchCursor != null) albumMatchCursor.close();
                            contentValues.put(MediaStore.Audio.Media.ALBUM, getResources().getString(R.string.app_name));
                        }
                        // The stored duration is the longest input's length; it is not measured
                        // from the encoded file.
                        contentValues.put(MediaStore.Audio.AudioColumns.DURATION, durationMs);

                        // The insert returns the new row's content Uri, and the scan broadcast is
                        // sent for that Uri.
                        Uri newUri = MixingActivity.this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));

                        // Once the MP3 exists, the merged .aac and the temp inputs are deleted.
                        cleanupTempFiles(final_path);
                        savedSong = SongLoader.getSongFromPath(savedFilePath, MixingActivity.this);

                        // mixingDone is set before the preview starts, so a later back press skips
                        // the cancel dialog.
                        selectedSongs.clear();
                        mixingDone = true;
                        Intent intent = new Intent(MixingActivity.this, SongPreviewActivity.class);
                        intent.putExtra("newsonguri", savedSong.path);
                        startActivity(intent);

                        finish();
                    }

                    @Override
                    public void onProgress(Integer num) {
                        try {
                            // Integer division by durationMs. With durationMs = 245000,
                            // num = 49000 gives 20. Only a zero duration throws ArithmeticException,
                            // which is caught so one bad tick does not end the encode.
                            progressBar.setProgress((num * 100) / durationMs);
                        } catch (ArithmeticException e) {
                            e.printStackTrace();
                        }
                    }

                    // Deletes temp files and the merged .aac, then closes the screen without
                    // returning to AudioMixer.
                    @Override
                    public void onFailure() {
                        cleanupTempFiles(final_path);
                        finish();
                    }
                };

                // FfmpegState holds the input file, the target format and the listener that its
                // EncodeCallback reports to.
                FfmpegState ffmpeg = new FfmpegState(MixingActivity.this);
                ffmpeg.inputFile = new File(outputPath);
                ffmpeg.format = AudioFormat.MP3;
                ffmpeg.listener = encodeListener;

                // If FFmpeg is not loaded or the task is cancelled, the encode is skipped and
                // onFailure runs. The same happens for a missing or unreadable input below.
                if (!FfmpegState.loaded || isCancelled()) {
                    new Exception("FFmpeg not loaded");
                    ffmpeg.listener.onFailure();
                } else if (ffmpeg.inputFile != null && ffmpeg.inputFile.exists()) {
                    if (ffmpeg.inputFile.canRead()) {
                        File outputFile = FfmpegState.getOutputFile(ffmpeg.inputFile, ffmpeg.format);
                        // -y overwrites an existing output, -i names the merged .aac, and two
                        // -metadata pairs set album and artist tags. The output path comes last.
                        final String[] cmd = new String[]{"-y", "-i", ffmpeg.inputFile.getPath(), "-metadata", "album=MP3-All in one", "-metadata", "artist=Mp3 Mixer", outputFile.getPath()};
                        try {
                            FFmpeg.getInstance(ffmpeg.context).execute(cmd, ffmpeg.new EncodeCallback(outputFile));
                        } catch (Exception e) {
                            ffmpeg.listener.onFailure();
                        }
                    } else {
                        new IOException("Can't read the file. Missing permission?");
                        ffmpeg.listener.onFailure();
                    }
                } else {
                    new IOException("File not exists");
                    ffmpeg.listener.onFailure();
                }
            }
            // The result is used only for the casts in onPostExecute and onCancelled.
            return true;
        }
    }

    /**
     * Second stage: prepares songs.get(1) just as SongConvertTask prepares songs.get(0), then
     * starts SeedingTask if an output name was given.
     */
    public final class SecondSongConvertTask extends AsyncTask {
        SongInfo song;

        public SecondSongConvertTask(SongInfo song) {
            this.song = song;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return convertSecondSong();
        }

        /**
         * Runs in place of onPostExecute after cancel, deleting temp files and any merged output
         * before returning to AudioMixer.
         */
        @Override
        protected final void onCancelled(Object obj) {
            super.onCancelled((Boolean) obj);
            if (isCancelled()) {
                cleanupTempFiles(outputPath);
                startActivity(new Intent(MixingActivity.this, AudioMixer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        /**
         * Turns the published fraction into a percent. For example, 0.375 becomes 37 after the int
         * cast truncates.
         */
        @Override
        protected final void onProgressUpdate(Object[] objArr) {
            Double[] dArr = (Double[]) objArr;
            super.onProgressUpdate(dArr);
            progressBar.setProgress((int) (100.0d * dArr[0]));
        }

        /**
         * convertSecondSong always returns true, so in practice this checks only whether the task
         * was cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            super.onPostExecute(bool);
            if (bool && !isCancelled()) {
                warningText.setText(getResources().getString(R.string.mixingprocess));

                // With an empty output name, the chain stops here and no merge starts.
                if (fileName.length() != 0) {
                    // The bar is reset so that merge progress starts from zero rather than the
                    // conversion's final value.
                    progressBar.setProgress(0);
                    titleText.setText(getResources().getString(R.string.wait_mixing));
                    seedingTask = new SeedingTask(fileName);
                    seedingTask.execute(new Void[0]);
                }
            }
        }

        /**
         * Writes a prepared copy of the song to a temp file named by hashing its path. WMA-typed
         * files take a raw-copy branch, and every other type goes through WmaConverter. Both
         * branches return true, even after an IOException.
         */
        private Boolean convertSecondSong() {
            FileOutputStream stream = null;
            String tempPath = MyApplication.mixedSongTempDir + "/" + StringHasher.hash(song.path);
            File tempFile = new File(tempPath);
            if (song.mimeType.contains("x-ms-wma")) {
                FileInputStream inputStream = null;
                try {
                    File sourceFile = new File(song.path);
                    // The source length is read before copying, so progress can be shown as a
                    // fraction of the file size.
                    long length = sourceFile.length();
                    inputStream = new FileInputStream(sourceFile);
                    stream = new FileOutputStream(tempFile);
                    // Skip the 44-byte header, then copy the rest.
                    inputStream.read(new byte[44]);
                    byte[] buffer = new byte[1024];
                    // Counting starts at 44 so that the fraction covers the skipped header. For a
                    // 1,000,044-byte file, the first 1024-byte chunk gives 1068 / 1000044, about
                    // 0.001.
                    double written = 44.0;
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        // When cancelled, both streams are closed and the loop stops. The finally
                        // block closes them again, which has no effect on already-closed file
                        // streams.
                        if (isCancelled()) {
                            try {
                                inputStream.close();
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        stream.write(buffer, 0, read);
                        written += read;
                        publishProgress(new Double[]{written / length});
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            // The converter is opened on the original path before song.path is replaced, so the
            // source file is still the one being read.
            WmaConverter converter = WmaConverter.open(song.path);
            try {
                // From here on, the SongInfo points at the temp file, and that is the path
                // SeedingTask merges.
                song.path = tempPath;
                // Progress is passed through only while the task is not cancelled, so no updates
                // reach the UI after cancel.
                converter.progressListener = new WmaConverter.ConvertListener() {
                    @Override
                    public final void onProgress(double progress) throws IOException {
                        if (!SecondSongConvertTask.this.isCancelled()) {
                            SecondSongConvertTask.this.publishProgress(new Double[]{progress});
                        }
                    }
                };
                if (!isCancelled()) {
                    converter.convert(tempPath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The song is added even when conversion threw IOException or was skipped because the
            // task was cancelled.
            selectedSongs.add(song);
            return true;
        }
    }

    /**
     * First stage: prepares songs.get(0) into the temp folder, then hands off to
     * SecondSongConvertTask on the UI thread.
     */
    public final class SongConvertTask extends AsyncTask {
        SongInfo song;

        public SongConvertTask(SongInfo song) {
            this.song = song;
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return convertSong();
        }

        @Override
        protected final void onCancelled(Object obj) {
            super.onCancelled((Boolean) obj);
            if (isCancelled()) {
                cleanupTempFiles(outputPath);
                startActivity(new Intent(MixingActivity.this, AudioMixer.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] objArr) {
            Double[] dArr = (Double[]) objArr;
            super.onProgressUpdate(dArr);
            progressBar.setProgress((int) (100.0d * dArr[0]));
        }

        /**
         * Runs only after a conversion that was not cancelled. It shows the second title and
         * starts the second stage, which needs songs to hold at least two entries.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute((Boolean) obj);
            if (!isCancelled()) {
                titleText.setText(songs.get(1).title);
                secondSongConvertTask = new SecondSongConvertTask(songs.get(1));
                secondSongConvertTask.execute(new Void[0]);
            }
        }

        /**
         * Same two-branch preparation as convertSecondSong, applied to the first song. The temp
         * name comes from hashing the song's original path, and true is returned in every path.
         */
        private Boolean convertSong() {
            FileOutputStream stream = null;
            String tempPath = MyApplication.mixedSongTempDir + "/" + StringHasher.hash(song.path);
            File tempFile = new File(tempPath);
            if (song.mimeType.contains("x-ms-wma")) {
                FileInputStream inputStream = null;
                try {
                    File sourceFile = new File(song.path);
                    // The length taken here is the denominator for the fractions published while
                    // copying.
                    long length = sourceFile.length();
                    inputStream = new FileInputStream(sourceFile);
                    stream = new FileOutputStream(tempFile);
                    // Skip the 44-byte header, then copy the rest.
                    inputStream.read(new byte[44]);
                    byte[] buffer = new byte[1024];
                    double written = 44.0;
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        if (isCancelled()) {
                            try {
                                inputStream.close();
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        stream.write(buffer, 0, read);
                        written += read;
                        publishProgress(new Double[]{written / length});
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
            // The converter opens the original file before song.path is switched to the temp path.
            WmaConverter converter = WmaConverter.open(song.path);
            try {
                song.path = tempPath;
                converter.progressListener = new WmaConverter.ConvertListener() {
                    @Override
                    public final void onProgress(double progress) throws IOException {
                        if (!SongConvertTask.this.isCancelled()) {
                            SongConvertTask.this.publishProgress(new Double[]{progress});
                        }
                    }
                };
                if (!isCancelled()) {
                    converter.convert(tempPath);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only this branch adds the song to selectedSongs, with its path already pointing at
            // the temp file.
            selectedSongs.add(song);
            return true;
        }
    }
}

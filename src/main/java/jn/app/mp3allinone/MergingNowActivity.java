/*
 * Drives the merge screen: it turns the songs passed in the launching intent into one MP3,
 * registers it in the media store and opens a preview of it. Control runs from onCreate, either at
 * once or after the interstitial ad closes, into checkStoragePermission, then loadMergeData and
 * buildSongList, which start ConvertTask. ConvertTask writes a prepared copy of each song to the
 * temp folder, and its onPostExecute starts MergeTask. MergeTask concatenates the copies, merges
 * them into the output file, inserts a media store row and launches SongPreviewActivity. The tasks
 * share songs, convertedSongs, the duration totals and mergedPath. A confirmed back press cancels
 * both tasks, and their onCancelled handlers return to DashBoard.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.SongInfo;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.utils.AudioMerger;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.ConvertCancelFlags;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.MergeCancelFlags;
import jn.app.mp3allinone.utils.StringHasher;
import jn.app.mp3allinone.utils.WmaConverter;
import jn.app.mp3allinone.view.CircularSeekBar;

public class MergingNowActivity extends BaseActivity {
    /**
     * Stays null until ConvertTask finishes, which is why onBackPressed checks it before
     * cancelling.
     */
    MergeTask mergeTask;
    ConvertTask conTask;
    private Toolbar toolbar;
    private TextView songPathView;
    private TextView warningView;
    private TextView songNameView;
    private TextView progressCountText;
    private RelativeLayout percentLayout;
    private CircularSeekBar progressBar;
    /**
     * Title of the merged song, from the "FileName" extra; it names the output file and fills the
     * media store TITLE. If it is null, ConvertTask never starts a merge.
     */
    private String filename;
    /**
     * Assigned at the end of mergeFiles and read by MergeTask's onPostExecute and onCancelled.
     */
    private String mergedPath;
    private ArrayList<Song> mergerList;
    /**
     * One SongInfo per intent entry, in the same order; ConvertTask may replace an entry's path
     * with its temp copy.
     */
    private ArrayList<SongInfo> songs;
    /**
     * Holds the sum of song durations and is then multiplied by 1000 in buildSongList; it is the
     * denominator for merge progress.
     */
    long totalDurationUs = 0;

    Set<SongInfo> selectedSongs = new HashSet<>();

    Song savedSong;
    /**
     * From the "sav_as" extra: "0" to "3" select IS_MUSIC, IS_ALARM, IS_NOTIFICATION or
     * IS_RINGTONE on the new media row, and any other value sets none of them.
     */
    String save_as;
    /**
     * Set once the merge result is saved; after that the back key goes to DashBoard with no
     * confirmation.
     */
    Boolean finished = false;

    /**
     * Filled in order by ConvertTask and read by MergeTask, which starts only after ConvertTask
     * has finished, so the two never touch it at the same time.
     */
    private List<SongInfo> convertedSongs = new ArrayList<>();
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * True when the permission check is deferred until the interstitial closes, so onCreate must
     * not start it as well.
     */
    private boolean adShown = false;

    private LinearLayout adLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so it does not turn off during a long conversion and merge.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show the full-screen ad if it is ready and continue once it is closed
        interstitialAd = MyApplication.getFullScreenAd();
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

        // Views are bound here, before either path can reach loadMergeData, which uses progressBar
        // and the text views.
        setContentView(R.layout.activity_mixing);

        // Make dir if missing
        createDirIfMissing(MyApplication.mergedSongDir);
        createDirIfMissing(MyApplication.mergedSongTempDir);

        // Init UI fields
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        songPathView = (TextView) findViewById(R.id.songpathTextView);
        warningView = (TextView) findViewById(R.id.SongWarninngMixing);
        songNameView = (TextView) findViewById(R.id.SongNameMixing);
        progressCountText = (TextView) findViewById(R.id.ProgressCountTextView);
        progressBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        // The circular bar only shows progress; the user cannot drag it.
        progressBar.setIsTouchEnabled(false);
        percentLayout = (RelativeLayout) findViewById(R.id.PercentLayoutMixing);

        // Font setup
        FontUtils.setFont(progressCountText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(songNameView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(songPathView, "HelveticaNeue Light.ttf");
        FontUtils.setFont(warningView, "HelveticaNeue Light.ttf");

        // Init toolbar
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.mp3merger));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // Placed after the views are bound, because loadMergeData and buildSongList use
        // progressBar and percentLayout.
        if (!adShown) {
            checkStoragePermission();
        }

        // Show my banner ad
        adLayout = (LinearLayout) findViewById(R.id.MixingNativeLayout);
        // adView stays null when ads are not allowed, and the lifecycle methods below check for
        // that.
        if (AdHelper.canShowAds(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }
    }

    /**
     * mkdirs also creates missing parent folders; its result is ignored.
     */
    private static void createDirIfMissing(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Loads the data at once when runtime permissions are not needed or read access is already
     * granted; otherwise it requests read access and continues through permissionListener.
     */
    private void checkStoragePermission() {
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                loadMergeData();
            } else {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                        permissionListener);
            }
        } else {
            loadMergeData();
        }
    }

    /**
     * Granting access continues the load; denying it closes the screen.
     */
    final PermissionCallback permissionListener = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            loadMergeData();
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the request code and grant results are passed on; the permission names are not.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void loadMergeData() {
        // Reads the song list, title and save type from the intent; getExtras() must be non-null
        // here.
        mergerList = getIntent().getParcelableArrayListExtra("Mergerlist"); // Fetch files data
        filename = getIntent().getExtras().getString("FileName");
        save_as = getIntent().getExtras().getString("sav_as");


        // Mirrors every progress value into the percent label, so both tasks' updates show as text
        // such as "42%".
        progressBar.setOnSeekBarChangeListener(new CircularSeekBar.SeekBarListener() {
            @Override
            public void onProgressChanged(int progress) {
                progressCountText.setText(progress + "%");
            }
        });

        buildSongList();
    }

    /**
     * Copies each Song into a SongInfo, looks up its MIME type, sums the durations and then starts
     * ConvertTask.
     */
    private void buildSongList() {
        // Loads the second interstitial while conversion runs.
        if (AdHelper.canShowAds(this)) {
            MyApplication.loadSecondFullScreenAd(this);
        }

        songs = new ArrayList<SongInfo>();
        for (int i = 0; i < mergerList.size(); i++) {
            Song merge = mergerList.get(i);

            SongInfo info = new SongInfo();
            info.id = merge.id;
            info.duration = merge.duration;
            info.artist = merge.artist;
            // One media store query per song; a song not found there gets "" and so is not treated
            // as "x-ms-wma" in convertSongs.
            info.mimeType = getMimeType(merge);
            info.title = merge.title;
            info.path = merge.path;
            songs.add(info);

            totalDurationUs += merge.duration;
        }

        // Example: durations 3000 and 2000 give totalDurationMs 5000 and totalDurationUs 5,000,000.
        totalDurationMs = totalDurationUs;
        totalDurationUs *= 1000;

        percentLayout.setVisibility(View.VISIBLE);

        // Only the conversion starts here; the merge is chained from ConvertTask.onPostExecute.
        conTask = new ConvertTask();
        conTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Before the merge finishes, the back key asks for confirmation instead of leaving.
        if (finished) {
            startActivity(new Intent(this, DashBoard.class).
                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.cancel_merge))
                    .titleColor(getResources().getColor(R.color.colorPrimaryDark))
                    .content(getString(R.string.cancel_merge_msg))
                    .positiveText(getString(R.string.yes))
                    .positiveColor(getResources().getColor(R.color.green))
                    .negativeText(getString(R.string.no))
                    .negativeColor(getResources().getColor(R.color.red))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                // The static flags are set before cancel(true), which also makes
                                // isCancelled() true so the chunk loops stop. AsyncTask then calls
                                // onCancelled instead of onPostExecute. Cancelling a ConvertTask
                                // that has already finished does nothing, so only the running
                                // task's handler leaves the screen.
                                if (mergeTask != null) {
                                    MergeCancelFlags.cancelRequested = true;
                                    MergeCancelFlags.stopRequested = true;
                                    mergeTask.cancel(true);
                                }

                                if (conTask != null) {
                                    ConvertCancelFlags.stopRequested = true;
                                    ConvertCancelFlags.cancelRequested = true;
                                    conTask.cancel(true);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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
    }

    /**
     * Runs mergeFiles off the UI thread; title becomes the output file name and the media TITLE.
     */
    final class MergeTask extends AsyncTask<Void, Void, Boolean> {

        String title;

        public MergeTask(String title) {
            this.title = title;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mergeFiles();
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            // Runs after doInBackground returns, and mergeFiles sets mergedPath before returning,
            // so the path is known here even when merge() was skipped. A matching media row is
            // deleted along with the file; otherwise only the file is deleted.
            if (isCancelled()) {
                String path = mergedPath;

                String[] projection = {MediaStore.Audio.Media._ID};

                // Match on the file path
                String selection = MediaStore.Audio.Media.DATA + " = ?";
                String[] selectionArgs = new String[]{path};

                // Query for the ID of the media matching the file path
                Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                ContentResolver contentResolver = getContentResolver();
                Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                // Only the first row matching the path is removed.
                if (c.moveToFirst()) {
                    // We found the ID; remove the entry from the media store and delete the file
                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    contentResolver.delete(deleteUri, null, null);
                    // Rescans the path after the row is deleted so the scanner picks up the
                    // change.
                    scanMediaFile(path);
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    // File not found in media store DB, but the file might still be on the filesystem
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                c.close();

                startActivity(new Intent(MergingNowActivity.this, DashBoard.class).
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Clears the whole temp folder, which holds both the converted copies and the
            // concatenated file, and then rescans it.
            if (!isCancelled()) {

                MergingNowActivity activity = MergingNowActivity.this;
                File tempDir = new File(MyApplication.mergedSongTempDir);
                File[] flist = tempDir.listFiles();

                if (flist != null) {
                    for (int i = 0; i < flist.length; i++) {
                        flist[i].delete();
                    }
                }
                activity.scanMediaFile(MyApplication.mergedSongTempDir);

                long current = System.currentTimeMillis();
                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.TITLE, title);
                // DATE_ADDED is in seconds, so 5,000 ms from currentTimeMillis is stored as 5.
                values.put(MediaStore.Audio.AudioColumns.DATE_ADDED,
                        (int) (current / 1000));
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                values.put(MediaStore.Audio.Media.DATA, mergedPath);

                if (activity.save_as.contentEquals("0")) {
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                }
                if (activity.save_as.contentEquals("1")) {
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                }
                if (activity.save_as.contentEquals("2")) {
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                }
                if (activity.save_as.contentEquals("3")) {
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                }

                // Every merged song gets the same fixed artist string.
                values.put(MediaStore.Audio.Media.ARTIST, "Mp3 Merger");

                // Finds an existing album named after the app; if there is one, its _ID is linked,
                // and otherwise only the album name is stored in the new row.
                Cursor mCursor = activity.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID,
                                MediaStore.Audio.AlbumColumns.ALBUM,
                                MediaStore.Audio.AlbumColumns.ALBUM_KEY,
                                MediaStore.Audio.AlbumColumns.ARTIST},

                        // WHERE Clause
                        MediaStore.Audio.AlbumColumns.ALBUM + " = ?",
                        // Parameters for WHERE Clause
                        new String[]{activity.getResources().getString(R.string.app_name)},

                        //ORDER BY Clause
                        MediaStore.Audio.Albums.ALBUM_KEY
                );

                if (mCursor != null && mCursor.moveToFirst()) {
                    long album_id = mCursor.getLong(mCursor.getColumnIndex(
                            MediaStore.Audio.Albums._ID));

                    values.put(MediaStore.Audio.Media.ALBUM_ID, album_id);
                    mCursor.close();
                } else {
                    if (mCursor != null)
                        mCursor.close();
                    values.put(MediaStore.Audio.Media.ALBUM,
                            activity.getResources().getString(R.string.app_name));
                }

                // DURATION is in milliseconds, taken from the sum kept before the ×1000 step.
                values.put(MediaStore.Audio.Media.DURATION, activity.totalDurationMs);

                // The content Uri returned by insert is broadcast for scanning, and the file path
                // is scanned again below.
                Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                activity.scanMediaFile(mergedPath);
                // The saved song is reloaded by path so the preview receives the path the loader
                // reports.
                activity.savedSong = SongLoader.getSongFromPath(mergedPath, activity);
                activity.selectedSongs.clear();

                // Set before leaving so a late back press does not show the cancel dialog.
                activity.finished = true;
                Intent intent = new Intent(activity, SongPreviewActivity.class);
                intent.putExtra("newsonguri", activity.savedSong.path);
                activity.startActivity(intent);
                activity.finish();
            }
        }

        /**
         * A single song is passed to the merger as its converted copy. Two or more have their
         * bytes appended in order into one temp file named from the hash of their joined ids: ids
         * 12 and 7 join to "127". The same ids in the same order give the same name, so an earlier
         * file is overwritten.
         */
        private Boolean mergeFiles() {
            FileOutputStream fos = null;
            FileInputStream fis = null;
            String merged_file_path = null;

            int songCount = convertedSongs.size();

            if (songCount == 1) {
                SongInfo info = convertedSongs.iterator().next();
                merged_file_path = info.path;
            } else {
                File[] files = new File[songCount];
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < convertedSongs.size(); i++) {
                    SongInfo info = convertedSongs.get(i);

                    files[i] = new File(info.path);
                    sb.append(info.id);
                }
                merged_file_path = MyApplication.mergedSongTempDir + "/" + StringHasher.hash(sb.toString());

                try {
                    fos = new FileOutputStream(merged_file_path);
                    fis = new FileInputStream(merged_file_path);

                    // Files that do not exist are skipped, and each file is copied in 1024-byte
                    // chunks.
                    for (int i = 0; i < files.length; i++) {
                        File nextFile = files[i];
                        System.out.println();
                        if (nextFile.exists()) {
                            FileInputStream fis2 = new FileInputStream(nextFile);
                            SequenceInputStream sis = new SequenceInputStream(fis, fis2);

                            int read = 0;
                            byte[] buffer = new byte[1024];
                            try {
                                while ((read = fis2.read(buffer)) != -1) {
                                    // A cancel stops copying the current file at the next chunk.
                                    if (this.isCancelled()) {
                                        fis2.close();
                                        sis.close();
                                        break;
                                    }
                                    fos.write(buffer, 0, read);
                                }
                            } finally {
                                fis2.close();
                                sis.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Progress callbacks arrive off the UI thread, so the bar is updated through
            // runOnUiThread.
            AudioMerger merger = AudioMerger.create(merged_file_path, new MergeCancelFlags.ProgressListener() {

                @Override
                public void onProgress(final long position) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Once the task is cancelled, late progress callbacks no longer move
                            // the bar.
                            if (!isCancelled()) {
                                if (position > 0 && totalDurationUs > 0) {
                                    // Example: totalDurationUs 5,000,000 and position 2,500,000 give 50.
                                    // Values over 100 are ignored.
                                    int progress = (int) (position * 100 / totalDurationUs);
                                    if (progress <= 100) {
                                        progressBar.setProgress(progress);
                                    }
                                }
                            }
                        }
                    });
                }
            });

            // The output goes to the merged-songs folder as the title plus ".mp3".
            String outputPath = MyApplication.mergedSongDir + "/" + title + ".mp3";
            // When cancelled, merge() is skipped, but mergedPath is still set so onCancelled can
            // clean up that path.
            if (!isCancelled()) {
                merger.merge(outputPath);
            }

            mergedPath = outputPath;
            return true;
        }

    }

    /**
     * On ICE_CREAM_SANDWICH and later, the single path is scanned and the result is logged. Older
     * versions broadcast ACTION_MEDIA_MOUNTED for the whole external storage root instead.
     */
    public final void scanMediaFile(final String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            System.out.println(" Path " + path);
                            System.out.println(" Uri " + uri);
                        }
                    });
        } else
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"
                            + Environment.getExternalStorageDirectory())));
    }

    /**
     * Sum of song durations in milliseconds, set in buildSongList before totalDurationUs is
     * scaled.
     */
    long totalDurationMs;

    /**
     * Publishes progress as a fraction from 0 to 1; onProgressUpdate scales it, so 0.25 shows as
     * 25.
     */
    public final class ConvertTask extends AsyncTask<Void, Double, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return convertSongs();
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            double progress = values[0];

            progressBar.setProgress((int) (progress * 100));
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            // Returns to DashBoard; temp files already written are left in place.
            if (isCancelled()) {
                startActivity(new Intent(MergingNowActivity.this, DashBoard.class).
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        /**
         * Prepares each song in the temporary folder before merging, reporting progress.
         */
        private Boolean convertSongs() {
            // Clears the list so each run starts empty.
            convertedSongs.clear();
            for (int i = 0; i < songs.size(); i++) {
                // Once cancelled, the remaining songs are skipped and not added to convertedSongs.
                if (!this.isCancelled()) {
                    final SongInfo song = songs.get(i);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views may only be touched on the UI thread, so the title is posted
                            // there.
                            songNameView.setText(song.title);
                        }
                    });

                    // The temp name is the hash of the source path, so two entries with the same
                    // path share one temp file.
                    String fileName = MyApplication.mergedSongTempDir + "/"
                            + StringHasher.hash(song.path);

                    File convertedFile = new File(fileName);
                    // For "x-ms-wma" types, the first 44 bytes are read and discarded, and the
                    // rest is copied in chunks. outf_len starts at 44 so the fraction can reach 1.
                    // With in_size 10,044, the first 1024-byte chunk gives 1068/10044 ≈ 0.106,
                    // shown as 10.
                    if (song.mimeType.contains("x-ms-wma")) {
                        long in_size = 0;
                        long outf_len = 0;
                        FileInputStream fis = null;
                        FileOutputStream fos = null;
                        byte[] buffer = new byte[1024];
                        try {
                            File nf = new File(song.path);
                            in_size = nf.length();
                            fis = new FileInputStream(nf);

                            fos = new FileOutputStream(convertedFile);
                            fis.read(new byte[44]);

                            int readData;
                            outf_len = 44;
                            while ((readData = fis.read(buffer)) != -1) {
                                if (!this.isCancelled()) {
                                    fos.write(buffer, 0, readData);
                                    outf_len += readData;
                                    publishProgress((double) outf_len / (double) in_size);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fis != null) {
                                    fis.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Other types go through WmaConverter. song.path is switched to the temp
                        // name before convert, so convertedSongs points at the output and the
                        // converter's progress is forwarded to the bar.
                        if (!this.isCancelled()) {
                            WmaConverter converter = WmaConverter.open(song.path);
                            try {
                                song.path = fileName;

                                converter.progressListener = new WmaConverter.ConvertListener() {
                                    @Override
                                    public void onProgress(double progress) throws IOException {
                                        publishProgress(progress);
                                    }
                                };
                                converter.convert(fileName);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The song is added even if its conversion threw an IOException.
                    convertedSongs.add(song);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The merge starts only when conversion was not cancelled and a title was given; if
            // filename is null, the screen stays on the conversion result.
            if (aBoolean && !isCancelled()) {

                warningView.setText(getResources().getString(R.string.mergingprocess));
                // All songs have been prepared for merging
                if (filename != null) {
                    File songDir = new File(MyApplication.mergedSongTempDir);
                    if (!songDir.exists()) {
                        songDir.mkdirs();
                    }

                    songDir = new File(MyApplication.mergedSongDir);
                    if (!songDir.exists()) {
                        songDir.mkdirs();
                    }

                    songNameView.setText(getResources().getString(R.string.wait_merging));
                    // The bar is reset so the merge starts counting from 0.
                    progressBar.setProgress(0);

                    mergeTask = new MergeTask(filename);
                    mergeTask.execute();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The toolbar up arrow acts like the back key, including the confirmation dialog.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Looks up the song's MIME type by _ID. If several rows matched, the last one read would win;
     * with no match it returns "".
     */
    private String getMimeType(Song merge) {
        String mime_type = "";
        String selection_;

        selection_ = MediaStore.Audio.Media._ID + " == ?";

        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.MIME_TYPE}, selection_,
                new String[]{String.valueOf(merge.id)}, null);
        while (cursor.moveToNext()) {
            mime_type = cursor.getString(0);
        }
        cursor.close();

        return mime_type;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null when no banner was created, so these lifecycle calls are skipped.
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
}

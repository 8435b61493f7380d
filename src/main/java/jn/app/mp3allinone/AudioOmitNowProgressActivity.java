/*
 * Runs one ffmpeg concat job from intent extras through to a new media-library entry. onCreate
 * reads the extras. It then shows a preloaded interstitial, whose close callback starts the
 * storage-permission check, or it starts that check itself; a granted check leads to
 * startConversion. startConversion loads the ffmpeg binary, builds outputFile and runs the
 * command. onProgress turns ffmpeg's "time=" value into a 0–100 percentage of durationMs, and
 * onSuccess registers the file and opens the preview. The finished flag, set only on success,
 * decides whether back goes to the dashboard or asks to cancel; cancelling kills the process and
 * removes partial output.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.BitmapLoader;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.view.CircularSeekBar;

/**
 * Shows progress while ffmpeg joins the audio of the "first_path" and "second_path" extras into
 * one mp3 in MyApplication.audioOmitterDir. It then adds the result to MediaStore and opens
 * SongPreviewActivity with it.
 */
public class AudioOmitNowProgressActivity extends AppCompatActivity {

    TextView songNameView, progressCountView;
    String fileName, outputFile, savedPath;
    private Toolbar toolbar;
    CircularSeekBar progressBar;
    private LinearLayout adLayout;
    private FFmpeg ffmpeg;
    private TextView warningView;
    private String totalDurationText;
    /**
     * Used only to build durationText; it holds the same value as durationMs.
     */
    private long durationMillis;
    private String saveAsName;
    Song song;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Set once the interstitial is shown, so onCreate skips its own permission check and leaves it
     * to onAdClosed; otherwise the conversion could start twice.
     */
    private boolean adShown = false;
    /**
     * Set only in onSuccess; onBackPressed reads it to choose between leaving and the cancel
     * dialog.
     */
    Boolean finished = false;
    private String durationText = "";
    private String firstPath, secondPath;
    /**
     * Total length in milliseconds from the "totalduration" extra, used as the progress divisor
     * and as the DURATION stored in MediaStore. If parsing fails it stays 0, and the double
     * division in onProgress yields Infinity or NaN; the int cast turns these into
     * Integer.MAX_VALUE, clamped to 100, or 0.
     */
    long durationMs;

    /**
     * Passed to PermissionUtils.requestPermission: a grant starts the conversion, a denial closes
     * the activity.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public final void onPermissionGranted() {
            startConversion();
        }

        @Override
        public final void onPermissionDenied() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while ffmpeg runs; both back paths clear the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the ad is null or not loaded yet, adShown stays false and onCreate runs the
        // permission check itself further down.
        interstitialAd = MyApplication.getFullScreenAd();
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // The onAdClosed override starts the permission check, so when this ad is shown
                // the conversion begins from that callback and not from onCreate.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdClosed() {
                        super.onAdClosed();
                        checkStoragePermission();
                    }

                });
                interstitialAd.show();
                adShown = true;
            }
        }

        setContentView(R.layout.activity_mixing);

        if (getIntent().getExtras() != null) {
            fileName = getIntent().getExtras().getString("filename");
            totalDurationText = getIntent().getExtras().getString("totalduration");
            saveAsName = getIntent().getExtras().getString("saveas");
            firstPath = getIntent().getExtras().getString("first_path");
            secondPath = getIntent().getExtras().getString("second_path");
            try {
                // Example: "3725000" gives hours 1, minutes 62−60=2 and seconds 3725−3720=5, so
                // "01:02:05". A missing extra makes Long.parseLong(null) throw, which the catch
                // absorbs, leaving both durations at 0.
                long totalDuration = Long.parseLong(totalDurationText);
                durationMs = totalDuration;
                durationMillis = totalDuration;
                durationText = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationMillis),
                        TimeUnit.MILLISECONDS.toMinutes(durationMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMillis)),
                        TimeUnit.MILLISECONDS.toSeconds(durationMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        songNameView = (TextView) findViewById(R.id.SongNameMixing);
        warningView = (TextView) findViewById(R.id.SongWarninngMixing);
        warningView.setText("");
        progressCountView = (TextView) findViewById(R.id.ProgressCountTextView);
        progressBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        progressBar.setIsTouchEnabled(false);
        FontUtils.setFont(songNameView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(progressCountView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.audio_omit));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // This check runs only after all views are looked up, so the progress callbacks started by
        // startConversion find progressBar and the text views set.
        if (!adShown) {
            checkStoragePermission();
            adShown = false;
        }
        
        adLayout = (LinearLayout) findViewById(R.id.MixingNativeLayout);
        // The banner is added only when AdHelper.canShowAds allows it; otherwise adView stays null
        // and the lifecycle methods skip it.
        if (AdHelper.canShowAds(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }

    }


    /**
     * Starts the conversion at once if runtime permissions aren't needed or READ_EXTERNAL_STORAGE
     * is already granted; otherwise it asks and lets permissionCallback continue. It is called
     * from onCreate, from onAdClosed and from onActivityResult.
     */
    private void checkStoragePermission() {
        if (DeviceUtils.needsRuntimePermissions()) {
            if (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
            } else {
                startConversion();
            }
        } else {
            startConversion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code and grant results are forwarded; the permission names are not
        // passed on.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }


    /**
     * execute is issued right after loadBinary returns, not from its onSuccess; a load failure
     * only shows the unsupported dialog.
     */
    private void startConversion() {

        // Preloads the interstitial that AudioOmitterChoose.onCreate displays through
        // MyApplication.showSecondFullScreenAd.
        if (AdHelper.canShowAds(this))
            MyApplication.loadSecondFullScreenAd(this);

        String sdDir = MyApplication.audioOmitterDir;
        File dir = new File(sdDir);
        // buildOutputPath creates the same directory again if it is still missing.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {

            // create ffmpeg object
            if (ffmpeg == null) {
                // Kept in the field so the cancel path in onBackPressed can kill the running
                // process.
                ffmpeg = FFmpeg.getInstance(this);
            }

            //load FFMPEG binary
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public final void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public final void onSuccess() {
                    // SUCCESS
                    Log.d("ACA", "ffmpeg : correct Loaded");
                }

            });

        } catch (FFmpegNotSupportedException e) {
            // ffmpeg is not supported
            showUnsupportedDialog();
            // Returning here stops before execute, so no command is sent when the device is
            // unsupported.
            return;
        } catch (Exception e) {
            // Other exceptions are only logged, and the method goes on to build and run the
            // command.
            Log.d("ACA", "EXception no controlada : " + e);
        }

        String ext;
        ext = ".mp3";
        // Example: fileName "My Song (1)" gives audioOmitterDir/MySong1.mp3. onSuccess and the
        // cancel path both read this field.
        outputFile = buildOutputPath(fileName, ext);

        // -y overwrites an existing file at outputFile. concat=n=2:v=0:a=1 joins the audio stream
        // of input 0 and then input 1 into one audio stream with no video, and the .mp3 extension
        // selects the output format.
        String cmd[] = new String[]{"-y", "-i", firstPath, "-i", secondPath, "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1", "-preset", "ultrafast", outputFile, "-hide_banner"};

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public final void onFailure(String message) {
                    // On failure the activity closes with finished still false, and nothing is
                    // written to MediaStore.
                    Toast.makeText(AudioOmitNowProgressActivity.this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public final void onFinish() {
                    Log.d("ACA", "Finished command : ffmpeg " + cmd);
                }

                @Override
                public final void onProgress(String message) {
                    // The scanner takes the text after "time=" up to the next space. For "...
                    // time=00:01:30.50 bitrate=..." it yields "00:01:30.50". If parseTime gives
                    // 90500 for that and durationMs is 180000, progress is 50.27 and the bar shows
                    // 50%.
                    int convertedProgress;

                    double durationDouble = durationMs;
                    double progress;
                    Scanner scanner = new Scanner(message);
                    String timeString = scanner.findWithinHorizon(Pattern.compile("(?<=time=)[^ ]*"), 0);

                    if (timeString != null) {
                        timeString = timeString.trim();
                        timeString = timeString.replace(" ", "");

                        progress = (BitmapLoader.parseTime("HH:mm:ss.SS", timeString) / durationDouble) * 100;
                        convertedProgress = (int) progress;
                        // ffmpeg's time can pass the duration extra, so the percentage is capped
                        // at 100.
                        if (convertedProgress >= 100) {
                            convertedProgress = 100;
                        }

                        progressBar.setProgress(convertedProgress);
                        progressCountView.setText(convertedProgress + "%");

                        // The time label changes only while the parsed time is below durationMs,
                        // so the last label shown stays under the total.
                        if (BitmapLoader.parseTime("HH:mm:ss.SS", timeString) < durationMs) {
                            songNameView.setText(timeString + "  /  " + BitmapLoader.formatDuration(durationMs));
                        }
                    }
                }

                @Override
                public final void onStart() {

                    Log.d("ACA", "Started command : ffmpeg " + cmd);
                }

                @Override
                public final void onSuccess(String message) {
                    Log.d("ACA", "SUCCESS with output : " + message);
                    // The bar is forced to 100 because the last onProgress may have reported less.
                    progressCountView.setText("100%");

                    progressBar.setProgress(100);
                    String path = outputFile;
                    savedPath = path;
                    ContentValues values = new ContentValues();
                    long current = System.currentTimeMillis();    //all date set in milli second
                    values.put(MediaStore.MediaColumns.TITLE, fileName);
                    // DATE_ADDED is stored in seconds, hence the division of the millisecond clock
                    // by 1000.
                    values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                    values.put(MediaStore.Audio.Media.DATA, path);
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);


                    values.put(MediaStore.Audio.Media.ARTIST, "Audio Mutter");
                    String albumName = getResources().getString(R.string.app_name);
                    // Looks for an existing album titled with the app name. If one is found, the
                    // new row links to it by ALBUM_ID; otherwise it carries the album name as
                    // text.
                    String where = MediaStore.Audio.Albums.ALBUM + " = ?";
                    String whereVal[] = {albumName};
                    String orderBy = MediaStore.Audio.Albums.ALBUM_KEY;
                    String columns[] = {MediaStore.Audio.Albums._ID,
                            MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ALBUM_KEY,
                            MediaStore.Audio.AlbumColumns.ARTIST};

                    Cursor albumcursor;
                    ContentResolver resolver;
                    resolver = AudioOmitNowProgressActivity.this.getContentResolver();
                    Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                    albumcursor = resolver.query(uri, columns, where, whereVal, orderBy);
                    if (albumcursor != null) {


                        if (albumcursor.moveToFirst()) {
                            long ids = albumcursor.getLong(albumcursor
                                    .getColumnIndex(MediaStore.Audio.Albums._ID));
                            values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, ids);
                            // The cursor is closed in both branches before the insert below.
                            albumcursor.close();
                        } else {
                            albumcursor.close();
                            values.put(MediaStore.Audio.AudioColumns.ALBUM, getResources().getString(R.string.app_name));
                        }
                    } else {
                        values.put(MediaStore.Audio.AudioColumns.ALBUM, getResources().getString(R.string.app_name));
                    }

                    // DURATION comes from the extra, not from measuring the output file.
                    values.put(MediaStore.Audio.AudioColumns.DURATION, durationMs);
                    Uri mediaUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri));

                    finished = true;
                    path = outputFile;
                    // The Song is loaded from the file path after the insert and scan request, and
                    // its path becomes the "newsonguri" extra.
                    song = SongLoader.getSongFromPath(path, AudioOmitNowProgressActivity.this);
                    scanFile(AudioOmitNowProgressActivity.this, path);


                    Intent intent = new Intent(AudioOmitNowProgressActivity.this, SongPreviewActivity.class);
                    intent.putExtra("newsonguri", song.path);
                    startActivity(intent);
                    // Finishing here keeps back from the preview from returning to a completed
                    // progress screen.
                    finish();
                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            // execution in progress.
        }
    }


    /**
     * The dialog can't be cancelled, so OK, which closes the activity, is the only way out. Both
     * loadBinary's onFailure and FFmpegNotSupportedException lead here.
     */
    final void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.not_supported))
                .setMessage(getString(R.string.device_not_supported))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Creates the output directory if needed, then builds the output path from the letters and
     * digits of name. A null name throws here.
     */
    private static String buildOutputPath(String name, String ext) {
        String sdDir = MyApplication.audioOmitterDir;
        File dir = new File(sdDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String lettersAndDigits = "";
        // Example: "Road trip-2!" keeps R,o,a,d,t,r,i,p,2 and gives "Roadtrip2.mp3".
        // Character.isLetterOrDigit also keeps non-ASCII letters, and a name with none of these
        // gives ".mp3".
        for (int j = 0; j < name.length(); j++) {
            if (Character.isLetterOrDigit(name.charAt(j))) {
                lettersAndDigits += name.charAt(j);
            }
        }

        String safeName = lettersAndDigits.replaceAll(" ", "_");

        String output = new File(dir, safeName + ext).getAbsolutePath();

        return output;
    }


    @Override
    public void onBackPressed() {
        // Once finished is set, back goes to DashBoard instead of offering to cancel.
        if (finished) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Intent intent = new Intent(this, DashBoard.class);
            // Return to the dashboard, clearing the activities above it
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {

            // Yes kills ffmpeg, empties tempAudioDir, removes the output's MediaStore row and
            // file, then finishes; No only dismisses the dialog.
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.cancel_convert))
                    .titleColor(getResources().getColor(R.color.colorPrimaryDark))
                    .content(getString(R.string.cancel_convert_msg))
                    .positiveText(getString(R.string.yes))
                    .positiveColor(getResources().getColor(R.color.green))
                    .negativeText(getString(R.string.no))
                    .negativeColor(getResources().getColor(R.color.red))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public final void onClick(MaterialDialog dialog, DialogAction which) {
                            // Any exception in this block is only printed, and the activity then
                            // stays open.
                            try {
                                ffmpeg.killRunningProcesses();
                                File fdelete = new File(MyApplication.tempAudioDir);
                                // clear contents
                                File[] list = fdelete.listFiles();
                                if (list != null) {
                                    for (int i = 0; i < list.length; i++) {
                                        // Only direct children are deleted; File.delete fails on
                                        // non-empty subdirectories, so those stay.
                                        list[i].delete();
                                    }
                                }
                                // Rescans the temp path so the media library drops what was
                                // removed.
                                String deletemainfile = MyApplication.tempAudioDir;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    MediaScannerConnection.scanFile(AudioOmitNowProgressActivity.this, new String[]{deletemainfile}, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri) {
                                                    System.out.println(" Path " + path);
                                                    System.out.println(" Uri " + uri);
                                                }
                                            });
                                } else {
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                }

                                // Finds the MediaStore row whose DATA equals outputFile; the file
                                // on disk is deleted whether or not a row exists.
                                String[] projection = {MediaStore.MediaColumns._ID};
                                // Match on the file path
                                String selection = MediaStore.MediaColumns.DATA + " = ?";
                                String[] selectionArgs = new String[]{outputFile};
                                Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                ContentResolver filecontentresolver = AudioOmitNowProgressActivity.this.getContentResolver();
                                Cursor c = filecontentresolver.query(queryUri, projection, selection,
                                        selectionArgs, null);
                                if (c.moveToFirst()) {
                                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                                    filecontentresolver.delete(deleteUri, null, null);
                                    scanFile(AudioOmitNowProgressActivity.this, outputFile);

                                    File file = new File(outputFile);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                } else {
                                    System.out.println(" File Not Found In Media Store ");
                                    File file = new File(outputFile);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                // Closed after both branches, once the row and file are handled.
                                c.close();

                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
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
     * On API 14 and up, asks the media scanner to index this one path with an empty callback.
     * Older versions broadcast ACTION_MEDIA_MOUNTED for the whole external storage directory
     * instead.
     */
    public static void scanFile(Context context, String filepath) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(context, new String[]{filepath},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating a menu, so only the toolbar's up button is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up goes through onBackPressed, so an unfinished conversion still gets the cancel
            // dialog.
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null when ads were not allowed in onCreate.
        if (adView != null) {
            adView.resume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A result with request code 1000 reruns the permission check, which can start the
        // conversion.
        if (requestCode == 1000) {
            checkStoragePermission();
        }
    }
}

/*
 * Runs an ffmpeg conversion of an audio file named in the launching intent, shows its progress on
 * a circular bar, and on success registers the output with MediaStore and opens a preview screen.
 * onCreate reads the extras, then either waits for a loaded interstitial ad to close or goes
 * straight to checkStoragePermission, which leads to startConversion once read access is held.
 * startConversion builds the output path, loads the ffmpeg binary and runs the command; the
 * handler's callbacks update the shared progress views and the finished flag. The back key uses
 * that flag to choose between returning to the dashboard and offering to cancel, which kills
 * ffmpeg and removes the partial output.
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

public class AudioConvertingActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Set to true only in the conversion's onSuccess callback; onBackPressed reads it to decide
     * whether leaving needs a cancel confirmation.
     */
    Boolean finished = false;
    CircularSeekBar progressBar;
    /**
     * Assigned in startConversion before the command runs; onSuccess registers this path and the
     * cancel path deletes the file and media row at it.
     */
    String outputFilePath;

    Song song;

    TextView songNameView;

    String fileName;
    private String fileType, saveAs;
    private FFmpeg ffmpeg;

    TextView progressText;

    private LinearLayout adLayout;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private boolean adShown = false;
    private TextView warningText;
    /**
     * Total length in milliseconds parsed from the "totalduration" extra; it stays 0 if parsing
     * fails. It is the divisor for progress and the DURATION stored in MediaStore.
     */
    long duration;
    private String bitrate;
    private String durationText="";

    String savedFilePath;
    private long totalMillis;
    private String inputFile;
    private String totalDuration;

    /**
     * Receives the outcome of a runtime permission request made in checkStoragePermission: a grant
     * starts the conversion and a denial closes the screen.
     */
    final PermissionCallback permissionListener = new PermissionCallback() {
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
        // Keeps the display on for the whole conversion; the flag is cleared again on both exits
        // through onBackPressed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        interstitialAd = MyApplication.getFullScreenAd();
        // When an interstitial is already loaded, it is shown and the permission check is deferred
        // to onAdClosed, so conversion starts only after the ad is dismissed; otherwise the check
        // runs below.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            MyApplication.showFullScreenAd();
            adShown = true;

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdClosed() {
                    super.onAdClosed();
                    checkStoragePermission();
                }
            });
        }

        setContentView(R.layout.activity_mixing);
        if (getIntent().getExtras() != null) {
            fileName = getIntent().getExtras().getString("filename");
            fileType = getIntent().getExtras().getString("fileType");
            bitrate = getIntent().getExtras().getString("sampleRate");
            inputFile = getIntent().getExtras().getString("inputfile");
            totalDuration = getIntent().getExtras().getString("totalduration");
            saveAs = getIntent().getExtras().getString("saveas");
            // Long.parseLong throws on a null or non-numeric extra; the catch then leaves duration
            // at 0 and durationText empty. Example: 3725000 ms gives hours 1, minutes 62 minus 60
            // = 2, seconds 3725 minus 3720 = 5, so "01:02:05".
            try {
                duration = Long.parseLong(totalDuration);
                totalMillis = duration;
                durationText= String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(totalMillis),
                        TimeUnit.MILLISECONDS.toMinutes(totalMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalMillis)),
                        TimeUnit.MILLISECONDS.toSeconds(totalMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalMillis)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        songNameView = (TextView) findViewById(R.id.SongNameMixing);
        warningText = (TextView) findViewById(R.id.SongWarninngMixing);
        progressText = (TextView) findViewById(R.id.ProgressCountTextView);
        progressBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
        // Touch is turned off so the seek bar serves only as a progress display.
        progressBar.setIsTouchEnabled(false);

        FontUtils.setFont(songNameView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(warningText, "Helvetica Neue LT Com 35 Thin.ttf");
        FontUtils.setFont(progressText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.Audio_convert));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        if (!adShown) {
            checkStoragePermission();
            adShown = false;
        }
        adLayout = (LinearLayout) findViewById(R.id.MixingNativeLayout);
        // A banner is created and added only when AdHelper allows ads; otherwise adView stays
        // null, which the lifecycle methods check.
        if (AdHelper.canShowAds(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }
    }

    /**
     * Decides how conversion begins: where runtime permissions apply, it starts at once if read
     * access is held or requests it and leaves the start to permissionListener; on older devices
     * it starts directly.
     */
    private void checkStoragePermission() {
        // PERMISSON CHECK ZONE
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startConversion();
            } else {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionListener);
            }
        } else {
            startConversion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to PermissionUtils, which is expected to call back the listener
        // passed to requestPermission.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Ensures the output folder exists, loads ffmpeg, derives the output path and runs the
     * conversion command; all later progress, success and failure handling happens in the response
     * handler's callbacks.
     */
    private void startConversion() {
        if(AdHelper.canShowAds(this)) {
            MyApplication.loadSecondFullScreenAd(this);
        }
        File f = new File(MyApplication.audioConverterDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        /**
         * Loading external library
         */
        try {
            // The FFmpeg instance is kept in a field, so a repeated call, such as one from
            // onActivityResult, reuses it.
            if (ffmpeg == null) // NEVER loaded before
            {
                ffmpeg = FFmpeg.getInstance(this);
            }
            // Loading reports through callbacks: failure shows the not-supported dialog, which
            // ends the activity, and success is only logged.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public final void onFailure() {
                    showDeviceNotSupported();
                }

                @Override
                public final void onSuccess() {
                    Log.d("ACA", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // An unsupported device returns before any command is built; any other exception is
            // only logged and execution continues.
            showDeviceNotSupported();
            return;
        } catch (Exception e) {
            Log.d("ACA", "EXception no controlada : " + e);
        }
        // Example: fileName "My Song!" with fileType "mp3" yields
        // "<audioConverterDir>/MySong.mp3", since buildOutputPath keeps only letters and digits.
        outputFilePath = buildOutputPath(fileName, "." + fileType);
        warningText.setText(getString(R.string.converting));
        // "-y" lets ffmpeg overwrite an existing file at outputFilePath without prompting. The
        // options come before the output file, which is last, so the chosen bitrate and the two
        // metadata values are written into the produced file.
        final String[] command = {
                "-y",
                "-i",
                inputFile,
                "-b:a",
                bitrate,
                "-preset",
                "ultrafast",
                "-hide_banner",
                "-metadata",
                "album=MP3-All in one",
                "-metadata",
                "artist=Audio Converter",
                outputFilePath,
                };
        try {
            // If another ffmpeg command is still running, execute throws
            // FFmpegCommandAlreadyRunningException, handled below with a toast and finish.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public final void onSuccess(String s) {
                    Log.d("ACA", "SUCCESS with output : " + s);
                    // Forced to 100% because the last progress message may have reported less than
                    // the full length.
                    progressText.setText("100%");
                    progressBar.setProgress(100);
                    savedFilePath = outputFilePath;
                    // Describes the new file for MediaStore; DATE_ADDED is stored in seconds,
                    // hence the division of the millisecond clock by 1000.
                    ContentValues values = new ContentValues();
                    long current = System.currentTimeMillis();
                    values.put(MediaStore.Audio.Media.TITLE, fileName);
                    values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                    values.put(MediaStore.Audio.Media.DATA, savedFilePath);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                    values.put(MediaStore.Audio.Media.ARTIST, "Audio Converter");
                    // Getting the Album ID
                    String albumName = getResources().getString(R.string.app_name);
                    // Looks for an existing album row whose name equals the app name; if one is
                    // found, the file is linked by ALBUM_ID, otherwise only the album name string
                    // is set.
                    Cursor albumCursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                                    MediaStore.Audio.Albums.ALBUM_KEY, MediaStore.Audio.Albums.ARTIST},
                            MediaStore.Audio.Albums.ALBUM + " = ?",
                            new String[]{albumName},
                            MediaStore.Audio.Albums.ALBUM_KEY);
                    if (albumCursor != null && albumCursor.moveToFirst()) {
                        int albumIdCol = albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                        values.put(MediaStore.Audio.Media.ALBUM_ID,
                                Long.valueOf(albumCursor.getLong(albumIdCol)));
                        albumCursor.close();
                    } else {
                        if (albumCursor != null) {
                            albumCursor.close();
                        }
                        values.put(MediaStore.Audio.Media.ALBUM, albumName);
                    }

                    values.put(MediaStore.Audio.Media.DURATION, duration);
                    // Inserts the row, then asks the scanner to process the returned URI;
                    // scanMediaFile below also scans the file path.
                    Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    finished = true;
                    /**
                     * Conversion Completed Activity Starting
                     */
                    song = SongLoader.getSongFromPath(savedFilePath, AudioConvertingActivity.this);
                    scanMediaFile(AudioConvertingActivity.this, savedFilePath);
                    Intent intentSaveConvert = new Intent(AudioConvertingActivity.this, SongPreviewActivity.class);
                    intentSaveConvert.putExtra("newsonguri", song.path);
                    startActivity(intentSaveConvert);
                    finish();
                }

                @Override
                public final void onStart() {
                    Log.d("ACA", "Started command : ffmpeg " + command);
                }

                @Override
                public final void onProgress(String message) {
                    // The time is read into a double, so the ratio below is computed in floating
                    // point. With duration 0, a positive time gives Infinity, which is clamped to
                    // 100%, and a zero time gives NaN, which casts to 0%.
                    Scanner scanner = new Scanner(message);
                    // The lookbehind captures the text after "time=" up to the next space, and
                    // horizon 0 searches the whole message; for "time=00:01:30.50 bitrate=128k" it
                    // yields "00:01:30.50".
                    String currentTime = scanner.findWithinHorizon(Pattern.compile("(?<=time=)[^ ]*"), 0);
                    if (currentTime != null) {
                        currentTime = currentTime.trim();
                        currentTime = currentTime.replace(" ", "");
                        // The bar only tracks correctly when parseTime returns the same unit as
                        // duration; for instance 90500 against 181000 gives 50.0, shown as 50%.
                        double converted = BitmapLoader.parseTime("HH:mm:ss.SS", currentTime);
                        double percent = (converted / duration) * 100;
                        int progress = (int) percent;
                        // Values at or above 100 are capped so the bar and label never exceed
                        // 100%.
                        if (progress < 100) {
                            progressBar.setProgress(progress);
                            progressText.setText(progress + "%");
                        } else {
                            progress = 100;
                            progressBar.setProgress(progress);
                            progressText.setText(progress + "%");
                        }
                        if (currentTime != null) {
                            converted = BitmapLoader.parseTime("HH:mm:ss.SS", currentTime);
                            // The elapsed and total times replace the song name label only while
                            // the reported time is below the total length.
                            if (converted < duration) {
                                songNameView.setText(currentTime + "  /  " + BitmapLoader.formatDuration(duration));
                            }
                        }
                    }
                }

                @Override
                public final void onFailure(String s) {
                    // Any ffmpeg failure shows a short message and closes the screen without
                    // registering output.
                    Toast.makeText(AudioConvertingActivity.this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public final void onFinish() {
                    Log.d("ACA", "Finished command : ffmpeg " + command);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Toast.makeText(this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it; its only button finishes the
     * activity, so an unsupported device always leaves this screen.
     */
    void showDeviceNotSupported() {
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
     * Builds the absolute output path inside audioConverterDir, creating the folder if needed.
     * Every character that is not a letter or digit is dropped, so a name made only of symbols
     * leaves just the extension, such as ".mp3"; with the "-y" option an existing file of the same
     * name is overwritten.
     */
    private static String buildOutputPath(String outputName, String fileExtn) {
        File f = new File(MyApplication.audioConverterDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        String outPutFileName = "";
        for (int i = 0; i < outputName.length(); i++) {
            if (Character.isLetterOrDigit(outputName.charAt(i))) {
                outPutFileName += outputName.charAt(i);
            }
        }
        outPutFileName = outPutFileName.replaceAll(" ", "_");
        File convertedFile = new File(f, outPutFileName + fileExtn);
        return convertedFile.getAbsolutePath();
    }

    @Override
    public void onBackPressed() {
        // After a successful conversion, the keep-screen-on flag is dropped and the dashboard is
        // brought forward with FLAG_ACTIVITY_CLEAR_TOP; otherwise the user must confirm
        // cancelling.
        if (finished) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startActivity(new Intent(this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            //  Show Alert
            new MaterialDialog.Builder(this)
                    .title(AudioConvertingActivity.this.getString(R.string.cancel_convert))
                    .titleColor(getResources().getColor(R.color.colorPrimaryDark))
                    .content(AudioConvertingActivity.this.getString(R.string.cancel_convert_msg))
                    .positiveText(AudioConvertingActivity.this.getString(R.string.yes))
                    .positiveColor(getResources().getColor(R.color.green))
                    .negativeText(AudioConvertingActivity.this.getString(R.string.no))
                    .negativeColor(getResources().getColor(R.color.red))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public final void onClick(MaterialDialog materialDialog, DialogAction which) {
                            try {
                                // Cancelling stops ffmpeg first, then removes any MediaStore row
                                // whose DATA equals the output path, rescans that path and deletes
                                // the file; when no row matches, only the file is deleted.
                                ffmpeg.killRunningProcesses();
                                String[] projection = {MediaStore.Audio.Media._ID};

                                // Match on the file path
                                String selection = MediaStore.Audio.Media.DATA + " = ?";
                                String[] selectionArgs = new String[]{outputFilePath};
                                // Query for the ID of the media matching the file path
                                Uri queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                ContentResolver contentResolver = getContentResolver();
                                Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
                                if (c.moveToFirst()) {
                                    // We found the ID.
                                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                                    contentResolver.delete(deleteUri, null, null);
                                    scanMediaFile(AudioConvertingActivity.this, outputFilePath);
                                    File file = new File(outputFilePath);
                                    if (file.exists())
                                        file.delete();
                                } else {
                                    // File not found in media store DB
                                    System.out.println(" File Not Found In Media Store ");
                                    File file = new File(outputFilePath);
                                    if (file.exists())
                                        file.delete();
                                }
                                c.close();


                                // These steps run only if nothing above threw; an exception is
                                // printed and the activity stays open.
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public final void onClick(MaterialDialog materialDialog, DialogAction which) {
                    materialDialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Makes a file visible to media apps: before Ice Cream Sandwich it broadcasts MEDIA_MOUNTED
     * for the whole external storage, and later it scans only the given path with an empty
     * completion listener.
     */
    public static void scanMediaFile(Context ctx, String newPath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
        } else {
            MediaScannerConnection.scanFile(ctx, new String[]{newPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu shows nothing while the toolbar
        // still appears.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it gets the same cancel
        // confirmation as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner exists only when ads were allowed in onCreate; resume, pause and destroy are
        // forwarded to it to follow the activity lifecycle.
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
        // A result with request code 1000 re-runs the permission check, which can start the
        // conversion again.
        if (requestCode == 1000) {
            checkStoragePermission();
        }
    }
}

/*
 * Extracts the audio track from a media file with ffmpeg, shows its progress on a circular bar,
 * adds the result to the MediaStore and then opens SongPreviewActivity on the new file. onCreate
 * reads the file name, extension, input path and duration from intent extras. If a loaded
 * interstitial is shown, extraction waits until the ad closes; otherwise it starts at the end of
 * onCreate. checkPermissionThenExtract makes startExtraction wait for storage permission.
 * startExtraction loads the ffmpeg binary, picks a free output name and runs the command, and its
 * handler reads ffmpeg's time= output to draw progress. The outputPath field is shared with
 * onBackPressed, which can stop the command and delete the partial file.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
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

public class Extracting_NowActivity extends AppCompatActivity {

	LinearLayout decodeViewLayout;
	TextView progressCountTextView;
	private TextView songWarningTextView;
	TextView songNameTextView;
	CircularSeekBar seekBar;
	private String fileName, inputFile, fileType;
	/**
	 * Both are set from the totalduration extra in milliseconds. durationLimit is the divisor for
	 * the progress percentage, and playbackDuration is stored as the MediaStore DURATION.
	 */
	long playbackDuration, durationLimit;
	Song song;

	private FFmpeg ffmpeg;
	private Toolbar toolbar;
	private String durationText = "";
	private LinearLayout adLayout;
	private AdView adView;
	private InterstitialAd interstitialAd;
	private String outputPath;
	private long totalDuration;
	/**
	 * Set when onCreate shows a loaded interstitial. The ad's close listener then starts
	 * extraction instead of the end of onCreate.
	 */
	private boolean waitingForAd = false;

	/**
	 * Receives the result of the storage permission request passed on by
	 * onRequestPermissionsResult: a denial closes the screen and a grant starts extraction.
	 */
	final PermissionCallback permissionListener = new PermissionCallback() {

		@Override
		public void onPermissionDenied() {
			finish();
		}

		@Override
		public void onPermissionGranted() {

			startExtraction();
		}
	};

	/**
	 * Goes straight to startExtraction when runtime permissions don't apply or
	 * READ_EXTERNAL_STORAGE is already held. Otherwise it asks for the permission and
	 * permissionListener continues from there.
	 */
	private void checkPermissionThenExtract() {
		if (DeviceUtils.needsRuntimePermissions()) {
			if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				startExtraction();
			} else {
				PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionListener);
			}
		} else {

			startExtraction();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


		// PermissionUtils passes the result to the callback that was registered with
		// requestPermission.
		PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		interstitialAd = MyApplication.getFullScreenAd();
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			MyApplication.showFullScreenAd();
			// Tells the check at the end of onCreate to skip the direct start.
			waitingForAd = true;

			// Start once the full screen ad has been closed
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();

					// Permission check and extraction begin only when the ad is dismissed, so
					// nothing runs behind the ad.
					checkPermissionThenExtract();
				}
			});
		}

		// Keeps the display awake while ffmpeg works. onBackPressed clears the flag before
		// leaving.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mixing);
		// Creates the converter folder. The extraction output folder is created on its own in
		// startExtraction.
		File folder = new File(MyApplication.audioConverterDir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Get the file name
		fileName = getIntent().getExtras().getString("filename");
		// Get Extension
		fileType = getIntent().getExtras().getString("fileType");
		// Input file
		inputFile = getIntent().getExtras().getString("inputfile");
		// Video Duration
		totalDuration = getIntent().getExtras().getLong("totalduration");
		decodeViewLayout = (LinearLayout) findViewById(R.id.DecodeViewLayout);
		progressCountTextView = (TextView) findViewById(R.id.ProgressCountTextView);
		songWarningTextView = (TextView) findViewById(R.id.SongWarninngMixing);
		songNameTextView = (TextView) findViewById(R.id.SongNameMixing);
		seekBar = (CircularSeekBar) findViewById(R.id.seekbarMixing);
		FontUtils.setFont(songWarningTextView, "Helvetica Neue LT Com 35 Thin.ttf");
		FontUtils.setFont(songNameTextView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(progressCountTextView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.Audio_extracter));
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
		}

		// The direct start comes after every findViewById above, because startExtraction uses
		// those views.
		if (!this.waitingForAd) {
			checkPermissionThenExtract();
			this.waitingForAd = false;

		}
	}

	/**
	 * Sets up the banner ad and the ffmpeg binary, formats the duration, builds a free output
	 * path, then runs ffmpeg and handles its progress, failure and success.
	 */
	private void startExtraction() {
		adLayout = (LinearLayout) findViewById(R.id.MixingNativeLayout);
		if (AdHelper.canShowAds(Extracting_NowActivity.this)) {
			adView = MyApplication.createBannerAd(Extracting_NowActivity.this);
			adLayout.addView(adView);
		}
		// A device whose CPU ffmpeg does not support gets a toast and no extraction. A failed load
		// only shows the toast.
		try {
			// Keeps the library instance between calls instead of fetching it again.
			if (ffmpeg == null) {
				ffmpeg = FFmpeg.getInstance(this);
			}
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onFailure() {
					Toast.makeText(Extracting_NowActivity.this,
							Extracting_NowActivity.this.getResources().getString(R.string.device_not_supported), Toast.LENGTH_SHORT)
							.show();
				}
			});
		} catch (FFmpegNotSupportedException e) {
			Toast.makeText(Extracting_NowActivity.this, Extracting_NowActivity.this.getResources().getString(R.string.device_not_supported),
					Toast.LENGTH_SHORT).show();
			return;
		} catch (Exception e) {
		}

		if (AdHelper.canShowAds(this)) {
			MyApplication.loadSecondFullScreenAd(this);
		}

		try {
			// HH:MM:SS is built by removing whole hours, then whole minutes. For 3725000 ms: 1
			// hour, 62 - 60 = 2 minutes, 3725 - 3720 = 5 seconds, giving 01:02:05.
			durationLimit = totalDuration;
			playbackDuration = totalDuration;
			durationText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(playbackDuration), TimeUnit.MILLISECONDS.toMinutes(playbackDuration)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(playbackDuration)), TimeUnit.MILLISECONDS.toSeconds(playbackDuration)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playbackDuration)));
		} catch (Exception e) {
		}

		// The bar only shows progress, so the user can't drag it.
		seekBar.setIsTouchEnabled(false);

		File outputDir = new File(MyApplication.audioExtracterDir);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		String ending = "." + fileType;
		File f = new File(outputDir, fileName + ending);

		// Append a counter until the output name is free
		int i = 0;
		// With name song and extension mp3 this tries song.mp3, then song1.mp3, song2.mp3, and so
		// on, up to the first name not on disk.
		while (f.exists()) {
			i++;
			f = new File(outputDir, fileName + i + ending);
		}
		// Kept in the field so onBackPressed can delete this file if the user cancels.
		outputPath = f.getAbsolutePath();
		// -vn drops the video stream so only audio is written. The album and artist tags come
		// before the output file, so they are written into it.
		String[] audioFinalParams = new String[]{"-y", "-i", inputFile, "-vn", "-preset", "ultrafast", "-hide_banner", "-metadata", "album=MP3-All in one", "-metadata", "artist=Audio Extractor", outputPath};
		// Final copies that the anonymous handler below can read.
		final String outputPath = this.outputPath;
		final String fileName = this.fileName;

		try {
			ffmpeg.execute(audioFinalParams, new ExecuteBinaryResponseHandler() {

				@Override
				public void onFinish() {

					// Sets the display to 100% when the command ends.
					progressCountTextView.setText("100%");
					seekBar.setProgress(100);
				}

				@Override
				public void onProgress(String message) {

					// Progress starts at 100 but is only shown when a time value is found in the
					// message.
					int progress = 100;

					String time = null;

					{
						// Read the current position from the ffmpeg output
						String curTime = new Scanner(message).findWithinHorizon(Pattern.compile("(?<=time=)[^ ]*"), 0);
						// Output lines without time= leave the bar and label unchanged.
						if (curTime != null) {

							time = curTime.trim().replace(" ", "");

							double curDuration = BitmapLoader.parseTime("HH:mm:ss.SS", time);
							// The position is divided by the total and scaled to percent, then
							// capped at 100. For example, a position equal to half the duration
							// gives 50.
							progress = (int) (((curDuration / durationLimit) * 100));
							if (progress >= 100) {
								progress = 100;
							}

							seekBar.setProgress(progress);
							progressCountTextView.setText(progress + "%");

							// Shows "position / total" only while the position is below the total.
							if (time != null && BitmapLoader.parseTime("HH:mm:ss.SS", time) < durationLimit) {
								songNameTextView.setText(time + "  /  " + BitmapLoader.formatDuration(durationLimit));
							}

						}

					}

				}

				@Override
				public void onFailure(String message) {
					// Any ffmpeg failure shows a toast and closes the screen, leaving the activity
					// stack unchanged.
					Toast.makeText(Extracting_NowActivity.this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
					finish();
				}

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(String message) {

					progressCountTextView.setText("100%");
					seekBar.setProgress(100);

					// Register the created file with the media store

					ContentValues value = new ContentValues();
					// DATE_ADDED is stored in seconds, so the millisecond clock is divided by
					// 1000.
					long CurrentTime = System.currentTimeMillis();

					String path = outputPath;
					value.put(MediaStore.MediaColumns.TITLE, fileName);
					value.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (CurrentTime / 1000));
					value.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
					value.put(MediaStore.MediaColumns.DATA, path);
					value.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
					value.put(MediaStore.Audio.AudioColumns.ARTIST, "Audio Extractor");
					// Looks up an existing album named after the app. If one is found the row is
					// linked by ALBUM_ID; otherwise the album name is written so the store can
					// create it.
					Cursor cursor = getContentResolver().query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							new String[]{
									MediaStore.Audio.Albums._ID,
									MediaStore.Audio.Albums.ALBUM,
									MediaStore.Audio.Albums.ALBUM_KEY,
									MediaStore.Audio.Albums.ARTIST
							},
							MediaStore.Audio.Albums.ALBUM + " = ?",
							new String[]{
									getResources().getString(R.string.app_name)
							},

							MediaStore.Audio.Albums.ALBUM_KEY
					);

					if (cursor != null && cursor.moveToFirst()) {
						value.put(MediaStore.Audio.AudioColumns.ALBUM_ID, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
						cursor.close();
					} else {
						if (cursor != null) {
							cursor.close();
						}
						value.put(MediaStore.Audio.AudioColumns.ALBUM, getResources().getString(R.string.app_name));

					}

					value.put(MediaStore.Audio.AudioColumns.DURATION, playbackDuration);

					// Inserts the row, then asks the media scanner to pick it up.
					Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, value);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Scans the external storage root. The empty listener ignores the result.
						MediaScannerConnection.scanFile(Extracting_NowActivity.this, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});
					} else {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					}

					// Hides the progress layout before moving on to the preview.
					decodeViewLayout.setVisibility(View.GONE);

					// Loads the new song by its path and passes that path to the preview screen as
					// newsonguri.
					song = SongLoader.getSongFromPath(path, Extracting_NowActivity.this);

					Intent completeIntent = new Intent(Extracting_NowActivity.this, SongPreviewActivity.class);
					completeIntent.putExtra("newsonguri", song.path);
					startActivity(completeIntent);

					// Closing this screen keeps Back from returning to a finished extraction.
					finish();
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			Toast.makeText(this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Toolbar home goes through onBackPressed, so the cancel dialog also applies here.
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Leaves at once when nothing is running. Otherwise it asks for confirmation before stopping
	 * extraction.
	 */
	@Override
	public void onBackPressed() {

		// Leave directly when no ffmpeg command is running
		if (!ffmpeg.isFFmpegCommandRunning()) {
			// Finish the activity

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			super.onBackPressed();
		} else {
			new MaterialDialog.Builder(this).title(getString(R.string.cancel_extract)).titleColor(getResources().getColor(R.color.colorPrimaryDark)).content(getString(R.string.cancel_extract_msg)).positiveText(getString(R.string.yes)).positiveColor(getResources().getColor(R.color.green)).negativeText(getString(R.string.no)).negativeColor(getResources().getColor(R.color.red)).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					try {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// Stops ffmpeg before deleting, so the process is no longer writing to the
						// output file.
						ffmpeg.killRunningProcesses();
						File file = new File(outputPath);
						if (file.exists()) {
							file.delete();
						}
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					dialog.dismiss();
				}

			}).show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The banner exists only if startExtraction created it, hence the null checks in these
		// lifecycle methods.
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
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}

	}

}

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

import com.github.hiteshsondhi88.libffmpeg.c;
import com.github.hiteshsondhi88.libffmpeg.d;
import com.github.hiteshsondhi88.libffmpeg.j;
import com.github.hiteshsondhi88.libffmpeg.n;
import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.h;

import java.io.File;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jn.app.mp3allinone.c.SongLoader;
import jn.app.mp3allinone.h.Song;
import jn.app.mp3allinone.i.PermissionCallback;
import jn.app.mp3allinone.i.PermissionUtils;
import jn.app.mp3allinone.l.AdHelper;
import jn.app.mp3allinone.l.BitmapLoader;
import jn.app.mp3allinone.l.DeviceUtils;
import jn.app.mp3allinone.l.FontUtils;
import jn.app.mp3allinone.view.CircularSeekBar;

/**
 * Shows progress of an ffmpeg run that copies the audio of inputFile to a new file, then registers
 * that file with the media store and opens SongPreviewActivity on it.
 */
public class Extracting_NowActivity extends AppCompatActivity {

	LinearLayout decodeViewLayout;
	TextView progressCountTextView;
	private TextView songWarningTextView;
	TextView songNameTextView;
	CircularSeekBar seekBar;
	private String fileName, inputFile, fileType;
	long playbackDuration, durationLimit;
	Song song;

	private d ffmpeg;
	private Toolbar toolbar;
	private String durationText = "";
	private LinearLayout mixingNativeLayout;
	private e_2 adView;
	private h interstitialAd;
	private String outputPath;
	private long totalDuration;
	private boolean waitingForAd = false;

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
	 * Devices without runtime permissions skip the check. A denial finishes the activity through
	 * permissionListener.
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


		// Forwarding the result is what makes permissionListener fire.
		PermissionUtils.handleRequestResult(requestCode, grantResults);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the check on interstitialAd passes, the ad is shown and extraction is held back
		// until the ad's close callback runs. waitingForAd stops onCreate from also starting it.
		interstitialAd = MyApplication.getFullScreenAd();
		if (interstitialAd != null && interstitialAd.a.a()) {
			MyApplication.showFullScreenAd();
			waitingForAd = true;

			// Start once the full screen ad has been closed
			interstitialAd.a(new com.google.android.gms.ads.a_2() {
				@Override
				public void c() {
					super.c();

					checkPermissionThenExtract();
				}
			});
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mixing);
		String path = MyApplication.audioConverterDir;
		File folder = new File(path);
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

		// Only start here when no ad is pending; otherwise the ad's close callback starts
		// extraction.
		if (!this.waitingForAd) {
			checkPermissionThenExtract();
			this.waitingForAd = false;

		}
	}

	private void startExtraction() {
		mixingNativeLayout = (LinearLayout) findViewById(R.id.MixingNativeLayout);
		if (AdHelper.shouldShowAds(Extracting_NowActivity.this)) {
			adView = MyApplication.createBannerAd(Extracting_NowActivity.this);
			mixingNativeLayout.addView(adView);
		}
		// If ffmpeg cannot be loaded, a toast is shown but the rest of the method still runs.
		try {
			if (ffmpeg == null) {
				ffmpeg = d.a(this);
			}
			ffmpeg.a(new j() {
				@Override
				public void d() {

				}

				@Override
				public void c() {
					Toast.makeText(Extracting_NowActivity.this,
							Extracting_NowActivity.this.getResources().getString(R.string.device_not_supported), Toast.LENGTH_SHORT)
							.show();
				}
			});
		} catch (com.github.hiteshsondhi88.libffmpeg.a.b e) {
			Toast.makeText(Extracting_NowActivity.this, Extracting_NowActivity.this.getResources().getString(R.string.device_not_supported),
					Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
		}

		if (AdHelper.shouldShowAds(this)) {
			MyApplication.loadSecondFullScreenAd(this);
		}

		try {
			durationLimit = totalDuration;
			playbackDuration = totalDuration;
			// The hours are not wrapped, and minutes and seconds are the remainders, e.g. 3725000
			// ms gives "01:02:05".
			durationText = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(playbackDuration), TimeUnit.MILLISECONDS.toMinutes(playbackDuration)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(playbackDuration)), TimeUnit.MILLISECONDS.toSeconds(playbackDuration)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(playbackDuration)));
		} catch (Exception e) {
		}

		// The seek bar only displays progress; the user cannot drag it.
		seekBar.setIsTouchEnabled(false);

		File folder2 = new File(MyApplication.audioExtracterDir);
		if (!folder2.exists()) {
			folder2.mkdirs();
		}
		String fname = fileName;
		String ending = "." + fileType;
		File f = new File(folder2, fname + ending);

		// Append a counter until the output name is free
		int i = 0;
		// The counter goes right before the extension with no separator, e.g. "song.mp3", then
		// "song1.mp3", then "song2.mp3".
		while (f.exists()) {
			i++;
			f = new File(folder2, fname + i + ending);
		}
		outputPath = f.getAbsolutePath();
		// -vn drops the video stream so only audio is written. The album and artist tags are
		// written into the output file.
		String[] audioFinalParams = new String[]{"-y", "-i", inputFile, "-vn", outputPath, "-preset", "ultrafast", "-hide_banner", "-metadata", "album=MP3-All in one", "-metadata", "artist=Audio Extractor"};
		// Final copies let the callbacks below use them; they hold the values as of this point.
		final String outputPath = this.outputPath;
		final String fileName = this.fileName;

		try {
			ffmpeg.a(audioFinalParams, new c() {

				@Override
				public void b() {

					progressCountTextView.setText("0%");
					seekBar.setProgress(0);
				}

				@Override
				public void b(String message) {

					String temp = message;

					int progress = 100;
					double totalDuration = durationLimit;

					String time = null;

					{
						// Read the current position from the ffmpeg output
						String curTime = new Scanner(temp).findWithinHorizon(Pattern.compile("(?<=time=)[^ ]*"), 0);
						if (curTime != null) {

							time = curTime.trim().replace(" ", "");

							double curDuration = BitmapLoader.parseTime("HH:mm:ss.SS", time);
							// Uses double division, so a zero durationLimit gives no exception.
							// NaN casts to 0, and Infinity casts to Integer.MAX_VALUE, which is
							// then capped to 100.
							progress = (int) (((curDuration / totalDuration) * 100));
							// The reported time can run past the expected total, so progress is
							// capped at 100%.
							if (progress >= 100) {
								progress = 100;
							}

							seekBar.setProgress(progress);
							progressCountTextView.setText(progress + "%");

							// The time label is only updated while the position is below the
							// total, so it never shows a position past the end.
							if (time != null && BitmapLoader.parseTime("HH:mm:ss.SS", time) < durationLimit) {
								songNameTextView.setText(time + "  /  " + BitmapLoader.formatDuration(durationLimit));
							}

						}

					}

				}

				@Override
				public void c(String message) {

				}

				@Override
				public void a() {

				}

				@Override
				public void a(String message) {

					// The output file is treated as complete from here on.
					progressCountTextView.setText("0%");
					seekBar.setProgress(0);

					// Register the created file with the media store

					ContentValues value = new ContentValues();
					long CurrentTime = System.currentTimeMillis();

					String path = outputPath;
					value.put(MediaStore.MediaColumns.TITLE, fileName);
					// DATE_ADDED is in seconds, e.g. 1700000000123 ms is stored as 1700000000.
					value.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (CurrentTime / 1000));
					value.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
					value.put(MediaStore.MediaColumns.DATA, path);
					value.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
					value.put(MediaStore.Audio.AudioColumns.ARTIST, "Audio Extractor");
					// Reuses an existing album named after the app if there is one; otherwise the
					// album name is set as text. The cursor is closed on both paths.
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

					// The stored duration is the input's total, not one measured from the output.
					value.put(MediaStore.Audio.AudioColumns.DURATION, playbackDuration);

					Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, value);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

					// From API 14 the whole external storage root is rescanned. Older versions get
					// a MEDIA_MOUNTED broadcast instead.
					if (Build.VERSION.SDK_INT >= 14) {
						MediaScannerConnection.scanFile(Extracting_NowActivity.this, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});
					} else {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					}

					decodeViewLayout.setVisibility(View.GONE);

					// The song is looked up by path after the insert above, so the preview gets
					// its uri.
					song = SongLoader.getSongFromPath(path, Extracting_NowActivity.this);

					Intent completeIntent = new Intent(Extracting_NowActivity.this, SongPreviewActivity.class);
					completeIntent.putExtra("newsonguri", song.uri);
					startActivity(completeIntent);

					// Finishing here means Back from the preview does not return to this progress
					// screen.
					finish();
				}
			});
		} catch (com.github.hiteshsondhi88.libffmpeg.a.a_2 e) {
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Home goes through onBackPressed so it gets the same cancel confirmation.
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onBackPressed() {

		// Leave directly when no ffmpeg command is running
		if (!(ffmpeg.a != null && !n.b(ffmpeg.a.a))) {
			// Finish the activity

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			super.onBackPressed();
		} else {
			// "Yes" stops the run, removes the partial output and finishes the activity; "No" just
			// closes the dialog.
			new com.afollestad.materialdialogs.f.a_2(this).a(getString(R.string.cancel_extract)).a(getResources().getColor(R.color.colorPrimaryDark)).b(getString(R.string.cancel_extract_msg)).c(getString(R.string.yes)).b(getResources().getColor(R.color.green)).d(getString(R.string.no)).c(getResources().getColor(R.color.red)).a(new com.afollestad.materialdialogs.f.j() {
				@Override
				public void a(com.afollestad.materialdialogs.f dialog) {
					try {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// The command is stopped before the file is deleted, so ffmpeg is no
						// longer writing to it.
						ffmpeg.a();
						File file = new File(outputPath);
						if (file.exists()) {
							file.delete();
						}
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).b(new com.afollestad.materialdialogs.f.j() {
				@Override
				public void a(com.afollestad.materialdialogs.f dialog) {
					dialog.dismiss();
				}

			}).c();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// adView is null when ads were not shown, so the banner calls are skipped.
		if (adView != null) {
			adView.a();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (adView != null) {
			adView.b();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.c();
		}

	}

}

/*
 * Plays the song passed in the intent and lets the user pick a split point, then cuts the file
 * into two parts at that point with one FFmpeg run. The split seek bar, the one-second step
 * buttons and seekTo keep the split label, the playback bar and the player position in step. The
 * play/pause button and progressUpdater drive playback through the single mediaPlayer field and
 * the paused flag. Pressing split releases the player, builds both output paths and runs FFmpeg;
 * on success both files go through scanFile, and the second scan's callback shows the success
 * dialog and closes the screen. The FFmpeg binary is loaded at the end of onCreate, and a load
 * failure shows a dialog that finishes the activity.
 */
package jn.app.mp3allinone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;

public class AudioSplitterActivity extends AppCompatActivity {

    /**
     * Obtained and loaded at the end of onCreate, after all listeners are attached; only the split
     * button handler uses it, and only when clicked.
     */
    private FFmpeg ffmpeg;
    private AudioManager audioManager;
    /**
     * Null before the first playback and after split, back or destroy release it; startPlayback
     * replaces it with a new instance each time it runs.
     */
    private MediaPlayer mediaPlayer;
    private Song songModel;
    private ImageView albumArt, playPauseImage, splitUpImage, splitDownImage;
    private TextView totalTimeText, currentTimeText, cancelText, splitNowText, splitDurationText,splitPointLabel;
    private SeekBar musicSeekBar, splitSeekBar;
    /**
     * Set only by pause(); it tells the play/pause handler to resume the existing player instead
     * of building a new one, and is cleared whenever the player is released.
     */
    private boolean paused;
    private Toolbar toolbar;
    /**
     * Created on each split click and dismissed either by the FFmpeg failure handler or by the
     * second file's scan callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Passed to every requestAudioFocus call here; only a permanent loss pauses playback, and
     * transient losses are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mediaPlayer!=null) {
                pause();
            }
        }
    };

    /**
     * Client for the first output file; it only logs, because the second file's client does the
     * user-facing work.
     */
    MediaScannerConnection.MediaScannerConnectionClient logScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {


        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.i("ExternalStorage", "Scanned " + path);
            Log.i("ExternalStorage", "-> uri=" + uri);
        }
    };

    /**
     * Client for the second output file, so the success dialog appears once per split, after that
     * file has been scanned.
     */
    MediaScannerConnection.MediaScannerConnectionClient scanAndShowClient
            = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {


        }

        @Override
        public void onScanCompleted(String path, final Uri uri) {
            Log.i("ExternalStorage", "Scanned " + path);
            Log.i("ExternalStorage", "-> uri=" + uri);

            // Dialogs and views may only be touched on the UI thread, so the dialog work is posted
            // there from the scan callback.
            AudioSplitterActivity.this.runOnUiThread(new Runnable(){
                public void run() {
                    // When the screen is already closing, for example after back was pressed
                    // during the split, no dialog is built.
                    if (!AudioSplitterActivity.this.isFinishing()) {
                        // show a dialog here for confirmation that split is correct
                        // after ok finish
                        progressDialog.dismiss();


                        final Dialog dialog = new Dialog(AudioSplitterActivity.this, R.style.NewDialog);
                        dialog.setContentView(R.layout.app_message_dialog);
                        // The dialog layout is stretched to fill the whole window.
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        TextView headerText = (TextView) dialog.findViewById(R.id.header);
                        TextView messageText = (TextView) dialog.findViewById(R.id.msgtext);
                        Button okButton = (Button) dialog.findViewById(R.id.okbtnindialog);


                        FontUtils.setFont(headerText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                        FontUtils.setFont(messageText, "HelveticaNeue Light.ttf");
                        FontUtils.setFont(okButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                        FontUtils.setFont(messageText, "HelveticaNeue Light.ttf");
                        messageText.setText(""+AudioSplitterActivity.this.getResources().getString(R.string.sucess_message));

                        dialog.show();

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                // The screen closes only once the user confirms the message with
                                // OK.
                                AudioSplitterActivity.this.finish();

                            }
                        });



                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_splitter);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {

            toolbar.setTitle(getResources().getString(R.string.audio_splitter));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

        }

        // get song model from Intent
        songModel = getIntent().getParcelableExtra("songmodel");

        albumArt = (ImageView) findViewById(R.id.AudioAlbumArt);
        musicSeekBar = (SeekBar) findViewById(R.id.MusicProgressSeekbar);
        currentTimeText = (TextView) findViewById(R.id.currentplaytime);
        cancelText = (TextView) findViewById(R.id.CancelTextView);
        totalTimeText = (TextView) findViewById(R.id.totaltime);
        playPauseImage = (ImageView) findViewById(R.id.PlayPauseImageView);
        splitDurationText = (TextView) findViewById(R.id.SplitDurationTextview);
        splitNowText = (TextView) findViewById(R.id.SplitAudionowTextView);
        splitDownImage = (ImageView) findViewById(R.id.SplitDownImageView);
        splitUpImage = (ImageView) findViewById(R.id.SplitUpImageView);
        splitSeekBar = (SeekBar) findViewById(R.id.SplitProgressSeekbar);
        splitPointLabel = (TextView) findViewById(R.id.SplitPointLableTextView);

        FontUtils.setFont(totalTimeText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(currentTimeText, "HelveticaNeue Light.ttf");

        FontUtils.setFont(splitPointLabel,"HelveticaNeue Light.ttf");

        FontUtils.setFont(splitNowText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancelText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //initialize SeekBar
        splitSeekBar.setMax(songModel.duration);
        // The split bar works in milliseconds, with its maximum set to the song duration, and
        // starts at the middle: a duration of 240000 gives progress 120000 and the label 02:00.
        splitSeekBar.setProgress(songModel.duration/2);

        splitDurationText.setText(""+formatTime((long)songModel.duration /2));


        splitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags are forwarded; the step buttons call seekTo themselves before calling
                // setProgress, so forwarding programmatic changes would seek twice.
                if(fromUser){

                    AudioSplitterActivity.this.seekTo(progress);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel goes through onBackPressed so the player is stopped and released before
                // the screen closes.
                AudioSplitterActivity.this.onBackPressed();

            }
        });

        // Moves the split point back by 1000 ms: progress 120000 becomes 119000; seekTo updates
        // the label, the playback bar and the player, then the split bar is set to the same value.
        splitDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String splitpoint = String.valueOf(splitSeekBar.getProgress());

                try {
                    if(!splitpoint.isEmpty()&&!splitpoint.isEmpty()){

                        long splitindex = Long.parseLong(splitpoint);
                        if(splitindex>0){

                            splitindex-=1000;
                            AudioSplitterActivity.this.seekTo(splitindex);
                            splitSeekBar.setProgress((int) splitindex);
                        }
                    }
                }catch (IllegalArgumentException e){


                }

            }
        });

        // Moves the split point forward by 1000 ms; the duration check happens before the
        // addition, so with duration 240000, progress 239500 passes and becomes 240500.
        splitUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String splitpoint = String.valueOf(splitSeekBar.getProgress());
                try {
                    if(!splitpoint.isEmpty()&&!splitpoint.isEmpty()){

                        long splitindex = Long.parseLong(splitpoint);
                        if(splitindex<songModel.duration){

                            splitindex+=1000;
                            AudioSplitterActivity.this.seekTo(splitindex);
                            splitSeekBar.setProgress((int) splitindex);
                        }
                    }
                }catch (IllegalArgumentException e){


                }

            }
        });


        // Album art is loaded from the song's album id; any exception is only logged, so missing
        // art does not stop the rest of setup.
        try {
            Glide.with(AudioSplitterActivity.this)
                    .load(DeviceUtils.getAlbumArtUri(AudioSplitterActivity.this.songModel.albumId).toString())
                    .asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .into(albumArt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // User drags on the playback bar only move the player; they do not change the
                // split point.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }

            }
        });



        playPauseImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three cases when not paused: an existing player that has stopped playing (for
                // example at the end of the track) is released and replaced by a new one that
                // starts from the beginning; a playing player is paused; with no player, a new one
                // is started.
                if (!paused) {
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.release();
                            startPlayback();
                        } else {
                            pause();
                            audioManager.requestAudioFocus(afChangeListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        }
                    } else {
                        startPlayback();
                    }
                } else {

                    // Resuming reuses the paused player, which keeps its position.
                    audioManager.requestAudioFocus(afChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    mediaPlayer.start();
                    paused = false;
                    // progressUpdater stops reposting itself while the player is not playing, so
                    // resuming must post it again.
                    musicSeekBar.postDelayed(progressUpdater, 1000);
                    playPauseImage.setImageResource(R.drawable.ic_paus_player);
                }
            }
        });


        AudioSplitterActivity.this.totalTimeText.setText(formatTime((long) songModel.duration));

        splitNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A new progress dialog is built and shown on each click.
                progressDialog = new ProgressDialog(AudioSplitterActivity.this);
                progressDialog.setMessage("Please Wait....");

                progressDialog.show();

                // Stops the progress loop and releases the player before FFmpeg reads the file;
                // with mediaPlayer null, the play button afterwards builds a fresh player.
                musicSeekBar.removeCallbacks(progressUpdater);
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    paused = false;
                }

                String extension;
                try {
                    // Takes the text from the last dot, dot included: "/music/song.mp3" gives
                    // ".mp3". With no dot, lastIndexOf returns -1 and substring throws, so ".mp3"
                    // is used instead.
                    extension = songModel.path.substring(songModel.path.lastIndexOf("."), songModel.path.length());

                } catch (IndexOutOfBoundsException e) {

                    extension = ".mp3";
                    e.printStackTrace();

                }

                // buildOutputPath keeps only letters and digits, so the title "My Song" gives
                // MySongMp3allInOne1 and MySongMp3allInOne2 with the source extension inside
                // audioSplitterDir.
                final String firstFile = buildOutputPath(MyApplication.audioSplitterDir, songModel.title + "_Mp3allInOne_1", extension);
                final String secondFile = buildOutputPath(MyApplication.audioSplitterDir, songModel.title + "_Mp3allInOne_2", extension);


                String splittime = String.valueOf(splitSeekBar.getProgress());


                // One FFmpeg run writes both outputs. Options before firstFile apply to it, with
                // -t keeping everything up to the split point; options before secondFile apply to
                // it, with -ss starting at the split point. -y overwrites existing files, copy
                // avoids re-encoding, -map_metadata 0 copies the input tags, and each part gets
                // its own title tag. The time comes from formatTime, so sub-second parts are
                // dropped: 125700 ms becomes 02:05.
                String[] cmd = new String[]{"-y", "-i", songModel.path,
                        "-t", "" + AudioSplitterActivity.this.formatTime(Long.valueOf(splittime)),
                        "-c", "copy", "-map_metadata", "0","-metadata","title="+songModel.title+" Mp3allInOne_1",
                        firstFile,
                        "-ss", ""+AudioSplitterActivity.this.formatTime(Long.valueOf(splittime)), "-codec", "copy", "-map_metadata", "0",
                        "-metadata","title="+songModel.title+" Mp3allInOne_2", secondFile};
                try {

                    ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onFinish() {

                        }

                        @Override
                        public void onProgress(String s) {

                        }

                        @Override
                        public void onFailure(String s) {
                            // On failure the wait dialog closes and a toast reports it; the screen
                            // stays open, but the player has already been released.
                            progressDialog.dismiss();
                            Toast.makeText(AudioSplitterActivity.this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String s) {

                            // Both outputs are scanned, but only the second one's client shows the
                            // success dialog and closes the screen.
                            AudioSplitterActivity.scanFile(AudioSplitterActivity.this, firstFile, logScanClient);
                            AudioSplitterActivity.scanFile(AudioSplitterActivity.this, secondFile, scanAndShowClient);

                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {


                }

            }
        });



        // Playback begins as soon as the screen opens.
        startPlayback();

        try {

            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(this);
            }

            // onFailure() and FFmpegNotSupportedException both lead to the not-supported dialog,
            // which closes the screen. onSuccess() only logs.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    // A failed binary load leads to the dialog whose OK button closes the screen.
                    showNotSupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("ACA", "ffmpeg : correct Loaded");

                }
            });
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedDialog();
        } catch (Exception e) {
            Log.d("ACA", "EXception no controlada : " + e);
        }
    }

    /**
     * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out of
     * it.
     */
    final void showNotSupportedDialog() {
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
     * Takes a Number so that both the int progress from drags and the long values from the step
     * buttons fit. The value is parsed as a long for the split label and as an int for the
     * playback bar and the player; a playing track is paused at the new point.
     */
    public final void seekTo(Number time) {

        String s = String.valueOf(time);
        splitDurationText.setText(""+formatTime(Long.valueOf(s)));
        int seektime= Integer.parseInt(s);
        musicSeekBar.setProgress(seektime);

        if (mediaPlayer != null) {

            mediaPlayer.seekTo(seektime);

            // Reads back the player's actual position for the current-time label instead of
            // reusing the requested time.
            currentTimeText.setText(formatTime((long)mediaPlayer.getCurrentPosition()));
            if (mediaPlayer.isPlaying()) {
                pause();

                playPauseImage.setImageResource(R.drawable.ic_play);
            }
        }
    }

    /**
     * Asks the system to index a new file in two ways: the scan broadcast, and
     * MediaScannerConnection, whose client gets onScanCompleted. Before KitKat the broadcast
     * carries a file URI; from KitKat on it carries a FileProvider content URI under the authority
     * "<package>.fileprovider", and getUriForFile throws when no provider root covers the path.
     */
    public static void scanFile(final Context context, final String path, MediaScannerConnection.MediaScannerConnectionClient client) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(intent);
            MediaScannerConnection.scanFile(context, new String[]{path}, null, client);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(path)));
            context.sendBroadcast(intent);

            MediaScannerConnection.scanFile(context, new String[]{path}, null, client);

        }
    }


    /**
     * Creates the folder if it is missing, keeps only letters and digits of the name, appends the
     * extension and returns the absolute path. For example, the folder "/sdcard/Split" with the
     * name "A b!_1" and ".mp3" gives "/sdcard/Split/Ab1.mp3".
     */
    private static String buildOutputPath(String fatherFolderPath, String outputFileName, String outputFormat) {

        File folder = new File(fatherFolderPath);

        if (!folder.exists()) {

            folder.mkdirs();

        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < outputFileName.length(); i++) {

            char ch = outputFileName.charAt(i);

            if (Character.isLetterOrDigit(ch)) {

                sb.append(ch);
            }

        }

        outputFileName = sb.toString().replaceAll(" ", "_");

        File outputFile = new File(folder, outputFileName + outputFormat);

        return outputFile.getAbsolutePath();
    }

    /**
     * Assumes mediaPlayer is not null; the focus listener checks this before calling, and seekTo
     * calls it only when mediaPlayer is not null.
     */
    public final void pause() {
        paused = true;
        playPauseImage.setImageResource(R.drawable.ic_play_player);
        mediaPlayer.pause();
    }



    /**
     * Runs once a second while the player is playing: it reposts itself first, then copies the
     * position to the playback bar and the time label. When the player is not playing, the loop
     * ends; when mediaPlayer is null, it ends without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {

                    musicSeekBar.postDelayed(progressUpdater, 1000);

                    musicSeekBar.setProgress(mediaPlayer.getCurrentPosition());

                    currentTimeText.setText(formatTime((long)mediaPlayer.getCurrentPosition()));

                } else {
                    musicSeekBar.removeCallbacks(progressUpdater);
                }
            }
        }
    };

    /**
     * Builds a fresh player, posts the progress loop, resets the playback bar to the song
     * duration, then sets the data source and prepares. The prepared listener starts playback.
     */
    private void startPlayback() {
        mediaPlayer = createMediaPlayer(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Removing before posting keeps a single progress loop running when playback restarts.
        musicSeekBar.removeCallbacks(progressUpdater);

        musicSeekBar.postDelayed(progressUpdater, 1000);
        musicSeekBar.setProgress(0);
        playPauseImage.setImageResource(R.drawable.ic_paus_player);


        musicSeekBar.setMax(songModel.duration);


        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });


        try {
            mediaPlayer.setDataSource(songModel.path);
            mediaPlayer.prepare();
            audioManager.requestAudioFocus(afChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request transient focus.
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);


        } catch (Exception e) {
            // A bad path or an unsupported file is only logged; the player is left unprepared, and
            // the progress loop ends on its first run.
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }

    }

    /**
     * On KitKat and later, reflection builds a SubtitleController with a null time provider and
     * listener. It then puts a Handler bound to the calling thread into the controller's private
     * mHandler and passes the controller to setSubtitleAnchor with a null anchor. Any reflection
     * failure is swallowed, and the plain player is returned.
     */
    private static MediaPlayer createMediaPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // attach a SubtitleController with a Handler as the player's subtitle anchor via reflection
            try {
                Class<?> timeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class<?> controllerClass = Class.forName("android.media.SubtitleController");
                Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");
                Constructor<?> controllerConstructor = controllerClass.getConstructor(new Class[]{Context.class, timeProviderClass, listenerClass});
                Object subtitleController = controllerConstructor.newInstance(context, null, null);
                Field f = controllerClass.getDeclaredField("mHandler");
                f.setAccessible(true);
                try {
                    f.set(subtitleController, new Handler());
                } catch (IllegalAccessException e) {
                    return mediaPlayer;
                } finally {
                    // The field's accessibility flag is reset whether or not the set succeeded.
                    f.setAccessible(false);
                }
                Method m = mediaPlayer.getClass().getMethod("setSubtitleAnchor", new Class[]{controllerClass, anchorClass});
                m.invoke(mediaPlayer, subtitleController, null);
            } catch (Exception e) {
            }
        }
        return mediaPlayer;
    }


    @Override
    public void onBackPressed() {
        // The loop is removed first so it cannot run against a released player; nulling the field
        // makes later handlers see that there is no player.
        musicSeekBar.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            paused = false;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any other way out than back (rotation, OK on the not-supported dialog) releases the
        // player here.
        musicSeekBar.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed so that it releases the player the same way
        // the back button does; other items go to the default handling.
        boolean item_clicked = true;
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                item_clicked = super.onOptionsItemSelected(item);
        }
        return item_clicked;
    }


    /**
     * Drops the milliseconds and wraps hours at 24; the hours field appears only when it is not
     * zero. For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, which is 01:02:05,
     * while 125700 ms gives 02:05.
     */
    public static String formatTime(Long millis) {
        String output = "00:00";

        long seconds = millis / 1000;
        seconds = seconds % 60;

        long minutes = millis / (60 * 1000) % 60;
        long hours = millis / (60 * 60 * 1000) % 24;

        if (hours == 0) {
            output = String.format("%02d:%02d", minutes, seconds);
        } else if (hours != 0) {
            output = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        return output;
    }


}

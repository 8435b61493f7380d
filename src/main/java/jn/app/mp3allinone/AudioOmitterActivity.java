/*
 * Plays a song and lets the user choose a span of it with a two-thumb range seekbar, then writes
 * out the audio before and after that span so the span itself is left out. The thumbs move by
 * dragging or in one-second steps from four buttons. Every move seeks the player to the span start
 * and updates the labels. On save, ffmpeg stream-copies the head (up to the start) and the tail
 * (from the end) into two temp files. Each file is media-scanned in turn and loaded as a Song,
 * then both paths, their summed duration, the chosen name and the save type go to
 * AudioOmitNowProgressActivity. The playback fields (mediaPlayer, paused, progressUpdater) are
 * shared by the play button, the range handlers and every teardown path.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.listener.OnRangeChangeListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.view.CrystalRangeSeekbar;

public class AudioOmitterActivity extends AppCompatActivity {
    /**
     * The song being edited, read from the intent in onCreate; its duration (milliseconds) bounds
     * both seekbars and its path feeds the player and ffmpeg.
     */
    private Song songModel;

    private ImageView albumArt;
    private SeekBar progressSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageView playPauseImage;


    private TextView leftDurationText;
    private TextView rightDurationText;
    private TextView muteNowText;

    private LinearLayout topBannerLayout;
    private AdView adView;

    private ImageView minusStartImage;
    private ImageView plusStartImage;
    private ImageView minusEndImage;
    private ImageView plusEndImage;
    /**
     * Holds the span to omit in milliseconds; its selected values are read as Numbers and unboxed
     * as Long throughout this class.
     */
    private CrystalRangeSeekbar rangeSeekBar;

    /**
     * Null whenever no player exists; every release path also sets it to null so later checks stay
     * valid.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only between pausePlayback and the play button's resume branch; the play button relies
     * on it to resume the existing player instead of building a new one.
     */
    private boolean paused;

    private AudioManager audioManager;

    /**
     * Obtained and loaded in onCreate; omitAudio runs its command on this instance.
     */
    private FFmpeg ffmpeg;

    private Toolbar toolbar;
    private TextView mutePointLabel;
    private TextView cancelText;

    /**
     * Only a permanent focus loss pauses playback; transient losses and focus regains are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (mediaPlayer != null) {
                    pausePlayback();
                }
            }
        }
    };
    /**
     * Created by omitAudio and dismissed on every ffmpeg or scan outcome.
     */
    ProgressDialog progressDialog;
    /**
     * Ticks once a second while the player runs and copies its position into the progress bar and
     * time label; it stops itself the first tick it finds playback paused or finished.
     */
    private Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            if(mediaPlayer!=null){
                if(mediaPlayer.isPlaying()){
                    // Reposting before the UI update keeps the tick going on the same one-second
                    // period.
                    progressSeekBar.postDelayed(progressUpdater,1000);
                    progressSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                    currentTimeText.setText(formatTime(Long.valueOf(mediaPlayer.getCurrentPosition())));
                }else{
                    // Clearing pending posts here means a later postDelayed from the play button
                    // starts a single fresh chain.
                    progressSeekBar.removeCallbacks(progressUpdater);
                }


            }
        }
    };

    /**
     * Builds the screen, wires every control, starts playback at once and loads the ffmpeg binary
     * last, so the play controls work even before the binary is ready.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_audio_mutter);

        toolbar= (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!= null){
            toolbar.setTitle(getResources().getString(R.string.audio_omit));
            setSupportActionBar(toolbar);

            if(getSupportActionBar()!=null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        // songModel is dereferenced a few lines below for its duration, so this extra must be
        // present.
        songModel = this.getIntent().getParcelableExtra("songmodel");



        albumArt = (ImageView) findViewById(R.id.AudioAlbumArt);

        progressSeekBar= (SeekBar) findViewById(R.id.MusicProgressSeekbar);
        currentTimeText= (TextView) findViewById(R.id.currentplaytime);
        cancelText= (TextView) findViewById(R.id.CancelTextView);
        totalTimeText= (TextView) findViewById(R.id.totaltime);
        playPauseImage= (ImageView) findViewById(R.id.PlayPauseImageView);
        mutePointLabel= (TextView) findViewById(R.id.MutePointLableTextView);

        leftDurationText= (TextView) findViewById(R.id.LeftDurationTextview);
        rightDurationText= (TextView) findViewById(R.id.RightDurationTextview);
        muteNowText= (TextView) findViewById(R.id.MuteAudionowTextView);

        topBannerLayout= (LinearLayout) findViewById(R.id.TopbannerLayout);
        // The banner is only created with network access, which is why the lifecycle methods
        // null-check adView.
        if(MyApplication.isNetworkAvailable(this)){
            adView = MyApplication.createBannerAd(this);
            topBannerLayout.addView(adView);
        }

        minusStartImage= (ImageView) findViewById(R.id.MinusStartImageView);
        plusStartImage= (ImageView) findViewById(R.id.PlusStartImageView);
        minusEndImage= (ImageView) findViewById(R.id.MinusEndImageView);
        plusEndImage= (ImageView) findViewById(R.id.PlusEndImageView);

        rangeSeekBar= (CrystalRangeSeekbar) findViewById(R.id.MuteProgressSeekbar);
        rangeSeekBar.setMinValue(0.0F);
        // Makes the full song the initial span, e.g. 0 to 215000 for a 3:35 track.
        rangeSeekBar.absoluteMaxValue = rangeSeekBar.maxValue = songModel.duration;

        leftDurationText.setText(formatTime(0L));
        rightDurationText.setText(formatTime((long) songModel.duration));


        FontUtils.setFont(totalTimeText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(currentTimeText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(mutePointLabel,"HelveticaNeue Light.ttf");
        FontUtils.setFont(leftDurationText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(rightDurationText,"HelveticaNeue Light.ttf");

        FontUtils.setFont(muteNowText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancelText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        try {

            Glide.with(this)
                    .load(DeviceUtils.getAlbumArtUri(songModel.albumId).toString())
                    .asBitmap()
                    .centerCrop().dontAnimate()
                    .into(this.albumArt);
        } catch (Exception e) {
            e.printStackTrace();
        }



        audioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Moves the span start one second earlier, as long as it is above zero; e.g. a start of
        // 5000 becomes 4000.
        minusStartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minVal = String.valueOf(rangeSeekBar.getSelectedMinValue());
                String maxVal = String.valueOf(rangeSeekBar.getSelectedMaxValue());


                // Any value that does not parse as a whole number throws NumberFormatException, a
                // subclass of IllegalArgumentException, and the click is silently dropped by the
                // catch below.
                if (minVal.isEmpty() || maxVal.isEmpty())
                    return;

                try {
                    long min = Long.parseLong(minVal);
                    long max = Long.parseLong(maxVal);

                    if (min > 0) {
                        // updateRangeLabels also seeks to the current start and pauses, so each
                        // step leaves the player paused at the span start.
                        updateRangeLabels(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                        rangeSeekBar.setMinStartValue(Long.valueOf(min - 1000)).setMaxStartValue(max).apply();
                    }

                } catch (IllegalArgumentException e) {

                }

            }
        });



        // Only user drags seek the player; the progress set by progressUpdater reports fromUser
        // false, so it does not seek back into itself.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && mediaPlayer!=null){
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Moves the span start one second later only while it is more than two seconds before the
        // end; e.g. start 3000 and end 6000 gives 4000, and a second click is refused since 4000
        // is not below 4000.
        plusStartImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minVal = String.valueOf(rangeSeekBar.getSelectedMinValue());
                String maxVal = String.valueOf(rangeSeekBar.getSelectedMaxValue());


                if (minVal.isEmpty() || maxVal.isEmpty())
                    return;

                try {
                    long min = Long.parseLong(minVal);
                    long max = Long.parseLong(maxVal);

                    if (min < max - 2000) {
                        updateRangeLabels(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                        rangeSeekBar.setMinStartValue(Long.valueOf(min + 1000)).setMaxStartValue(max).apply();
                    }

                } catch (IllegalArgumentException e) {

                }

            }
        });

        // Moves the span end one second later while the current end is within the song duration.
        plusEndImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minVal = String.valueOf(rangeSeekBar.getSelectedMinValue());
                String maxVal = String.valueOf(rangeSeekBar.getSelectedMaxValue());


                if (minVal.isEmpty() || maxVal.isEmpty())
                    return;

                try {
                    long min = Long.parseLong(minVal);
                    long max = Long.parseLong(maxVal);

                    if (max <= songModel.duration ) {
                        updateRangeLabels(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                        rangeSeekBar.setMaxStartValue(Long.valueOf(max + 1000)).setMinStartValue(min).apply();
                    }

                } catch (IllegalArgumentException e) {

                }
            }
        });

        // Moves the span end one second earlier only while it is more than two seconds past the
        // start; e.g. start 1000 and end 4000 gives 3000, then stops.
        minusEndImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String minVal = String.valueOf(rangeSeekBar.getSelectedMinValue());
                String maxVal = String.valueOf(rangeSeekBar.getSelectedMaxValue());


                if (minVal.isEmpty() || maxVal.isEmpty())
                    return;

                try {
                    long min = Long.parseLong(minVal);
                    long max = Long.parseLong(maxVal);

                    if (max > min + 2000) {
                        updateRangeLabels(rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
                        rangeSeekBar.setMaxStartValue(Long.valueOf(max - 1000)).setMinStartValue(min).apply();


                    }

                } catch (IllegalArgumentException e) {

                }
            }
        });

        // Toggles playback; the paused flag separates resuming a paused player from starting or
        // stopping one.
        playPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If not paused, a player that exists but is not playing (such as one that reached
                // the end) is released and replaced by a fresh one from the start; a playing one
                // is paused and gives up audio focus.
                if(!paused){

                    if(mediaPlayer!=null){
                        if(!mediaPlayer.isPlaying()){
                            mediaPlayer.release();
                            startPlayback();
                        }else{
                            pausePlayback();
                            audioManager.abandonAudioFocus(audioFocusListener);
                        }
                    }else{
                        startPlayback();
                    }

                } else {
                    // Resume branch: focus is requested again because pausing from this button
                    // abandoned it, and the updater chain is restarted since it stopped itself
                    // while paused.
                    audioManager.requestAudioFocus(audioFocusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    mediaPlayer.start();
                    paused=false;

                    progressSeekBar.postDelayed(progressUpdater, 1000);
                    playPauseImage.setImageResource(R.drawable.ic_paus_player);
                }
            }
        });

        // Dragging either thumb updates both labels and seeks the player to the span start so the
        // user hears where the kept head ends.
        rangeSeekBar.setOnRangeSeekbarChangeListener(new OnRangeChangeListener() {
            @Override
            public void onRangeChanged(Number minValue, Number maxValue) {
                // These unboxing casts require the bar to report Long values; any other Number
                // type would throw ClassCastException.
                long min = (long) minValue;
                long max = (long) maxValue;

                leftDurationText.setText(formatTime(min));
                rightDurationText.setText(formatTime(max));

                if (mediaPlayer != null) {

                    mediaPlayer.seekTo((int) min);
                    progressSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                    currentTimeText.setText(formatTime(Long.valueOf(mediaPlayer.getCurrentPosition())));

                }

            }
        });

        totalTimeText.setText(formatTime((long) songModel.duration));
        // Playback starts as soon as the screen opens; startPlayback uses views and songModel,
        // which are already set above.
        startPlayback();

        if(AdHelper.canShowAds(this))
            MyApplication.loadFullScreenAd(this);

        // Opens the save dialog; only after a non-empty name is confirmed does omitAudio stop the
        // player and run ffmpeg.
        muteNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final Dialog dialog=new Dialog(AudioOmitterActivity.this, R.style.PlayerDialog);
                dialog.setContentView(R.layout.file_savedialog);

                final TextView viewTitle = (TextView) dialog.findViewById(R.id.appsaveDialogtitle);
                final TextView goalText = (TextView) dialog.findViewById(R.id.useas);


                final EditText fileNameEdittext = (EditText) dialog.findViewById(R.id.filename);
                // Pre-fills a generated name that the user may edit; an edit that trims to empty
                // is rejected on save.
                fileNameEdittext.setText(DeviceUtils.generateFileName(" omit "));
                final Spinner goalSpinner = (Spinner) dialog.findViewById(R.id.ringtone_type);
                final TextView errorTextView = (TextView) dialog.findViewById(R.id.mp3CutnameError);
                TextView saveTextView = (TextView) dialog.findViewById(R.id.save);
                TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel);
                LinearLayout yesLayout = (LinearLayout) dialog.findViewById(R.id.linear_yes);
                LinearLayout noLayout = (LinearLayout) dialog.findViewById(R.id.linear_no);


                FontUtils.setFont(fileNameEdittext, "HelveticaNeue Light.ttf");
                FontUtils.setFont(errorTextView, "HelveticaNeue Light.ttf");
                FontUtils.setFont(viewTitle, "HelveticaNeue Light.ttf");
                FontUtils.setFont(goalText, "HelveticaNeue Light.ttf");

                FontUtils.setFont(cancelTextView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(saveTextView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.bindErrorView(fileNameEdittext, errorTextView);

                // Four save types in this order; the selected item's display text itself is passed
                // on as the save type, not its position.
                ArrayList<String> spinnerlist = new ArrayList<>();

                spinnerlist.add(getResources().getString(R.string.type_music));
                spinnerlist.add(getResources().getString(R.string.type_alarm));
                spinnerlist.add(getResources().getString(R.string.type_notification));
                spinnerlist.add(getResources().getString(R.string.type_ringtone));

                // Both overrides apply the light font to the closed spinner view and to every
                // drop-down row.
                ArrayAdapter<String> goalSpinnerAdapter = new ArrayAdapter<String>(AudioOmitterActivity.this, R.layout.spinner_default_view, spinnerlist) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        FontUtils.setFont(v, "HelveticaNeue Light.ttf");
                        return v;
                    }

                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        FontUtils.setFont(v, "HelveticaNeue Light.ttf");
                        return v;
                    }
                };

                goalSpinnerAdapter.setDropDownViewResource(R.layout.spinner_layout);
                goalSpinner.setAdapter(goalSpinnerAdapter);

                noLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                yesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String filename = fileNameEdittext.getText().toString().trim();
                        // Whitespace-only names trim to empty and take the error branch, leaving
                        // the dialog open with focus back on the name field.
                        String savetype = goalSpinner.getSelectedItem().toString();

                        if (filename.length() != 0) {
                            dialog.dismiss();

                            omitAudio(AudioOmitterActivity.this,filename,savetype);
                        } else {
                            errorTextView.setText(getResources().getString(R.string.enter_track_name));
                            fileNameEdittext.requestFocus();
                        }
                    }
                });
                dialog.show();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // getInstance is called only once per activity instance; loadBinary reports back
        // asynchronously through the handler below.
        try{
            if (ffmpeg == null) {
                ffmpeg =FFmpeg.getInstance(this);
            }
            // A load failure and an unsupported device both lead to the same dialog, which closes
            // this screen.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("ACA","ffmpeg : correct Loaded");
                }
            });
        }catch (FFmpegNotSupportedException e){
            showUnsupportedDialog();
        }catch (Exception e){
            Log.d("ACA","EXception no controlada : " + e);
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is OK, which finishes the activity.
     */
    void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.not_supported))
                .setMessage(getString(R.string.device_not_supported))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioOmitterActivity.this.finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Shows the given values on the two labels, then seeks to the bar's current start and pauses
     * playback if a player exists.
     */
    public void updateRangeLabels(Number minValue, Number maxValue) {
        long min = (long) minValue;
        long max = (long) maxValue;

        leftDurationText.setText(formatTime(min));
        rightDurationText.setText(formatTime(max));

        // The start is read again from the bar here rather than taken from the argument.
        min = (long) this.rangeSeekBar.getSelectedMinValue();

        if (this.mediaPlayer != null) {

            this.mediaPlayer.seekTo((int) min);
            this.progressSeekBar.setProgress(this.mediaPlayer.getCurrentPosition());
            this.currentTimeText.setText(formatTime(Long.valueOf(this.mediaPlayer.getCurrentPosition())));
            pausePlayback();
        }


    }

    /**
     * Static entry point that takes the activity explicitly, so every field access goes through
     * it; it tears down playback, builds two output paths and runs one ffmpeg command that writes
     * both parts.
     */
    static void omitAudio(final AudioOmitterActivity activity, final String fileName, final String saveAs) {

        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setMessage("Please Wait....");
        activity.progressDialog.show();

        final ArrayList<Song> parts = new ArrayList<>();
        // Stops the progress ticks before the player is released so no tick touches a released
        // player.
        activity.progressSeekBar.removeCallbacks(activity.progressUpdater);

        // Releasing the player here and resetting paused means the play button later builds a new
        // player instead of resuming a released one.
        if (activity.mediaPlayer != null) {
            activity.mediaPlayer.stop();
            activity.mediaPlayer.reset();
            activity.mediaPlayer.release();
            activity.mediaPlayer = null;
            activity.paused = false;
        }

        String extension;

        try {
            // Keeps the source's extension so stream copy writes the same container; e.g.
            // "/music/song.m4a" gives ".m4a", and a path with no dot makes substring(-1, …) throw,
            // falling back to ".mp3".
            extension = activity.songModel.path.substring(activity.songModel.path.lastIndexOf("."), activity.songModel.path.length());
        } catch (IndexOutOfBoundsException e) {
            extension = ".mp3";
            e.printStackTrace();
        }

        // The two names differ only in the trailing digit, so the head and tail never share a
        // file; each run overwrites the previous pair because of "-y".
        final String firstPath = buildOutputPath(MyApplication.tempAudioDir, activity.songModel.title + "_Mp3allInOne_1", extension);
        final String secondPath = buildOutputPath(MyApplication.tempAudioDir, activity.songModel.title + "_Mp3allInOne_2", extension);

        String min, max;

        // These are the span bounds in milliseconds; formatTime below turns them into whole-second
        // time strings, so fractions of a second are dropped, e.g. 65400 becomes "01:05".
        min = String.valueOf(activity.rangeSeekBar.getSelectedMinValue());
        max = String.valueOf(activity.rangeSeekBar.getSelectedMaxValue());


        // Writes the part before the selected range and the part after it into two separate files
        String[] command = {"-y", "-i", activity.songModel.path, "-t", "" + formatTime(Long.valueOf(min)),
                "-c", "copy", "-map_metadata", "0", "-metadata", "title=" + activity.songModel.title + " Mp3allInOne_1",
                firstPath,
                "-ss", "" + formatTime(Long.valueOf(max)), "-codec", "copy", "-map_metadata", "0",
                "-metadata", "title=" + activity.songModel.title + " Mp3allInOne_2",
                secondPath
        };

        try {


            // On success the two files are scanned one after the other; the result is handed on
            // only after the second scan completes.
            activity.ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    // Failure dismisses the wait dialog and shows a toast; the player stays
                    // released, so the next play tap starts from scratch.
                    activity.progressDialog.dismiss();
                    Toast.makeText(activity, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String s) {
                    // The second scan starts only after the first completes, so parts always
                    // holds the "before" part at index 0 and the "after" part at index 1.
                    scanMediaFile(activity, firstPath, new MediaScannerConnection.MediaScannerConnectionClient() {

                        @Override
                        public void onMediaScannerConnected() {

                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                            // The Song is looked up from the scanned path, which is why the media
                            // scan has to finish before this lookup.
                            parts.add(SongLoader.getSongFromPath(path, activity));

                            scanMediaFile(activity, secondPath, new MediaScannerConnection.MediaScannerConnectionClient() {

                                @Override
                                public void onMediaScannerConnected() {

                                }

                                @Override
                                public void onScanCompleted(final String path, Uri uri) {
                                    // Dismissing the dialog and starting an activity are posted to
                                    // the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            activity.progressDialog.dismiss();
                                            parts.add(SongLoader.getSongFromPath(path, activity));
                                            startProgressActivity(activity, parts, fileName, saveAs);
                                        }
                                    });

                                }

                            });


                        }

                    });

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            activity.progressDialog.dismiss();
            Toast.makeText(activity, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the head from index 0 and the tail from index 1 and passes their summed duration as a
     * string; both list entries must be present and non-null.
     */
    static void startProgressActivity(AudioOmitterActivity activity, final ArrayList<Song> parts, String fileName, String saveAs) {
        int duration = parts.get(0).duration + parts.get(1).duration;
        Intent intent = new Intent(activity, AudioOmitNowProgressActivity.class);
        intent.putExtra("filename", fileName);
        intent.putExtra("first_path", "" + parts.get(0).path);
        intent.putExtra("second_path", "" + parts.get(1).path);
        intent.putExtra("totalduration", String.valueOf(duration));
        intent.putExtra("saveas", saveAs);
        activity.startActivity(intent);
    }

    /**
     * Broadcasts a scan request and runs MediaScannerConnection.scanFile, which reports back to
     * the client.
     */
    public static void scanMediaFile(Context context, String path, MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClient) {
        // Below KitKat the scan broadcast carries a plain file Uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(intent);
            MediaScannerConnection.scanFile(context, new String[]{path}, null, mediaScannerConnectionClient);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // From KitKat on, the Uri comes from FileProvider with the authority packageName +
        // ".fileprovider"; getUriForFile throws IllegalArgumentException if no provider with that
        // authority covers this path.
        intent.setData(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(path)));
        context.sendBroadcast(intent);
        MediaScannerConnection.scanFile(context, new String[]{path}, null, mediaScannerConnectionClient);
    }


    /**
     * Creates the directory when missing and builds a file name from the title's letters and
     * digits plus the extension; e.g. "My Song!" + "_Mp3allInOne_1" with ".mp3" becomes
     * "MySongMp3allInOne1.mp3", since spaces, punctuation and underscores are all dropped.
     */
    private static String buildOutputPath(String baseDir, String songTitle, String extension) {
        File dir = new File(baseDir);
        if (!dir.exists()) dir.mkdirs();

        String nTitle = "";

        for (int i = 0; i < songTitle.length(); i++) {
            if (Character.isLetterOrDigit(songTitle.charAt(i)))
                nTitle += songTitle.charAt(i);
        }

        nTitle = nTitle.replaceAll(" ", "_");

        File file = new File(dir, nTitle + extension);
        return file.getAbsolutePath();
    }


    /**
     * Requires a non-null player; it sets paused, so the play button's next tap takes the resume
     * branch.
     */
    public void pausePlayback() {

        paused = true;

        playPauseImage.setImageResource(R.drawable.ic_play_player);
        mediaPlayer.pause();

    }

    /**
     * Always builds a new player, so callers must release any previous one first, as the play
     * button does.
     */
    private void startPlayback() {

        // createMediaPlayer creates its Handler on the calling thread, which is the main thread in
        // every call from this class.
        mediaPlayer = createMediaPlayer(AudioOmitterActivity.this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Removes any pending tick before posting one, so only one updater chain runs after each
        // start.
        progressSeekBar.removeCallbacks(progressUpdater);

        progressSeekBar.postDelayed(progressUpdater, 1000);

        progressSeekBar.setProgress(0);

        playPauseImage.setImageResource(R.drawable.ic_paus_player);

        // The progress bar shares the player's millisecond scale, so positions are copied into it
        // without conversion.
        progressSeekBar.setMax(songModel.duration);

        // Playback begins in this callback rather than right after prepare returns.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        try {
            mediaPlayer.setDataSource(songModel.path);
            // prepare blocks until the file is ready; focus is only requested if it succeeds, and
            // any failure is just logged.
            mediaPlayer.prepare();
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }

    }

    // On API 19 and later, attaches a SubtitleController with its own Handler to the player via reflection
    private static MediaPlayer createMediaPlayer(final Context context) {
        MediaPlayer mp = new MediaPlayer();
        // Any exception in the reflective setup is swallowed, and the plain player is returned as
        // it was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Class<?> mediaTimeProviderClass = null;
            Class<?> subtitleControllerClass = null;
            Class<?> anchorListenerClass = null;
            Class<?> subtitleTrackListenerClass = null;
            try {
                mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                subtitleControllerClass = Class.forName("android.media.SubtitleController");
                anchorListenerClass = Class.forName("android.media.SubtitleController$Anchor");
                subtitleTrackListenerClass = Class.forName("android.media.SubtitleController$Listener");

                Constructor constructor = subtitleControllerClass.getConstructor(new Class[]{Context.class, mediaTimeProviderClass, subtitleTrackListenerClass});
                // The constructor is called with null for both the time provider and the listener.
                Object subtitleInstance = constructor.newInstance(new Object[]{context, null, null});

                // The private mHandler field is replaced with a Handler on the calling thread's
                // Looper.
                Field f = subtitleControllerClass.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                }
                catch (IllegalAccessException e) {return mp;}
                finally {
                    // Accessibility is reset in the finally block, whether the set succeeds or
                    // returns early.
                    f.setAccessible(false);
                }

                // Attaches the controller with a null anchor through the public setSubtitleAnchor
                // method found by reflection.
                Method setsubtitleanchor = mp.getClass().getMethod("setSubtitleAnchor", new Class[]{subtitleControllerClass, anchorListenerClass});

                setsubtitleanchor.invoke(mp, subtitleInstance, null);
            } catch (Exception e) {
            }

        }

        return mp;
    }

    /**
     * Leaving by back stops the ticks, fully stops and releases the player and finishes without
     * calling super.
     */
    @Override
    public void onBackPressed() {

        progressSeekBar.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            paused = false;
        }
       finish();
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it tears down playback the same way as
     * the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch(menuItem.getItemId()){
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }
            default:{
                result = super.onOptionsItemSelected(menuItem);
                break;
            }
        }
        return result;
    }

    /**
     * The banner follows the activity lifecycle only when it was created.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adView!= null){
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView!= null){
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adView!= null){
            adView.destroy();
        }
        // Any other way out than back (rotation, a system finish) releases the player here.
        progressSeekBar.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Focus is abandoned even if it was never requested or already given up.
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Turns milliseconds into "mm:ss", or "hh:mm:ss" once there is at least one hour; e.g. 3725000
     * gives 1 h 2 min 5 s, so "01:02:05", while 65400 gives "01:05".
     */
    public static String formatTime(Long millis) {
        long time = millis;
        int seconds = (int) (time / 1000) % 60;
        int minutes = (int) ((time / (1000 * 60)) % 60);
        // Hours wrap at 24, so spans of a day or longer lose whole days.
        int hours = (int) ((time / (1000 * 60 * 60)) % 24);

        String mTime = "";

        // The else-if condition is always true when reached, so exactly one format is chosen.
        if (hours == 0) {
            mTime = String.format("%02d:%02d", minutes, seconds);
        } else if (hours != 0) {
            mTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        }
        return mTime;
    }
}

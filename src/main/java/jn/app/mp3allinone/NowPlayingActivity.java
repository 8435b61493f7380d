/*
 * Shows the track that PlaybackController reports (album art, title, subtitle, elapsed and total
 * time) and lets the user play or pause, skip, seek, cycle shuffle and repeat, and set the music
 * stream volume. refreshUi copies controller state into the widgets; it runs in onCreate, onResume
 * and onPlaybackUpdate. Elapsed time comes from a ProgressUpdater loop on a worker thread, which
 * posts a widget update to the UI thread every 200 ms. That same object is registered as a
 * playback listener, so when playback starts it can launch a new loop. The volume bar, the two
 * volume icons and the hardware volume keys all go through AudioManager and keep the bar matched
 * to STREAM_MUSIC.
 */
package jn.app.mp3allinone;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import jn.app.mp3allinone.fragments.SleepTimerDialogFragment;
import jn.app.mp3allinone.listeners.PlaybackListener;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.view.CircleImageView;
import jn.app.mp3allinone.widget.MusicVisualizer;
import jn.app.mp3allinone.widget.PlayPauseDrawable;

public class NowPlayingActivity extends BaseActivity implements View.OnClickListener {

    // uri to retrieve the cover album from MediaStore
    private final static Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * A single updater is shared by every progress thread this activity starts; its running flag
     * decides whether refreshUi or onMetaChanged launches another thread.
     */
    private final ProgressUpdater progressUpdater = new ProgressUpdater(this);
    /**
     * This first Thread is not started here. refreshUi and onMetaChanged each assign a fresh
     * Thread before calling start, because a Thread object can only be started once.
     */
    private Thread progressThread = new Thread(progressUpdater);

    // views
    private ImageView playButton, nextButton, prevButton, shuffleButton, repeatButton, volumeIcon, volumeMuteIcon;
    private CircleImageView albumArt;
    private TextView titleText, subtitleText, currentTimeText, totalTimeText;
    private SeekBar progressBar, volumeBar;
    /**
     * When true, updateTask leaves the seek bar and the elapsed-time text as they are.
     */
    private boolean userSeeking = false;
    private FloatingActionButton playPauseFab;
    private PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    /**
     * Set by the floating play/pause button so that the next refreshUi keeps the current album art
     * instead of reloading it. refreshUi clears it again on every call, so only one reload is
     * skipped.
     */
    private boolean skipArtRefresh = false;
    private Toolbar toolbar;
    /**
     * Track length in milliseconds, read from PlaybackController on each refreshUi.
     */
    private long duration;
    private MusicVisualizer visualizer;
    /**
     * Read from the "from_service" extra; onBackPressed uses it to open MusicPlayerActvity before
     * finishing.
     */
    private boolean fromService = false;
    private AdView adView;
    private LinearLayout adLayout;
    AudioManager audioManager;

    private final View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            skipArtRefresh = true;
            // Animates to the state the toggle below leads to.
            if (PlaybackController.isPlaying()) {
                playPauseDrawable.transformToPlay(true);
            } else {
                playPauseDrawable.transformToPause(true);
            }
            // The toggle itself runs 250 ms later on the UI thread's looper, after the morph
            // animation has begun.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaybackController.playOrPause();
                }
            },250);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.songplayer));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        adLayout = (LinearLayout) findViewById(R.id.NowPlayingAdLayout);
        // The banner is built only when a network is available, so adView can stay null; the
        // pause, resume and destroy hooks check for null because of this.
        if (MyApplication.isNetworkAvailable(NowPlayingActivity.this)) {
            adView = MyApplication.createBannerAd(NowPlayingActivity.this);
            adLayout.addView(adView);
        }

        albumArt = (CircleImageView) findViewById(R.id.album_art);
        progressBar = (SeekBar) findViewById(R.id.MusicProgress);
        volumeBar = (SeekBar)findViewById(R.id.volumeBar);
        titleText = (TextView) findViewById(R.id.songTitle);
        subtitleText = (TextView) findViewById(R.id.songsubTitle);
        playButton = (ImageView) findViewById(R.id.playSong);
        nextButton = (ImageView) findViewById(R.id.nextSong);
        prevButton = (ImageView) findViewById(R.id.prevSong);
        shuffleButton = (ImageView) findViewById(R.id.shuffle);
        volumeIcon = (ImageView)findViewById(R.id.volumeimage);
        volumeMuteIcon=(ImageView)findViewById(R.id.volumemuteimage);
        currentTimeText = (TextView) findViewById(R.id.currentplaytime);
        visualizer = (MusicVisualizer)findViewById(R.id.visualizer);
        totalTimeText = (TextView) findViewById(R.id.totaltime);

        FontUtils.setFont(totalTimeText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(currentTimeText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(subtitleText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(titleText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(totalTimeText,"HelveticaNeue Light.ttf");

        visualizer.setColor(getResources().getColor(R.color.white));

        repeatButton = (ImageView) findViewById(R.id.RepeateInmagView);
        // The bar's range equals the stream's maximum volume index, so each step of the bar is one
        // volume step and progress can be passed straight to setStreamVolume.
        if (volumeBar != null) {
            try {
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeBar.setMax(maxVolume);
                volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC ));
                volumeBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                try {
                                    // Flags 0 change the volume without showing the system volume
                                    // panel or playing a tone.
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                            progress, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        volumeIcon.setOnClickListener(this);
        volumeMuteIcon.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        // Only drags by the user seek. The setProgress calls made every 200 ms by updateTask
        // arrive with fromUser false, so they do not feed back into a seek. pos is in milliseconds
        // because the bar's max is the track duration.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar bar, int pos, boolean fromUser) {
                if (fromUser) {
                    PlaybackController.seek(pos);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        playPauseFab = (FloatingActionButton)findViewById(R.id.playpausefloating);
        playPauseFab.setBackgroundColor(getResources().getColor(R.color.white));

        if (playPauseFab != null) {
            playPauseFab.setOnClickListener(playPauseClickListener);
        }

        // Repeat mode 0 shows the plain repeat icon dimmed (alpha 100 of 255), mode 1 shows the
        // repeat-one icon, and mode 2 shows the layout's icon at full alpha. onClick uses the same
        // mapping after each cycle.
        if (PlaybackController.getRepeatMode() == 0) {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
            repeatButton.setAlpha(100);
        } else if (PlaybackController.getRepeatMode() == 1) {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
        } else if (PlaybackController.getRepeatMode() == 2) {
            repeatButton.setAlpha(255);
        }

        if (playPauseFab != null) {
            // MULTIPLY tints the play/pause shape with the given colour.
            playPauseDrawable.setColorFilter(Color.parseColor("#0d2541"), PorterDuff.Mode.MULTIPLY);
            playPauseFab.setImageDrawable(playPauseDrawable);
            // false jumps straight to the matching icon without animating, since this is the
            // initial state rather than a user toggle.
            if (PlaybackController.isPlaying()) {
                playPauseDrawable.transformToPause(false);
            } else {
                playPauseDrawable.transformToPlay(false);
            }
        }

        // Any non-zero shuffle mode counts as on and is shown at full alpha; off is dimmed to 100.
        if (PlaybackController.getShuffleMode() != 0) {
            shuffleButton.setAlpha(255);
        } else {
            shuffleButton.setAlpha(100);
        }

        // Registers the updater as a playback listener so that its onMetaChanged can restart the
        // progress loop when playback resumes.
        registerListener(progressUpdater);
        // Besides filling the widgets, this first refresh starts the progress thread.
        refreshUi();

        if (getIntent() != null && getIntent().getExtras() != null) {
            fromService = getIntent().getExtras().getBoolean("from_service");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        final int keyCode = event.getKeyCode();
        // Starts as true, so both the key-down and the key-up of a volume key are consumed and
        // never reach the default handling. Only other keys go to super.
        boolean consumed=true;
        final int action = event.getAction();
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    // adjustVolume changes whichever stream the system considers active, and
                    // FLAG_PLAY_SOUND plays the feedback tone. The bar is then re-read from
                    // STREAM_MUSIC so it shows the new level.
                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_PLAY_SOUND);
                    volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                    break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_PLAY_SOUND);
                    volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC ));
                }
                break;
            default:
                consumed=super.dispatchKeyEvent(event);
                break;
        }
        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return so the screen catches track or state changes that happened while it
        // was hidden.
        refreshUi();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onPlaybackUpdate() {
        super.onPlaybackUpdate();
        // Every playback update redraws the whole screen, which also re-runs the visualizer fade.
        refreshUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_now_playing, menu);
        return true;
    }

    /**
     * Pulls the current track and state from PlaybackController into every widget, and starts a
     * progress thread if none is running.
     */
    private void refreshUi() {

        // album art
        if (!skipArtRefresh) {
            Glide.with(this)
                    .load(DeviceUtils.getAlbumArtUri(PlaybackController.getCurrentAlbumId()).toString())
                    .placeholder(R.drawable.ic_default_image)
                    .centerCrop()
                    .into(albumArt);
        }
        skipArtRefresh = false;

        titleText.setText(PlaybackController.getTrackTitle());
        subtitleText.setText(PlaybackController.getTrackSubtitle());
        // The seek bar works in milliseconds, so getPosition and seek need no conversion; the int
        // cast holds for durations below about 24.8 days.
        progressBar.setMax((int) PlaybackController.getDuration());
        duration = PlaybackController.getDuration();
        // Hours are shown only when the track lasts at least one hour. For example, 3,725,000 ms
        // gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, so "01:02:05"; 185,000 ms gives 0 h,
        // so "03:05".
        String fileDuration = TimeUnit.MILLISECONDS.toHours(duration)>0
                ? String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))
                : String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        totalTimeText.setText(fileDuration);
        // running is false before the first loop starts and after a loop has ended, and a finished
        // Thread cannot be restarted, so a new one is built each time.
        if (!progressUpdater.running) {
            progressThread = new Thread(progressUpdater);
            progressThread.start();
        }

        if (playPauseFab != null) {
            // While playing, the visualizer fades in from alpha 0 over 1.4 s; while paused, it
            // fades out from 1. Both fades run on every refresh.
            if (PlaybackController.isPlaying()) {
                playPauseDrawable.transformToPause(false);
                ObjectAnimator visualizerFade = ObjectAnimator.ofFloat(visualizer,"alpha",0.0f,1.0f);
                visualizerFade.setDuration(1400);
                visualizerFade.start();
            } else {
                ObjectAnimator visualizerFade = ObjectAnimator.ofFloat(visualizer,"alpha",1.0f,0.0f);
                visualizerFade.setDuration(1400);
                playPauseDrawable.transformToPlay(false);
                visualizerFade.start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.MenuSleepTimer:
                try {
                    // Exceptions from showing the sleep timer dialog are only logged, so the menu
                    // item still counts as handled.
                    SleepTimerDialogFragment.newInstance().show(getSupportFragmentManager().beginTransaction(), "dialog_sleeptimer_fragment");
                } catch (Exception exception) {
                    Log.e("LOG_TAG", "exception", exception);
                }

                return true;
            case R.id.MenuEqualizer:
                startActivity(new Intent(NowPlayingActivity.this,EqualizerActivity.class));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            // Unlike the floating button, this toggles immediately without animating; the icon is
            // updated by the refresh that follows a playback update.
            PlaybackController.playOrPause();
        } else if (view == volumeIcon) {
            // setProgress fires the volume bar's listener, which sets STREAM_MUSIC to 0. The mute
            // icon below does the same with the maximum value.
            volumeBar.setProgress(0);
        } else if (view == volumeMuteIcon) {
            volumeBar.setProgress(volumeBar.getMax());
        } else if (view == prevButton) {
            PlaybackController.previous(this);
        } else if (view == nextButton) {
            PlaybackController.next();
        } else if (view == shuffleButton) {
            // The mode is read back after cycling, so the snackbar and alpha reflect whatever
            // state the controller ends up in.
            PlaybackController.cycleShuffle();
            if (PlaybackController.getShuffleMode() != 0) {
                showSnackbar(getResources().getString(R.string.confirm_enable_shuffle));
                shuffleButton.setAlpha(255);
            } else {
                showSnackbar(getResources().getString(R.string.confirm_disable_shuffle));
                shuffleButton.setAlpha(100);
            }
        } else if (view == repeatButton) {
            // Same mode-to-icon mapping as in onCreate, plus a snackbar naming the new mode.
            PlaybackController.cycleRepeat();
            if (PlaybackController.getRepeatMode() == 0) {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_24dp));
                showSnackbar(getResources().getString(R.string.confirm_disable_repeat));
                repeatButton.setAlpha(100);
            } else if (PlaybackController.getRepeatMode() == 1) {
                showSnackbar(getResources().getString(R.string.confirm_enable_repeat_one));
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_24dp));
            } else if (PlaybackController.getRepeatMode() == 2) {
                showSnackbar(getResources().getString(R.string.confirm_enable_repeat));
                repeatButton.setAlpha(255);
            }
        }
    }

    private void showSnackbar(String message) {
        // Anchored to the toolbar view, which Snackbar uses to find the layout it shows in.
        Snackbar snackbar = Snackbar.make(toolbar, message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // When opened with the from_service extra, the activity launches MusicPlayerActvity before
        // closing so the user does not leave the app.
        if (fromService) {
            startActivity(new Intent(this, MusicPlayerActvity.class));
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Background loop that posts updateTask to the UI thread every 200 ms while running is true and
     * the activity is not destroyed.
     * Widgets are only touched inside updateTask, which runs on the UI thread.
     */
    private final class ProgressUpdater implements Runnable, PlaybackListener {

        /**
         * Built once and posted on every tick. It reads the position on the UI thread because it
         * touches widgets.
         */
        private final Runnable updateTask;
        NowPlayingActivity activity;
        /**
         * Set to true inside run(), and overwritten by onMetaChanged with the current playing
         * state; a false value ends the loop.
         */
        boolean running;

        ProgressUpdater(final NowPlayingActivity act) {
            activity = act;
            updateTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The position is in milliseconds and is formatted with the same
                        // hour/minute/second split as the total time in refreshUi.
                        final int position = (int) PlaybackController.getPosition();
                        if (!activity.userSeeking) {
                            activity.progressBar.setProgress(position);
                            String currentTime = TimeUnit.MILLISECONDS.toHours(position) > 0
                                    ? String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(position),
                                    TimeUnit.MILLISECONDS.toMinutes(position) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
                                    TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)))
                                    : String.format("%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(position) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(position)),
                                    TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)));
                            activity.currentTimeText.setText(currentTime);
                        }
                    } catch(Exception ignored) {}
                }
            };
        }

        @Override
        public void run() {
            // Set when the thread begins. Clearing it, or the activity's destruction, ends the
            // loop after the current sleep.
            running = true;
            // isDestroyed stops the loop once the activity is gone, even if running is still true.
            while (running && !activity.isDestroyed()) {
                activity.runOnUiThread(updateTask);
                try {
                    Thread.sleep(200);
                } catch (Exception ignored) {}
            }
        }

        @Override
        public void onPlaybackChanged() {}

        @Override
        public void onPlaylistChanged() {}

        @Override
        public void onMetaChanged() {
            // Stopping playback sets running to false, so the current loop exits after its sleep.
            // A change from stopped to playing (false then true) is the only case that starts a
            // new thread, so a loop that is already running is not doubled.
            final boolean wasRunning = running;
            running = PlaybackController.isPlaying();
            if (!wasRunning && running) {
                (activity.progressThread = new Thread(this)).start();
            }
        }
    }
}

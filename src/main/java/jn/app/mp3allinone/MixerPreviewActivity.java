/*
 * Previews a two-song mix before it is rendered. The activity reads a song list from the launching
 * Intent, plays its first two entries at once on two MediaPlayers, and gives each player its own
 * volume seek bar on a logarithmic curve. Merge opens a save dialog prefilled with a generated
 * name; confirming it releases both players and passes the list, the file name and the chosen type
 * index on to MixingActivity. Back, the toolbar home item and Cancel all run through
 * onBackPressed, which releases and nulls the players, and onDestroy releases any player still
 * held. Both players come from createPlayer, which on KitKat and newer attaches a subtitle
 * controller by reflection.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.view.CircleImageView;

public class MixerPreviewActivity extends BaseActivity {

    /**
     * Static and replaced on every launch by the "MixerList" extra; only indices 0 and 1 are read,
     * so the list must hold at least two songs or get(1) throws during onCreate.
     */
    public static ArrayList<Song> songs;
    Dialog saveDialog;
    EditText fileNameEdit;
    Spinner typeSpinner;
    TextView fileNameErrorText;
    String fileName;
    MediaPlayer firstPlayer;
    MediaPlayer secondPlayer;
    private ImageView gifView;
    private Toolbar toolbar;

    private TextView firstVolumeText;
    private TextView secondVolumeText;

    private SeekBar firstVolumeSeekBar;
    private SeekBar secondVolumeSeekBar;


    private LinearLayout mergeLayout;
    private LinearLayout cancelLayout;

    private CircleImageView firstAlbumArt;
    private CircleImageView secondAlbumArt;
    private TextView firstSongNameText;
    private TextView secondSongNameText;
    private TextView mixText;
    private TextView cancelText;
    private TextView dialogTitleText;
    private TextView saveButton;
    private TextView cancelButton;
    private LinearLayout yesLayout;
    private LinearLayout noLayout;

    /**
     * Base of the volume curve in the seek bar listeners; with progress from 0 to 100, the
     * argument to log runs from 101 down to 1.
     */
    private int maxVolume = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixer_preview);

        int REQUEST_WRITE_STORAGE = 101;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without write-storage permission the activity finishes and requests the permission, then
        // returns before any view or player is set up, so every field stays null on that path and
        // the null checks in onDestroy skip them.
        if (!hasPermission) {
            finish();
        }
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
            return;
        }

        // Pauses the app's main playback so only the two preview players are heard.
        if (PlaybackController.isPlaying()) {
            PlaybackController.pause();
        }
        songs = new ArrayList<Song>();
        // The same list object is forwarded unchanged to MixingActivity when the user confirms the
        // save dialog.
        songs = getIntent().getParcelableArrayListExtra("MixerList");

        gifView = (ImageView) findViewById(R.id.GifImageView);
        RequestManager requestManager = Glide.with(this);
        Integer gifResource = R.drawable.mixerplay;
        // GlideDrawableImageViewTarget plays the animated drawable in the view instead of showing
        // a single frame.
        requestManager.fromResource()
                .load(gifResource).into(new GlideDrawableImageViewTarget(gifView));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.mp3mixer));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        //init views
        firstVolumeSeekBar = (SeekBar) findViewById(R.id.FirstSongVolume);
        secondVolumeSeekBar = (SeekBar) findViewById(R.id.SecondSongVolume);
        firstAlbumArt = (CircleImageView) findViewById(R.id.FirstSongAlubumArt);
        secondAlbumArt = (CircleImageView) findViewById(R.id.SecondSongAlubumArt);
        mergeLayout = (LinearLayout) findViewById(R.id.MergeAudioLayoutMixPreview);
        cancelLayout = (LinearLayout) findViewById(R.id.CancelAudiolayout);
        firstSongNameText = (TextView) findViewById(R.id.FirstSongNameTextView);
        secondSongNameText = (TextView) findViewById(R.id.SecondSongNameTextView);
        mixText = (TextView) findViewById(R.id.MixAudioTextView);
        cancelText = (TextView) findViewById(R.id.cancelTextView);

        //set songname & albumart
        firstSongNameText.setText(songs.get(0).title);
        secondSongNameText.setText(songs.get(1).title);
        // The song's id and album id are converted to Long for albumArtUri, which picks a
        // per-track or a per-album art URI from them.
        Glide.with(this).load(albumArtUri(Long.valueOf(songs.get(0).id), Long.valueOf(songs.get(0).albumId)))
                .centerCrop().dontAnimate().into(firstAlbumArt);
        Glide.with(this).load(albumArtUri(Long.valueOf(songs.get(1).id), Long.valueOf(songs.get(1).albumId)))
                .centerCrop().dontAnimate().into(secondAlbumArt);


        firstVolumeText = (TextView) findViewById(R.id.FirstVolumeTextView);
        secondVolumeText = (TextView) findViewById(R.id.SecondVolumeTextView);



        //first song play
        String firstSongPath = songs.get(0).path;
        // Preparation is asynchronous, and onPrepared starts each player as soon as it alone is
        // ready, so the two songs begin close together but are not synchronized.
        firstPlayer = createPlayer();
        // The partial wake lock keeps the CPU running while audio plays with the screen off; it is
        // held until the player is released.
        firstPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        firstPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // If the path cannot be set or preparation cannot begin, the exception is caught and this
        // player never starts, but the field still holds it, so volume changes and the exit paths
        // still reach it.
        try {
            firstPlayer.setDataSource(firstSongPath);
            firstPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    firstPlayer.start();
                }
            });
            firstPlayer.prepareAsync();
        } catch (IllegalStateException e) {

        } catch (Exception e) {

        }

        //second song play
        String secondSongPath = songs.get(1).path;
        secondPlayer = createPlayer();
        secondPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        secondPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            secondPlayer.setDataSource(secondSongPath);
            secondPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    secondPlayer.start();
                }
            });
            secondPlayer.prepareAsync();
        } catch (IllegalStateException e) {

        } catch (Exception e) {

        }
        //font
        FontUtils.setFont(firstVolumeText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(secondVolumeText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(firstSongNameText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(secondSongNameText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(mixText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancelText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");


        //savedialog
        saveDialog = new Dialog(this, R.style.PlayerDialog);
        saveDialog.setContentView(R.layout.file_savedialog);
        fileNameEdit = (EditText) saveDialog.findViewById(R.id.filename);
        dialogTitleText = (TextView) saveDialog.findViewById(R.id.appsaveDialogtitle);
        typeSpinner = (Spinner) saveDialog.findViewById(R.id.ringtone_type);
        fileNameErrorText = (TextView) saveDialog.findViewById(R.id.mp3CutnameError);
        saveButton = (TextView) saveDialog.findViewById(R.id.save);
        cancelButton = (TextView) saveDialog.findViewById(R.id.cancel);
        yesLayout = (LinearLayout) saveDialog.findViewById(R.id.linear_yes);
        noLayout = (LinearLayout) saveDialog.findViewById(R.id.linear_no);

        FontUtils.setFont(fileNameEdit, "HelveticaNeue Light.ttf");
        FontUtils.setFont(fileNameErrorText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(dialogTitleText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(saveButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancelButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

        FontUtils.bindErrorView(fileNameEdit, fileNameErrorText);

        //spinner
        ArrayList<String> spinteems = new ArrayList<>();
        spinteems.add(getResources().getString(R.string.type_music));
        spinteems.add(getResources().getString(R.string.type_alarm));
        spinteems.add(getResources().getString(R.string.type_notification));
        spinteems.add(getResources().getString(R.string.type_ringtone));
        // Both overrides apply the light font, to the closed spinner view and to every dropdown
        // row.
        ArrayAdapter<String> spinadapter = new ArrayAdapter<String>(this, R.layout.spinner_default_view, spinteems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                FontUtils.setFont(v, "HelveticaNeue Light.ttf");
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                FontUtils.setFont(v, "HelveticaNeue Light.ttf");
                return v;
            }
        };
        spinadapter.setDropDownViewResource(R.layout.spinner_layout);
        typeSpinner.setAdapter(spinadapter);


        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed first, so input of only spaces becomes empty and takes the
                // error branch, which leaves the dialog open with focus back on the field.
                String filename = fileNameEdit.getText().toString().trim();
                String filetype = String.valueOf(typeSpinner.getSelectedItemPosition());

                if (filename.length() != 0) {
                    fileName = filename;
                    // Both players are stopped and released before MixingActivity starts, so the
                    // preview is silent and its wake locks are gone by the time mixing begins.
                    if (firstPlayer != null) {
                        firstPlayer.stop();
                        firstPlayer.release();
                        firstPlayer = null;
                    }
                    if (secondPlayer != null) {
                        secondPlayer.stop();
                        secondPlayer.release();
                        secondPlayer = null;
                    }

                    //save action
                    saveDialog.dismiss();
                    Intent mixingActivityIntent = new Intent(MixerPreviewActivity.this, MixingActivity.class);
                    mixingActivityIntent.putParcelableArrayListExtra("MixerList", songs);
                    mixingActivityIntent.putExtra("FileName", filename);
                    // The type is sent as the position index turned into a string, for example "3"
                    // for ringtone, not as the displayed label.
                    mixingActivityIntent.putExtra("sav_as", filetype);
                    startActivity(mixingActivityIntent);
                    finish();

                } else {
                    fileNameErrorText.setText(getResources().getString(R.string.name_required));
                    fileNameEdit.requestFocus();
                }
            }
        });
        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing keeps both players running, so the preview continues behind the
                // closed dialog.
                saveDialog.dismiss();
            }
        });

        firstVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                firstVolumeText.setText(getResources().getString(R.string.volume) + String.valueOf(progress) + " %");
                // logarithmic volume curve
                float vol = (float) (1 - (Math.log(maxVolume - progress) / Math.log(maxVolume)));
                // The null check covers the time after save or back has released the player, when
                // late progress callbacks could still arrive.
                if (firstPlayer != null) {
                    firstPlayer.setVolume(vol, vol);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });


        secondVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                secondVolumeText.setText(getResources().getString(R.string.volume) + String.valueOf(progress) + " %");
                // logarithmic volume curve
                float vol = (float) (1 - (Math.log(maxVolume - progress) / Math.log(maxVolume)));
                if (secondPlayer != null) {
                    secondPlayer.setVolume(vol, vol);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });


        //MERGE
        mergeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh name from generateFileName("mix") overwrites whatever was typed the last
                // time the dialog was open.
                fileNameEdit.setText(DeviceUtils.generateFileName("mix"));
                saveDialog.show();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so Cancel gets the same player cleanup as the back
                // key.
                onBackPressed();

            }
        });

        // The full-screen ad is only loaded here when AdHelper allows ads for this context.
        if (AdHelper.canShowAds(this)) {
            MyApplication.loadFullScreenAd(this);
        }

    }

    @Override
    public void onBackPressed() {
        // The players are stopped, reset and released after the back handling, and each field is
        // nulled so the listeners and onDestroy skip them afterwards.
        super.onBackPressed();
        if (firstPlayer != null) {
            firstPlayer.stop();
            firstPlayer.reset();
            firstPlayer.release();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.reset();
            secondPlayer.release();
            secondPlayer = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any other way out (rotation, the system) ends both players and their wake locks too.
        if (firstPlayer != null) {
            firstPlayer.release();
            firstPlayer = null;
        }
        if (secondPlayer != null) {
            secondPlayer.release();
            secondPlayer = null;
        }
    }

    private static Uri albumArtUri(Long id, Long album_id) {
        if (album_id < 0L) {
            return Uri.parse("content://media/external/audio/media/" +
                    id + "/albumart");
        } else {
            return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    album_id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar home arrow goes through onBackPressed so the players are released just
            // as they are for the back key; any other item is handled by the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Attaches a SubtitleController via reflection to avoid MediaPlayer subtitle errors on newer platforms
    private MediaPlayer createPlayer() {
        MediaPlayer mp = new MediaPlayer();
        // Below KitKat the plain player is returned untouched. Above it, any missing class,
        // constructor, field or method lands in the outer catch, which also returns the plain
        // player, so playback never depends on the reflection succeeding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> cMediaTimeProvider = Class
                        .forName("android.media.MediaTimeProvider");
                Class<?> cSubtitleController = Class
                        .forName("android.media.SubtitleController");
                Class<?> iSubtitleControllerAnchor = Class
                        .forName("android.media.SubtitleController$Anchor");
                Class<?> iSubtitleControllerListener = Class
                        .forName("android.media.SubtitleController$Listener");

                Constructor<?> constructor = cSubtitleController.getConstructor(new Class[]{Context.class,
                        cMediaTimeProvider, iSubtitleControllerListener});

                // The controller is built with this activity as its Context and null for both the
                // time provider and the listener.
                Object subtitleInstance = constructor.newInstance(this, null,
                        null);
                Field field = cSubtitleController.getDeclaredField("mHandler");

                field.setAccessible(true);
                try {
                    // new Handler() binds to the calling thread's looper; createPlayer is only
                    // called from onCreate, so that is the main thread.
                    field.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    return mp;
                } finally {
                    // Runs on the early return as well, so the field's accessibility is always set
                    // back.
                    field.setAccessible(false);
                }
                Method setsubtitleanchor = mp.getClass().getMethod(
                        "setSubtitleAnchor",
                        cSubtitleController, iSubtitleControllerAnchor);
                // The anchor is passed as null; only the controller itself is attached to the
                // player.
                setsubtitleanchor.invoke(mp, subtitleInstance, null);
            } catch (Exception e) {

            }
        }
        return mp;
    }


}

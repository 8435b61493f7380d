/*
 * Shows details for one audio file whose path arrives in the launching intent, and lets the user
 * play or share it. onCreate sets up the toolbar, an optional banner and fonts, then fills the
 * views from the Song that SongLoader finds for the path. It also empties the temporary audio
 * folder and asks the media scanner to index the merged-song folder. The play button and
 * onPlaybackUpdate share the firstPlay flag: the first press loads the file into
 * PlaybackController, and later presses only toggle it. Up and back both return to an existing or
 * new DashBoard.
 */
package jn.app.mp3allinone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.BitmapLoader;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;

public class SongPreviewActivity extends BaseActivity {
    private LinearLayout adLayout;
    private TextView songNameText, songPathText, songArtistText, songTypeText, songDurationText;
    private ImageView shareImageView, songImageView;
    /**
     * The play handler, the share handler and displaySongInfo all look the song up by this path.
     */
    private String songPath;
    private Button playButton;
    private Toolbar toolbar;
    private AdView adView;
    /**
     * Stays true until the first play press has opened the file; the play handler and
     * onPlaybackUpdate both branch on it.
     */
    Boolean firstPlay = true;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MyApplication.showFullScreenAd();
        setContentView(R.layout.activity_song_preview);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        if(toolbar!=null){
            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);
            if(getSupportActionBar()!=null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        // The launching intent must carry extras, and the path is read from the newsonguri entry.
        Bundle extras=getIntent().getExtras();
        songPath=extras.getString("newsonguri");
        playButton=(Button)findViewById(R.id.PlayButton);
        songNameText=(TextView)findViewById(R.id.songName);
        songArtistText=(TextView)findViewById(R.id.songartist);
        songTypeText=(TextView)findViewById(R.id.songtypeformate);
        songDurationText=(TextView)findViewById(R.id.songduration);
        songPathText=(TextView)findViewById(R.id.songpathTextView);
        adLayout=(LinearLayout)findViewById(R.id.NativeAdLayout);
        shareImageView=(ImageView)findViewById(R.id.ShareImageView);
        songImageView=(ImageView)findViewById(R.id.songImage);

        // The banner is added only when AdHelper allows ads; otherwise adView stays null for the
        // lifecycle methods.
        if (AdHelper.canShowAds(this)) {
            adView =MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }

        FontUtils.setFont(playButton,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(songNameText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(songArtistText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(songPathText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(songDurationText,"HelveticaNeue Light.ttf");
        FontUtils.setFont(songTypeText,"HelveticaNeue Light.ttf");

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press with no path does nothing. The Handler is created in a click callback,
                // so it uses the main looper, and the action runs about 100 ms later.
                if (songPath != null && !songPath.isEmpty()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The first press loads the song; later presses toggle playback
                            if(firstPlay){
                                // Stopping first drops whatever PlaybackController had loaded
                                // before this file is opened, and playOrPause then starts it.
                                // Clearing firstPlay makes onPlaybackUpdate show the real state
                                // from now on.
                                PlaybackController.stop();
                                PlaybackController.openFile(songPath);
                                PlaybackController.playOrPause();
                                firstPlay =false;
                            }else{
                                PlaybackController.playOrPause();
                            }
                        }
                    }, 100);
                }
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the song up again by path to get the id that DeviceUtils needs for
                // sharing.
                Song song = SongLoader.getSongFromPath(songPath,SongPreviewActivity.this);
                DeviceUtils.shareSong(SongPreviewActivity.this,song.id);
            }
        });
        displaySongInfo();
        clearCacheAndScan();
    }

    /**
     * Fills the detail views from the song found at songPath.
     */
    private void displaySongInfo() {
        Song song = SongLoader.getSongFromPath(songPath,this);
        songPathText.setText(song.path);
        songNameText.setText(song.title);
        long durationMs = song.duration;
        // Each unit is the remainder of a division by its size. For 3,725,000 ms: 3725 s % 60 = 5,
        // 62 min % 60 = 2 and 1 h, which gives 01:02:05. For 185,000 ms hours is 0, which gives
        // 03:05. Durations of 24 hours or more wrap, because hours are taken % 24.
        int seconds = (int) (durationMs / 1000L) % 60;
        int minutes = (int) (durationMs / 60000L % 60L);
        int hours = (int) (durationMs / 3600000L % 24L);
        String durationText;
        if (hours == 0) {
            durationText = String.format("%02d:%02d", minutes, seconds);
        } else {
            durationText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        songDurationText.setText(""+durationText);
        songArtistText.setText(song.artist);
        // The type is the text after the last dot, so a path ending in song.mp3 shows mp3. A path
        // with no dot gives lastIndexOf -1, and the whole path is shown.
        songTypeText.setText(song.path.substring(song.path.lastIndexOf(".") + 1, song.path.length()));
        Bitmap songbitmap = BitmapLoader.getAlbumArt(song.path);
        // When BitmapLoader returns no embedded art, the default image is shown.
        if (songbitmap == null) {
            songImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_image));
        } else {
            songImageView.setImageBitmap(songbitmap);
        }
    }
    /**
     * Deletes the direct entries of the temporary audio folder and ignores each delete result, so
     * a non-empty subfolder just stays. It then has the merged-song folder scanned into the media
     * store. Below API 14 it broadcasts ACTION_MEDIA_MOUNTED for external storage instead.
     */
    private void clearCacheAndScan() {

        File dir = new File(MyApplication.tempAudioDir);
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or cannot be read, and the loop is
        // then skipped.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            MediaScannerConnection.scanFile(this,new String[]{MyApplication.mergedSongTempDir},null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // The callback only prints the scanned path and the URI the scanner
                        // assigned.
                        public void onScanCompleted(String path, Uri uri) {
                            System.out.println(" Path " + path);
                            System.out.println(" Uri " + uri);
                        }});
        }
        else
        {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a DashBoard already in the task and finishes every activity
     * above it, this one included. onBackPressed does the same.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent;
                intent = new Intent(SongPreviewActivity.this, DashBoard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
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
    public void onBackPressed() {
        Intent intent;
        intent = new Intent(SongPreviewActivity.this, DashBoard.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Before the first press the label always reads Play. After that it shows the pause text while
     * PlaybackController reports playing and the play text otherwise.
     */
    @Override
    public final void onPlaybackUpdate() {
        super.onPlaybackUpdate();
        if(!firstPlay){
            if(PlaybackController.isPlaying())
                playButton.setText(getString(R.string.pause_recording_button));
            else
                playButton.setText(getString(R.string.play));
        }else{
            playButton.setText(getString(R.string.play));
        }
    }
}

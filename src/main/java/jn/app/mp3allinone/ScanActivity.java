package jn.app.mp3allinone;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import jn.app.mp3allinone.fragments.AlbumListFragment;
import jn.app.mp3allinone.fragments.ArtistListFragment;
import jn.app.mp3allinone.loaders.SongLoader;

/**
 * The "refresh" item of the song lists: scans the audio files under external storage into the
 * media store, then reloads the song lists of the screens that have been opened, and closes.
 */
public class ScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        MediaScannerConnection.scanFile(this,
                new String[]{Environment.getExternalStorageDirectory().toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        // The scanner calls back on its own thread; the lists are views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLists();
                                finish();
                            }
                        });
                    }
                });
    }

    /**
     * Each refresh does nothing until its screen has been opened. A screen opened without its
     * list (storage denied) throws; the other lists are still refreshed.
     */
    static void refreshLists() {
        Runnable[] refreshes = {AudioConverterScreen::reloadSongs, TagEditorScreen::refreshSongs,
                AudioMixer::refreshSongList, AlbumListFragment::refreshAlbums, ArtistListFragment::refreshArtists,
                // the omitter's list, which the cutter shares
                () -> AudioOmitterChoose.adapter.updateSongs(SongLoader.getAllSongs(AudioOmitterChoose.context))};
        for (Runnable refresh : refreshes) {
            try {
                refresh.run();
            } catch (RuntimeException e) {
                Log.w("ScanActivity", "a song list was not refreshed", e);
            }
        }
    }
}

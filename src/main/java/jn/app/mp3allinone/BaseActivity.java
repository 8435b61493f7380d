package jn.app.mp3allinone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import jn.app.mp3allinone.listeners.PlaybackListener;

/**
 * Base of the screens. While started it binds MusicService (setting PlaybackController.service),
 * and on every change the service reports it calls the registered PlaybackListeners and then
 * onPlaybackUpdate().
 */
public class BaseActivity extends AppCompatActivity implements ServiceConnection {

    private final ArrayList<PlaybackListener> playbackListeners = new ArrayList<>();

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            for (PlaybackListener listener : new ArrayList<>(playbackListeners)) {
                if (MusicService.QUEUE_CHANGED.equals(action)) {
                    listener.onPlaybackChanged();
                } else if (MusicService.PLAYLIST_CHANGED.equals(action)) {
                    listener.onPlaylistChanged();
                } else {
                    listener.onMetaChanged();
                }
            }
            onPlaybackUpdate();
        }
    };

    /** Adds a listener once; it hears every playback change while this screen is started. */
    public void registerListener(PlaybackListener listener) {
        if (!playbackListeners.contains(listener)) {
            playbackListeners.add(listener);
        }
    }

    /** Called on every playback change; screens override it to repaint. */
    public void onPlaybackUpdate() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MusicService.class);
        startService(intent);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(MusicService.META_CHANGED);
        filter.addAction(MusicService.QUEUE_CHANGED);
        filter.addAction(MusicService.PLAYLIST_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof MusicService.LocalBinder) {
            PlaybackController.service = ((MusicService.LocalBinder) binder).getService();
            playbackReceiver.onReceive(this, new Intent(MusicService.META_CHANGED));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PlaybackController.service = null;
    }

    /** Reads the current playback state in the background, then calls onPlaybackUpdate(). */
    public class LoadSongsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return PlaybackController.isPlaying();
        }

        @Override
        protected void onPostExecute(Boolean playing) {
            onPlaybackUpdate();
        }
    }
}

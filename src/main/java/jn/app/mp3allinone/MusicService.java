package jn.app.mp3allinone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;

/**
 * Plays a queue of songs with one MediaPlayer. Screens bind it through BaseActivity and call it
 * through PlaybackController; it tells them of every change with a local broadcast. The sleep timer
 * stops it with the action {@link #STOP_ACTION}. It holds an Equalizer on the player's session with
 * the settings EqualizerActivity saved, so they shape the music after that screen closes.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener {

    public static final String STOP_ACTION = "jn.app.mp3allinone.stop";
    /** The track or the play state changed. */
    public static final String META_CHANGED = "jn.app.mp3allinone.metachanged";
    public static final String QUEUE_CHANGED = "jn.app.mp3allinone.queuechanged";
    public static final String PLAYLIST_CHANGED = "jn.app.mp3allinone.playlistchanged";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private Equalizer equalizer;
    /** True while the player holds the current song. */
    private boolean prepared;
    /** The songs in the order they were given. */
    private ArrayList<Song> songs = new ArrayList<>();
    /** The songs in play order: the same list, or shuffled while shuffle is on. */
    private ArrayList<Song> queue = new ArrayList<>();
    private int position = -1;
    private int repeatMode = 0;
    private int shuffleMode = 0;

    public class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        equalizer = new Equalizer(0, player.getAudioSessionId());
        String settings = sp.getString("prefEqualizerSettings", null);
        if (settings != null) {
            equalizer.setProperties(new Equalizer.Settings(settings));
        }
        equalizer.setEnabled(sp.getBoolean("prefUseEqualizer", false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP_ACTION.equals(intent.getAction())) {
            stop();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (PlaybackController.service == this) {
            PlaybackController.service = null;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        equalizer.release();
        player.release();
        super.onDestroy();
    }

    /** Plays the list from the song at pos. */
    public void open(ArrayList<Song> list, int pos) {
        songs = new ArrayList<>(list);
        queue = new ArrayList<>(list);
        position = pos;
        if (shuffleMode != 0) {
            shuffleQueue(list.get(pos));
        }
        notifyChange(QUEUE_CHANGED);
        playCurrent();
    }

    /** Makes one file the whole queue and loads it, without playing. */
    public void openFile(String path) {
        Song song = SongLoader.getSongFromPath(path, this);
        song.path = path;
        songs = new ArrayList<>();
        songs.add(song);
        queue = new ArrayList<>(songs);
        position = 0;
        prepare();
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    private boolean prepare() {
        prepared = false;
        try {
            player.reset();
            player.setDataSource(queue.get(position).path);
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prepared;
    }

    private void playCurrent() {
        if (prepare()) {
            player.start();
        }
        updateNotification();
        notifyChange(META_CHANGED);
    }

    public void playOrPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void play() {
        if (!prepared && getCurrentSong() != null) {
            prepare();
        }
        if (prepared) {
            player.start();
            updateNotification();
        }
        notifyChange(META_CHANGED);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            updateNotification();
            notifyChange(META_CHANGED);
        }
    }

    /** Stops playback; the queue stays, so play starts the current song again. */
    public void stop() {
        player.reset();
        prepared = false;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        notifyChange(META_CHANGED);
    }

    /** The next song; past the last one only when repeating all. */
    public void next() {
        if (position + 1 < queue.size()) {
            position++;
        } else if (repeatMode == 2 && !queue.isEmpty()) {
            position = 0;
        } else {
            return;
        }
        playCurrent();
    }

    /** The song before; from the first one the last when repeating all, else the first again. */
    public void previous() {
        if (queue.isEmpty()) {
            return;
        }
        if (position > 0) {
            position--;
        } else if (repeatMode == 2) {
            position = queue.size() - 1;
        }
        playCurrent();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == 1) {
            playCurrent();
        } else if (position + 1 < queue.size() || repeatMode == 2) {
            next();
        } else {
            updateNotification();
            notifyChange(META_CHANGED);
        }
    }

    public void seek(long ms) {
        if (prepared) {
            player.seekTo((int) ms);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public long getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public Song getCurrentSong() {
        return position >= 0 && position < queue.size() ? queue.get(position) : null;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /** off (0) -> all (2) -> one (1) -> off. */
    public void cycleRepeat() {
        repeatMode = repeatMode == 0 ? 2 : repeatMode == 2 ? 1 : 0;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /** Shuffle on puts the current song first and the others after it in random order; off restores the order. */
    public void cycleShuffle() {
        Song current = getCurrentSong();
        shuffleMode = shuffleMode == 0 ? 1 : 0;
        if (shuffleMode != 0) {
            shuffleQueue(current);
        } else {
            queue = new ArrayList<>(songs);
            position = queue.indexOf(current);
        }
        notifyChange(QUEUE_CHANGED);
    }

    private void shuffleQueue(Song current) {
        queue = new ArrayList<>(songs);
        queue.remove(current);
        Collections.shuffle(queue);
        if (current != null) {
            queue.add(0, current);
        }
        position = current != null ? 0 : -1;
    }

    /** Takes the songs with this id out of the queue; if the current one goes, playback stops. */
    public void removeSong(long id) {
        Song current = getCurrentSong();
        for (Iterator<Song> iterator = songs.iterator(); iterator.hasNext(); ) {
            if (iterator.next().id == id) {
                iterator.remove();
            }
        }
        int index = position;
        queue.retainAll(songs);
        if (current != null && current.id == id) {
            stop();
            position = Math.min(index, queue.size() - 1);
        } else {
            position = queue.indexOf(current);
        }
        notifyChange(QUEUE_CHANGED);
    }

    public void refresh() {
        notifyChange(META_CHANGED);
        notifyChange(PLAYLIST_CHANGED);
    }

    void notifyChange(String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(what));
    }

    /** The notification of the current song; a tap opens the now-playing screen. */
    private void updateNotification() {
        Song song = getCurrentSong();
        if (song == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(this, NowPlayingActivity.class).putExtra("from_service", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_player)
                .setContentTitle(song.title)
                .setContentText(song.artist)
                .setContentIntent(contentIntent)
                .setOngoing(isPlaying())
                .build());
    }
}

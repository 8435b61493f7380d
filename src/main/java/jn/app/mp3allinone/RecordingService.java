package jn.app.mp3allinone;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into MyApplication.audioRecorderDir, under a new file name each time it
 * starts. Stopping the service ends the recording and adds the file to the media store.
 */
public class RecordingService extends Service {

    /** The file of the current, or else the last, recording. */
    public static String filePath;
    private MediaRecorder recorder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (recorder == null) {
            startRecording();
        }
        return START_NOT_STICKY;
    }

    private void startRecording() {
        File dir = new File(MyApplication.audioRecorderDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        filePath = MyApplication.audioRecorderDir + "/Record_" + System.currentTimeMillis() + ".aac";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(filePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            // stop() throws when nothing was recorded; the recorder is released either way.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);
        }
    }
}

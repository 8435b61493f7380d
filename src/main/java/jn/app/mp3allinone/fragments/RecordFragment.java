/*
 * Drives the recorder screen: one button toggles RecordingService on and off, a Chronometer shows
 * elapsed time, and a status line cycles trailing dots. Starting needs audio focus, and a
 * transient focus loss stops an active recording through the same setRecording path. Back presses
 * go through onBackPressed, which asks for confirmation while recording and otherwise finishes the
 * activity. The host must set the activity field before recording, since resources and finish are
 * taken from it.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.File;

import jn.app.mp3allinone.MyApplication;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.RecoderActivity;
import jn.app.mp3allinone.RecordingService;
import jn.app.mp3allinone.interfaces.RecordListener;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;

@SuppressLint("ValidFragment")
public class RecordFragment extends Fragment implements RecordListener {
    private static final String TAG = RecordFragment.class.getSimpleName();
    /**
     * true means the next tap starts recording, false means it stops; each tap flips it after
     * calling setRecording.
     */
    boolean recordToggle = true;
    public RecoderActivity activity;
    /**
     * Read by onBackPressed to decide whether to confirm before leaving.
     */
    Boolean isRecording = false;
    private TextView statusText;
    private FloatingActionButton recordButton = null;
    private Chronometer timer = null;
    private long elapsedOffset = 0;
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Only a transient loss is handled. recordToggle false means recording is on, so
                // it is stopped and the toggle reset so the next tap starts again.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (!recordToggle) {
                        setRecording(recordToggle);
                        recordToggle = !recordToggle;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Which dot count the next chronometer tick shows: 0 gives one dot, 1 gives two, 2 gives
     * three.
     */
    private int statusStep = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        timer = (Chronometer) view.findViewById(R.id.chronometer);
        statusText = (TextView) view.findViewById(R.id.recording_status_text);
        recordButton = (FloatingActionButton) view.findViewById(R.id.btnRecord);
        FontUtils.setFont(statusText,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(timer,"HelveticaNeue Light.ttf");

        // If any of the three permissions is missing, the directory is not created and the button
        // gets no listener, so taps do nothing.
        if (DeviceUtils.needsRuntimePermissions()) {
            if(PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                createDirectory(MyApplication.audioRecorderDir);
                setupRecordButton();
            }
        } else {
            createDirectory(MyApplication.audioRecorderDir);
            setupRecordButton();
        }
        return view;
    }

    /**
     * Creates the whole path, including missing parents, only if nothing exists there yet.
     */
    private static void createDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void setupRecordButton() {
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setRecording(recordToggle);
                recordToggle = !recordToggle;
            }
        });
    }

    /**
     * true starts recording and false stops it. Starting goes ahead only if audio focus is
     * granted, and only then is isRecording set.
     */
    final void setRecording(boolean status) {
        if (status) {
            // Focus is requested for the music stream with AUDIOFOCUS_GAIN, and focusListener
            // later receives the loss events.
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                isRecording = status;
                Intent intent = new Intent(getActivity(), RecordingService.class);
                recordButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_aar_stop));
                // Resetting the base makes the timer count from zero.
                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
                // Cycles the status text through one, two and three trailing dots.
                timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        if (statusStep == 0) {
                            if (statusText != null) {
                                statusText.setText(activity.getResources().getString(R.string.record_in_progress) + ".");
                            }
                        } else if (statusStep == 1) {
                            if (statusText != null) {
                                statusText.setText(activity.getResources().getString(R.string.record_in_progress) + "..");
                            }
                        } else if (statusStep == 2) {
                            if (statusText != null) {
                                statusText.setText(activity.getResources().getString(R.string.record_in_progress) + "...");
                            }
                            // Set to -1 so the increment below brings it back to 0. Trace: start
                            // shows one dot and sets 1, then ticks show two, three, one, two dots
                            // and so on.
                            statusStep = -1;
                        }
                        statusStep += 1;
                    }
                });
                getActivity().startService(intent);
                // The screen stays on while recording; the stop branch clears this flag.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (statusText != null) {
                    statusText.setText(activity.getResources().getString(R.string.record_in_progress) + ".");
                }
                // The start already shows one dot, so the first tick continues with two.
                statusStep = 1;
            }
        } else {
            // Stopping runs whether or not a recording was started, and it resets the button,
            // timer and text.
            isRecording = status;
            recordButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_aar_recoder));
            timer.stop();
            // The base is reset after stopping so the timer reads zero again.
            timer.setBase(SystemClock.elapsedRealtime());
            elapsedOffset = 0;
            if (statusText != null) {
                statusText.setText(activity.getResources().getString(R.string.record_prompt));
            }
            // When the fragment is no longer attached, the service stop, screen flag and focus
            // release are skipped here.
            if (getActivity() != null) {
                getActivity().stopService(new Intent(getActivity(), RecordingService.class));
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service and gives up audio focus whenever the fragment is destroyed, so
        // recording does not outlive the screen.
        getActivity().stopService(new Intent(getActivity(), RecordingService.class));
        ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
    }

    @Override
    public final void onBackPressed() {
        // While recording, a yes/no dialog decides: yes discards the recording and finishes, no
        // keeps recording.
        if (isRecording) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog dialog = builder.create();
            builder.setTitle(getString(R.string.cancel_record));
            builder.setMessage(getString(R.string.cancel_record_msg))
                    .setPositiveButton(getString(R.string.yes), new PositiveDialogClickListener(this,dialog))
                    .setNegativeButton(getString(R.string.no), new NegativeDialogClickListener(this,dialog)).show();
        } else {
            activity.finish();
        }
    }
}

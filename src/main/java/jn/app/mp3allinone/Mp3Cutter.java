package jn.app.mp3allinone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.util.Locale;

import jn.app.mp3allinone.listener.OnRangeChangeListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.view.CrystalRangeSeekbar;

/**
 * The audio cutter: lists the songs as AudioOmitterChoose does (search, folder pick, refresh); a tap
 * asks for the part to keep, a name and the save-as type, then FFmpeg copies that part into
 * MyApplication.trimmedSongDir, the file is added to MediaStore and SongPreviewActivity shows it.
 */
public class Mp3Cutter extends AudioOmitterChoose {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.audio_cutter);
        }
    }

    @Override
    public void onSongSelected(Song song, int position) {
        if (!isFinishing()) {
            showCutDialog(song);
        }
    }

    private void showCutDialog(final Song song) {
        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.dialog_mp3_cutter);

        final CrystalRangeSeekbar rangeSeekbar = (CrystalRangeSeekbar) dialog.findViewById(R.id.CutRangeSeekbar);
        final TextView startText = (TextView) dialog.findViewById(R.id.CutStartTextView);
        final TextView endText = (TextView) dialog.findViewById(R.id.CutEndTextView);
        final EditText fileNameEdit = (EditText) dialog.findViewById(R.id.filename);
        final TextView errorText = (TextView) dialog.findViewById(R.id.mp3CutnameError);
        final Spinner typeSpinner = (Spinner) dialog.findViewById(R.id.ringtone_type);

        rangeSeekbar.setMinValue(0.0F);
        rangeSeekbar.absoluteMaxValue = rangeSeekbar.maxValue = song.duration;
        rangeSeekbar.setOnRangeSeekbarChangeListener(new OnRangeChangeListener() {
            @Override
            public void onRangeChanged(Number min, Number max) {
                startText.setText(AudioOmitterActivity.formatTime(min.longValue()));
                endText.setText(AudioOmitterActivity.formatTime(max.longValue()));
            }
        });

        fileNameEdit.setText(DeviceUtils.generateFileName("cut"));

        final String[] types = {getString(R.string.type_music), getString(R.string.type_alarm),
                getString(R.string.type_notification), getString(R.string.type_ringtone)};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.spinner_default_view, types);
        typeAdapter.setDropDownViewResource(R.layout.spinner_layout);
        typeSpinner.setAdapter(typeAdapter);

        ((LinearLayout) dialog.findViewById(R.id.linear_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((LinearLayout) dialog.findViewById(R.id.linear_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = fileNameEdit.getText().toString().trim();
                long start = rangeSeekbar.getSelectedMinValue().longValue();
                long end = rangeSeekbar.getSelectedMaxValue().longValue();
                if (name.length() == 0) {
                    errorText.setText(getString(R.string.enter_track_name));
                    fileNameEdit.requestFocus();
                } else if (end <= start) {
                    errorText.setText(getString(R.string.cut_range_error));
                } else {
                    dialog.dismiss();
                    cutSong(song, name, start, end, typeSpinner.getSelectedItemPosition());
                }
            }
        });
        dialog.show();
    }

    /**
     * Writes start..end (ms) of the song to trimmedSongDir/<name><the song's extension>; type is the
     * save-as position: 0 music, 1 alarm, 2 notification, 3 ringtone.
     */
    void cutSong(final Song song, final String name, long start, final long end, final int type) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait....");
        progressDialog.show();

        new File(MyApplication.trimmedSongDir).mkdirs();
        String extension = song.path.lastIndexOf('.') >= 0 ? song.path.substring(song.path.lastIndexOf('.')) : ".mp3";
        final String outputPath = new File(MyApplication.trimmedSongDir, name + extension).getAbsolutePath();
        final long duration = end - start;
        String[] command = {"-y", "-i", song.path, "-ss", seconds(start), "-t", seconds(duration),
                "-map_metadata", "0", "-metadata", "title=" + name, outputPath};
        try {
            FFmpeg.getInstance(this).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    progressDialog.dismiss();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.TITLE, name);
                    values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
                    values.put(MediaStore.Audio.Media.DATA, outputPath);
                    values.put(MediaStore.Audio.Media.ARTIST, song.artist);
                    values.put(MediaStore.Audio.Media.ALBUM, getString(R.string.app_name));
                    values.put(MediaStore.Audio.Media.DURATION, duration);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, type == 0);
                    values.put(MediaStore.Audio.Media.IS_ALARM, type == 1);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == 2);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == 3);
                    getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    AudioConvertingActivity.scanMediaFile(Mp3Cutter.this, outputPath);

                    Intent intent = new Intent(Mp3Cutter.this, SongPreviewActivity.class);
                    intent.putExtra("newsonguri", outputPath);
                    startActivity(intent);
                }

                @Override
                public void onFailure(String message) {
                    progressDialog.dismiss();
                    new File(outputPath).delete();
                    Toast.makeText(Mp3Cutter.this, R.string.op_not_perform, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            progressDialog.dismiss();
        }
    }

    /** ffmpeg's seconds with milliseconds, e.g. 2500 gives "2.500". */
    static String seconds(long millis) {
        return String.format(Locale.US, "%d.%03d", millis / 1000, millis % 1000);
    }
}

package jn.app.mp3allinone;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;

/**
 * The dashboard's "more tools": the recorder, the audio omitter, the audio extractor from videos
 * and the audio splitter, whose song is picked first with SearchActivity.
 */
public class MoredashboardActivity extends AppCompatActivity implements View.OnClickListener {

    /** Request code of the song pick that precedes the splitter. */
    static final int PICK_SONG_FOR_SPLIT = 112;

    private View recorderLayout, omitterLayout, extractorLayout, splitterLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moredashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.more_tools);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recorderLayout = findViewById(R.id.RecorderLayout);
        omitterLayout = findViewById(R.id.OmitterLayout);
        extractorLayout = findViewById(R.id.ExtractorLayout);
        splitterLayout = findViewById(R.id.SplitterLayout);
        recorderLayout.setOnClickListener(this);
        omitterLayout.setOnClickListener(this);
        extractorLayout.setOnClickListener(this);
        splitterLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == recorderLayout) {
            // The recorder needs the microphone and storage; it opens once all are granted.
            String[] needed = {Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermission(needed[0]) && PermissionUtils.hasPermission(needed[1])
                    && PermissionUtils.hasPermission(needed[2])) {
                openRecorder();
            } else {
                PermissionUtils.requestPermissions(this, needed, new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        openRecorder();
                    }

                    @Override
                    public void onPermissionDenied() {
                    }
                });
            }
        } else if (v == omitterLayout) {
            startActivity(new Intent(this, AudioOmitterChoose.class));
        } else if (v == extractorLayout) {
            startActivity(new Intent(this, VideoListActivity.class));
        } else if (v == splitterLayout) {
            startActivityForResult(new Intent(this, SearchActivity.class), PICK_SONG_FOR_SPLIT);
        }
    }

    private void openRecorder() {
        Intent intent = new Intent(this, RecoderActivity.class);
        intent.putExtra("key", "record");
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /** The song picked for the splitter goes to it as "songmodel". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_SONG_FOR_SPLIT && resultCode == RESULT_OK && data != null) {
            Song song = data.getParcelableExtra("Song");
            startActivity(new Intent(this, AudioSplitterActivity.class).putExtra("songmodel", song));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

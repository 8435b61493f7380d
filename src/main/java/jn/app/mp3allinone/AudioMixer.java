/*
 * Runs a two-slot song picker that feeds a mixing screen. Songs reach the slots from the device
 * song list, a file picker or a search screen, and all three paths use the same placement rule:
 * fill the first slot if its label is empty, otherwise the second. The static lists selectedSongs,
 * firstSongs and secondSongs and the two labels together form the shared pick state, which the
 * cancel, reset and merge actions also change. Songs load only after storage permission is in
 * place, and refreshSongList works only after loadSongs has created the adapter.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.adapters.SongAdapter;
import jn.app.mp3allinone.view.DividerItemDecoration;

/**
 * Implements OnClickListener for the add, merge and two cancel buttons, and SongSelectionListener
 * so the song adapter can report list taps to onSongSelected.
 */
public class AudioMixer extends AppCompatActivity implements View.OnClickListener, SongSelectionListener {

    /**
     * Holds the most recently created instance; refreshSongList uses it both as a loading context
     * and as the sign that the screen exists.
     */
    public static Context activity;
    /**
     * Replaced wholesale by loadSongs and refreshSongList rather than updated in place.
     */
    public static List<Song> allSongs = new ArrayList<>();
    /**
     * The label text also records whether a slot is taken: empty text means the slot is free, and
     * every add path checks it.
     */
    public static TextView firstSongLabel, secondSongLabel;
    /**
     * firstSongs and secondSongs each hold at most one song, because every add clears the list
     * first; selectedSongs holds the picks in the order made and is what the merge sends on.
     */
    public static ArrayList<Song> firstSongs, secondSongs, selectedSongs;
    private Button addAudioButton, mergeAudioButton;
    private ImageView firstCancelButton, secondCancelButton;
    private LinearLayout firstAdLayout, secondAdLayout, firstSongLayout, secondSongLayout;
    private Toolbar toolbar;
    private AdView adView;
    /**
     * Static so that the static refreshSongList can reach the list and its adapter without an
     * instance.
     */
    private static FastScrollRecyclerView songList;
    private static SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen ad is requested before the layout is set.
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_audio_mixer);

        activity = this;
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.mp3mixer));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        addAudioButton = findViewById(R.id.AddAudiolayout);
        mergeAudioButton = findViewById(R.id.MergeAudioLayout);
        firstSongLabel = findViewById(R.id.song1);
        secondSongLabel = findViewById(R.id.song2);
        firstCancelButton = findViewById(R.id.song1_cancel);
        secondCancelButton = findViewById(R.id.song2_cancel);
        firstAdLayout = findViewById(R.id.MixerFirstAdLayout);
        secondAdLayout = findViewById(R.id.MixerSecondAdLayout);
        firstSongLayout = findViewById(R.id.FirstSongLinearLayout);
        secondSongLayout = findViewById(R.id.SecondSongLinearLayout);

        // Because these lists are static, creating them again here drops any picks left over from
        // an earlier instance.
        selectedSongs = new ArrayList<>();
        firstSongs = new ArrayList<>();
        secondSongs = new ArrayList<>();

        // No banner is created without a network, so adView stays null; the lifecycle methods
        // below check for that.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);

            // Place the banner in one of the two ad slots
            if (MyApplication.randomPercent() % 2 == 0) {
                // An even value such as 42 places the banner in the second slot, and an odd one
                // such as 17 in the first.
                secondAdLayout.addView(adView);
            } else {
                firstAdLayout.addView(adView);
            }
        }

        // Both read and write access are needed. If either is missing on a device that needs
        // runtime permissions, loading waits for the callback; otherwise the list loads right
        // away.
        if (DeviceUtils.needsRuntimePermissions() &&
                (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        !PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            PermissionUtils.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionCallback
            );
        } else {
            loadSongs();
        }

        FontUtils.setFont(addAudioButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(mergeAudioButton, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(firstSongLabel, "HelveticaNeue Light.ttf");
        FontUtils.setFont(secondSongLabel, "HelveticaNeue Light.ttf");

        addAudioButton.setOnClickListener(this);
        mergeAudioButton.setOnClickListener(this);
        firstCancelButton.setOnClickListener(this);
        secondCancelButton.setOnClickListener(this);
    }

    /**
     * Granting loads the list; denying finishes the activity, so the screen never shows without
     * songs.
     */
    private final PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public final void onPermissionGranted() {
            loadSongs();
        }

        @Override
        public final void onPermissionDenied() {
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the outcome to PermissionUtils, which was given permissionCallback in onCreate.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Sets up the scrollable song list: divider spacing, touch handling, a vertical layout and the
     * fast-scroll colours. It then reads every song through SongLoader on the calling thread and
     * attaches the adapter.
     */
    public final void loadSongs() {
        songList = findViewById(R.id.list);
        songList.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        songList.addOnItemTouchListener(new ListTouchListener(this));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(mLayoutManager);
        songList.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        songList.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));
        // Stored in the static field that refreshSongList later replaces.
        allSongs = SongLoader.getAllSongs(this);

        songAdapter = new SongAdapter(this, allSongs);
        songList.setAdapter(songAdapter);
        // Without this, taps in the list never reach onSongSelected.
        songAdapter.listener = this;
    }

    @Override
    public void onBackPressed() {

        // Clears the picks before leaving. With CLEAR_TOP, an existing dashboard in the task is
        // brought forward and the activities above it, this one included, are finished.
        selectedSongs.clear();
        startActivity((new Intent(this, DashBoard.class))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Reuses the tag editor's menu, which supplies the refresh, search and folder items
        // handled below.
        getMenuInflater().inflate(R.menu.menu_tagedit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Goes to the same place as the back button, but leaves the current picks in
                // place.
                startActivity((new Intent(this, DashBoard.class))
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                handled = true;
                break;
            case R.id.refresh:
                startActivity((new Intent(this, ScanActivity.class)));
                handled = true;
                break;
            case R.id.search:
                // Request code 111 is matched in onActivityResult, which reads the chosen song
                // from the "Song" extra.
                startActivityForResult((new Intent(this, SearchActivity.class)).putExtra("Extra", "Tageditor"), 111);
                handled = true;
                break;
            case R.id.folder:
                com.nbsp.materialfilepicker.MaterialFilePicker filePicker =
                        new com.nbsp.materialfilepicker.MaterialFilePicker().withActivity(this);
                // Matches names ending in mp3, wav or aac in any letter case, since (?i) applies
                // from there on. For example, "Track.MP3" matches and "a.mp3.txt" does not.
                filePicker.withFilter(Pattern.compile(".*\\.(?i)(mp3|wav|aac)$"));
                // Request code 1 selects the file-path branch in onActivityResult. Folders stay
                // visible so the user can browse into them.
                com.nbsp.materialfilepicker.MaterialFilePicker picker = filePicker.withRequestCode(1).withFilterDirectories(false);
                picker.withTitle(getString(R.string.app_name));
                picker.start();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void showSnackbar(String title) {

        // The merge button only serves as the anchor the snackbar uses to find a parent view.
        Snackbar snackbar = Snackbar.make(mergeAudioButton, title, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.AddAudiolayout:

                // Add Audio empties both slots. Clearing the labels matters because the add paths
                // judge free slots by label text, not by the lists.
                firstSongLabel.setText(null);
                secondSongLabel.setText(null);

                if (selectedSongs != null) {
                    selectedSongs.clear();
                }

                if (firstSongs != null) {
                    firstSongs.clear();
                }

                if (secondSongs != null) {
                    secondSongs.clear();
                }
                break;

            case R.id.MergeAudioLayout:

                // A merge needs two picks with different ids. For example, two slots that both
                // hold id 7 produce the same_songs message instead of starting the preview.
                if (selectedSongs.size() < 2) {

                    showSnackbar(getResources().getString(R.string.min_songs_mixer));

                } else if (selectedSongs.get(0).id == selectedSongs.get(1).id) {

                    showSnackbar(getResources().getString(R.string.same_songs));

                } else {

                    // The preview gets the songs in pick order, and the slots are emptied
                    // afterwards so the screen is blank on return.
                    startActivity(new Intent(this, MixerPreviewActivity.class)
                            .putParcelableArrayListExtra("MixerList", selectedSongs));

                    firstSongLabel.setText(null);
                    secondSongLabel.setText(null);

                    if (selectedSongs != null) {
                        selectedSongs.clear();
                    }

                    if (firstSongs != null) {
                        firstSongs.clear();
                    }

                    if (secondSongs != null) {
                        secondSongs.clear();
                    }
                }
                break;

            case R.id.song1_cancel:

                // Takes the first slot's song out of selectedSongs by matching ids. For example,
                // picks with ids [3, 9] and id 3 in slot one leave [9]. It then empties the slot,
                // clears its label so the next add can use it, and flashes the slot.
                if (firstSongs.size() != 0) {

                    if (firstSongs != null) {

                        if (selectedSongs != null) {
                            for (int i = 0; i < selectedSongs.size(); i++) {

                                if (selectedSongs.get(i).id == firstSongs.get(0).id) {

                                    selectedSongs.remove(i);
                                }
                            }
                        }

                        firstSongs.clear();
                    }

                    firstSongLabel.setText(null);
                    flashLayout(firstSongLayout);
                }
                break;

            case R.id.song2_cancel:

                if (secondSongs.size() != 0) {

                    if (secondSongs != null) {

                        if (selectedSongs != null) {
                            for (int i = 0; i < selectedSongs.size(); i++) {

                                if (selectedSongs.get(i).id == secondSongs.get(0).id) {

                                    selectedSongs.remove(i);
                                }
                            }
                        }

                        secondSongs.clear();
                    }

                    secondSongLabel.setText(null);
                    flashLayout(secondSongLayout);

                }
                break;

            default:
                break;
        }

    }

    /**
     * Fades the layout from 30% to full opacity over 200 ms. A repeat count of 3 means four runs,
     * about 800 ms in all.
     */
    private static void flashLayout(LinearLayout layout) {

        Animation fadeAnim = new AlphaAnimation(0.3f, 1);
        fadeAnim.setDuration(200);
        fadeAnim.setRepeatCount(3);
        layout.startAnimation(fadeAnim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {


            // Result from the file picker: the chosen path is turned into a Song by SongLoader
            // before the usual slot placement.
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("result_file_path");

                    if (path != null) {

                        Log.d("Path: ", path);
                        Song song = SongLoader.getSongFromPath(path, this);

                        // Picks are capped at two; at that limit this path shows a toast and
                        // leaves the slots as they are.
                        if (selectedSongs.size() >= 2) {
                            Toast.makeText(this, getResources().getString(R.string.min_songs),
                                    Toast.LENGTH_LONG).show();
                        } else {

                            String firstText = firstSongLabel.getText().toString();
                            String secondText = secondSongLabel.getText().toString();

                            // Placement rule: the first slot if its label is empty, otherwise the
                            // second. For example, with slot one filled and slot two blank, the
                            // song goes to slot two.
                            if (firstText.isEmpty()) {
                                firstSongs.clear();
                                firstSongs.add(song);
                                if (selectedSongs != null) {
                                    selectedSongs.add(song);
                                }
                                firstSongLabel.setText(song.title);
                                flashLayout(firstSongLayout);
                            } else if (secondText.isEmpty()) {
                                secondSongs.clear();
                                secondSongs.add(song);
                                if (selectedSongs != null) {
                                    selectedSongs.add(song);
                                }
                                secondSongLabel.setText(song.title);
                                flashLayout(secondSongLayout);
                            } else {
                                Toast.makeText(this, getResources().getString(R.string.max_songs),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }

            // Result from the search screen; the song comes back as a parcelable, not a path.
            if (requestCode == 111) {
                if (resultCode == RESULT_OK) {

                    if (data != null) {
                        Song song = data.getParcelableExtra("Song");

                        if (selectedSongs.size() >= 2) {
                            Toast.makeText(this, getResources().getString(R.string.min_songs),
                                    Toast.LENGTH_LONG).show();
                        } else {

                            String firstText = firstSongLabel.getText().toString();
                            String secondText = secondSongLabel.getText().toString();

                            if (firstText.isEmpty()) {
                                firstSongs.clear();
                                firstSongs.add(song);
                                if (selectedSongs != null) {
                                    selectedSongs.add(song);
                                }
                                firstSongLabel.setText(song.title);
                                flashLayout(firstSongLayout);
                            } else if (secondText.isEmpty()) {
                                secondSongs.clear();
                                secondSongs.add(song);
                                if (selectedSongs != null) {
                                    selectedSongs.add(song);
                                }
                                secondSongLabel.setText(song.title);
                                flashLayout(secondSongLayout);
                            } else {
                                Toast.makeText(this, getResources().getString(R.string.max_songs),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner is paused, resumed and destroyed along with the activity, but only when one
        // was created.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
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
    public final void onSongSelected(Song song, int position) {

        // Taps on the list follow the same cap and placement as the other add paths, but at the
        // cap they show the max_require text instead.
        if (selectedSongs.size() >= 2) {

            Toast.makeText(this, getResources().getString(R.string.max_require),
                    Toast.LENGTH_LONG).show();
        } else {

            String firstText = firstSongLabel.getText().toString();
            String secondText = secondSongLabel.getText().toString();

            if (firstText.isEmpty()) {
                firstSongs.clear();

                try {
                    firstSongs.add(song);
                    if (selectedSongs != null) {
                        selectedSongs.add(song);
                    }
                    firstSongLabel.setText(song.title);
                } catch (IndexOutOfBoundsException ignored) {
                }
                flashLayout(firstSongLayout);
            } else if (secondText.isEmpty()) {
                secondSongs.clear();

                try {
                    secondSongs.add(song);
                    if (selectedSongs != null) {
                        selectedSongs.add(song);
                    }
                    secondSongLabel.setText(song.title);
                } catch (IndexOutOfBoundsException ignored) {
                }
                flashLayout(secondSongLayout);
            } else {
                Toast.makeText(this, getResources().getString(R.string.max_songs),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reloads every song and pushes the new list to the existing adapter. It is static so other
     * code can call it without a reference to this screen. It does nothing until an instance has
     * set activity, and it relies on loadSongs having created songAdapter.
     */
    public static void refreshSongList() {

        if (activity != null) {

            allSongs = SongLoader.getAllSongs(activity);
            songAdapter.updateSongs((ArrayList) allSongs);
        }
    }
}

/*
 * Builds an ordered list of songs to merge, lets the user drag rows to reorder them, and hands the
 * list to MergingNowActivity with a file name and save type. Songs arrive through
 * onActivityResult. Request code 111 comes from ChooseSongForMergeActivity or SearchActivity and
 * carries a Song parcelable. Request code 1 comes from the file picker and carries a path that
 * SongLoader turns into a Song. A song whose path is already in the list is rejected. The list and
 * adapter are static and shared. Touch handling is attached only once storage permission is
 * available, and a denial finishes the activity.
 */
package jn.app.mp3allinone;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jn.app.mp3allinone.adapters.SongListAdapter;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.widget.ReorderTouchCallback;

/**
 * Acts as the click listener for every button and dialog row, dispatching on view id in onClick;
 * the song selection callback it also implements has an empty body.
 */
public class MergeMp3 extends AppCompatActivity implements View.OnClickListener, SongSelectionListener {


    /****************variable declaration************/
    public static int BUFFER_SIZE = 1024;
    /**
     * Static, so isSongAdded can read it; onCreate replaces it with a new empty list, and both the
     * back action and the clear button empty it.
     */
    public static ArrayList<Song> mergeList;
    /**
     * Null until the first song is added, which is why the clear button checks it; addSong
     * replaces it on every add.
     */
    public static SongListAdapter songAdapter;
    private Button addButton, mergeButton, clearButton, cancelButton;
    RecyclerView recyclerView;
    private Dialog saveDialog;
    private TextView errorText, saveText, cancelText, dialogTitle, useAsText;

    private EditText fileNameInput;
    private String fileName;
    private Spinner typeSpinner;
    private AdView adView;
    private LinearLayout yesLayout, noLayout, firstBannerLayout, secondBannerLayout;
    /**
     * Allocated in onCreate with BUFFER_SIZE bytes, 1024 by default.
     */
    public byte[] buffer;
    private Toolbar toolbar;
    /**
     * Starts at 3 but onCreate overwrites it with MyApplication.randomAdInterval(); addSong shows
     * the full-screen ad when the list size equals this value.
     */
    private int adSongCount = 3;


    /**
     * Passed to PermissionUtils.requestPermissions in onCreate; a grant finishes the setup that
     * was deferred, a denial closes the screen.
     */
    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public final void onPermissionGranted() {
            setupRecyclerView();
        }

        @Override
        public final void onPermissionDenied() {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_merge_mp3);
        // Sized from BUFFER_SIZE at creation time, so changing the static value later does not
        // resize an existing buffer.
        buffer = new byte[BUFFER_SIZE];
        recyclerView = (RecyclerView) findViewById(R.id.Mp3ContentLayout);

        /*****************RecyclerView*******************/
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Temporary; setupRecyclerView installs a fresh LinearLayoutManager once permissions
        // allow.
        recyclerView.setLayoutManager(layoutManager);
        /*****************RecyclerView*******************/
        addButton = (Button) findViewById(R.id.AddAudiolayout);
        mergeButton = (Button) findViewById(R.id.MergeAudioLayout);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        clearButton = (Button) findViewById(R.id.clearlayout);
        // Every new instance starts empty, so songs from an earlier visit are not carried over.
        mergeList = new ArrayList<Song>();

        firstBannerLayout = (LinearLayout) findViewById(R.id.MergeBannerFirstLayout);
        secondBannerLayout = (LinearLayout) findViewById(R.id.MergeBannerSecondLayout);


        // The banner goes into exactly one of two slots: an even randomPercent() picks the first,
        // an odd one the second, for example 42 goes to the first and 57 to the second.
        boolean isAdsEnabled = AdHelper.canShowAds(this);

        if (isAdsEnabled) {
            adView = MyApplication.createBannerAd(this);

            // Add the AdMob banner view to our layout
            if (((MyApplication.randomPercent()) % 2) == 0) {
                firstBannerLayout.addView(adView);
            } else {
                secondBannerLayout.addView(adView);
            }
        }

        // The dialog is inflated once and reused for every merge; its input, spinner, labels and
        // yes/no rows are looked up on the dialog rather than on the activity.
        saveDialog = new Dialog(this, R.style.PlayerDialog);
        saveDialog.setContentView(R.layout.file_savedialog);
        dialogTitle = (TextView) findViewById(R.id.appsaveDialogtitle);
        useAsText = (TextView) findViewById(R.id.useas);

        fileNameInput = (EditText) saveDialog.findViewById(R.id.filename);
        typeSpinner = (Spinner) saveDialog.findViewById(R.id.ringtone_type);
        errorText = (TextView) saveDialog.findViewById(R.id.mp3CutnameError);
        saveText = (TextView) saveDialog.findViewById(R.id.save);
        cancelText = (TextView) saveDialog.findViewById(R.id.cancel);
        yesLayout = (LinearLayout) saveDialog.findViewById(R.id.linear_yes);
        noLayout = (LinearLayout) saveDialog.findViewById(R.id.linear_no);
        FontUtils.setFont(fileNameInput, "HelveticaNeue Light.ttf");
        FontUtils.setFont(errorText, "HelveticaNeue Light.ttf");
        FontUtils.setFont(cancelText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(saveText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        // Ties the error label to the file name input so the label can react to what is typed.
        FontUtils.bindErrorView(fileNameInput, errorText);
        // Spinner adapter
        ArrayList<String> types = new ArrayList<String>();
        types.add(getResources().getString(R.string.type_music));
        types.add(getResources().getString(R.string.type_alarm));
        types.add(getResources().getString(R.string.type_notification));
        types.add(getResources().getString(R.string.type_ringtone));

        // Overrides both the closed view and the dropdown rows so that each gets the light font.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_default_view, types) {
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                FontUtils.setFont(view, "HelveticaNeue Light.ttf");

                return view;
            }

            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                FontUtils.setFont(view, "HelveticaNeue Light.ttf");

                return view;
            }

        };
        adapter.setDropDownViewResource(R.layout.spinner_layout);
        typeSpinner.setAdapter(adapter);
        addButton.setOnClickListener(this);
        mergeButton.setOnClickListener(this);
        yesLayout.setOnClickListener(this);
        noLayout.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        adSongCount = MyApplication.randomAdInterval();

        if (AdHelper.canShowAds(this))
            MyApplication.loadFullScreenAd(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.merge_mp3));
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

            }
        }


        // Where runtime permissions apply, both read and write storage must already be held to set
        // up the list at once; otherwise setup waits for permissionCallback. Other devices set up
        // directly.
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(permission.READ_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(permission.WRITE_EXTERNAL_STORAGE)) {
                setupRecyclerView();
            } else {
                PermissionUtils.requestPermissions(MergeMp3.this,
                        new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE},
                        permissionCallback);
            }

        } else {

            setupRecyclerView();
        }


    }

    /**
     * Setup recycler view.
     */
    private void setupRecyclerView() {
        // Drags are tied to the view with id reorder inside each row.
        ReorderTouchCallback callback = new ReorderTouchCallback();
        callback.handleViewId = R.id.reorder;

        callback.onItemMovedListener = new ReorderTouchCallback.OnItemMoveListener() {
            @Override
            public void onItemMoved(int fromPosition, int toPosition) {

                Log.d("playlist", "onItemMoved " + fromPosition + " to " + toPosition);
                // The move is a remove then an insert at toPosition; for [A,B,C] moving 0 to 2,
                // removing A gives [B,C] and inserting at 2 gives [B,C,A], after which the whole
                // list is redrawn.
                Song item = songAdapter.songs.get(fromPosition);
                songAdapter.songs.remove(fromPosition);
                songAdapter.songs.add(toPosition, item);
                songAdapter.notifyDataSetChanged();

            }
        };

        // Replaces the layout manager set in onCreate.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The same callback is registered as a decoration, an item touch listener and a scroll
        // listener, so all three registrations are needed for reordering to work.
        recyclerView.addItemDecoration(callback);

        // RecyclerView offers touch events to item touch listeners in the order they were added,
        // so ListTouchListener sees each gesture before the reorder callback.
        recyclerView.addOnItemTouchListener(new ListTouchListener(this));

        recyclerView.addOnItemTouchListener(callback);

        recyclerView.addOnScrollListener(callback.scrollListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the request code and grant results are forwarded; PermissionUtils then resolves the
        // callback registered in onCreate.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {

        // Empties the shared list and returns to DashBoard with CLEAR_TOP instead of using the
        // default back behaviour.
        mergeList.clear();
        startActivity(new Intent(this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tagedit, menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The menu is shared with the tag editor, and its refresh entry has no use on this screen.
        refresh.setVisible(false);
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        try {

            // Both the song chooser and the search screen use 111 and return the song as a
            // parcelable extra named Song.
            if (requestCode == 111 && resultCode == RESULT_OK) {
                if (data != null) {

                    Song item = data.getParcelableExtra("Song");
                    // Duplicates are detected by file path, not by object identity.
                    if (!isSongAdded(item)) {
                        addSong(item);
                    } else
                        showMessage(getResources().getString(R.string.song_already_present));

                }
            }

            // Code 1 matches the request code given to the file picker in onOptionsItemSelected.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                String filePath = data.getStringExtra("result_file_path");

                if (filePath != null) {
                    Log.d("Path: ", filePath);
                    // Builds a Song for the picked file so it can go through the same duplicate
                    // check and add path as chosen songs.
                    Song item = SongLoader.getSongFromPath(filePath, this);

                    if (!isSongAdded(item)) {
                        addSong(item);
                    } else
                        showMessage(getResources().getString(R.string.song_already_present));
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * The adapter is rebuilt on every add. The full-screen ad fires only when the size equals
     * adSongCount exactly. With 3, it fires on the third add, and again only if the list is cleared
     * and refilled.
     */
    private void addSong(Song item) {
        // Adding a song also rebuilds the adapter around the updated list.
        if (mergeList != null) {
            mergeList.add(item);
            songAdapter = new SongListAdapter(this, mergeList);
            recyclerView.setAdapter(songAdapter);
        }

        // Equality rather than a threshold means the ad fires at most once per fill of the list.
        if (mergeList.size() == adSongCount) {
            MyApplication.showFullScreenAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {


            case R.id.folder:
                com.nbsp.materialfilepicker.MaterialFilePicker picker = new com.nbsp.materialfilepicker.MaterialFilePicker().withActivity(this);
                // The pattern matches names ending in mp3, wav or aac in any case: Track.MP3
                // passes, song.mp3.txt does not.
                picker.withFilter(Pattern.compile(".*\\.(?i)(mp3|wav|aac)$"));
                // Request code 1 routes the picked path to the second branch of onActivityResult.
                picker = picker.withRequestCode(1).withFilterDirectories(false);
                picker.withTitle(getString(R.string.app_name));
                picker.start();
                break;

            case R.id.search:
                // The search screen is started with the Tageditor extra and code 111, so its
                // result is handled like a song from the chooser.
                Intent search = new Intent(this, SearchActivity.class).putExtra("Extra", "Tageditor");
                startActivityForResult(search, 111);
                break;

            case android.R.id.home:
                // Unlike onBackPressed this does not clear mergeList; the next onCreate resets it
                // anyway.
                startActivity(new Intent(this, DashBoard.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onSongSelected(Song song, int position) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.AddAudiolayout:

                Intent songChooser = new Intent(this, ChooseSongForMergeActivity.class);
                startActivityForResult(songChooser, 111);

                break;
            case R.id.MergeAudioLayout:

                // A merge needs at least two songs; the dialog is pre-filled with a generated name
                // based on merge.
                if (mergeList.size() >= 2) {
                    fileNameInput.setText(DeviceUtils.generateFileName("merge"));
                    saveDialog.show();

                } else {
                    showMessage(getResources().getString(R.string.min_songs));
                }
                break;

            case R.id.clearlayout:

                // Clearing empties the shared list in place and redraws the current adapter, if
                // one exists.
                if (mergeList != null)
                    mergeList.clear();

                if (songAdapter != null)
                    songAdapter.notifyDataSetChanged();

                break;
            case R.id.linear_yes:

                // Surrounding spaces are trimmed, so a name of only spaces counts as empty and
                // shows the error.
                fileName = fileNameInput.getText().toString().trim();
                // The spinner position ("0" music .. "3" ringtone) is what is sent as "sav_as".
                String savAs = String.valueOf(typeSpinner.getSelectedItemPosition());

                if (fileName.length() != 0) {
                    saveDialog.dismiss();
                    Intent mergingNow = new Intent(this, MergingNowActivity.class);
                    // The whole list travels as a parcelable list extra with the file name and
                    // type; finishing afterwards keeps this screen off the back stack.
                    mergingNow.putParcelableArrayListExtra("Mergerlist", mergeList);
                    mergingNow.putExtra("FileName", fileName);
                    mergingNow.putExtra("sav_as", savAs);
                    startActivity(mergingNow);
                    this.finish();

                } else {
                    errorText.setText(getResources().getString(R.string.enter_track_name));
                    fileNameInput.requestFocus();
                }

                break;

            case R.id.linear_no:
                saveDialog.dismiss();

                break;

            // Closes the dialog, blanks the name, and then leaves the screen the same way the back
            // button does.
            case R.id.cancelButton:
                saveDialog.dismiss();
                fileNameInput.setText("");
                onBackPressed();
                break;
        }
    }

    /**
     * Checks if song is added.
     *
     * @param item the item
     * @return <code>true</code>, if is song added, else <code>false</code>
     */
    private static boolean isSongAdded(Song item) {
        // A linear scan that stops at the first song whose path equals the new one, so a check
        // costs one comparison per listed song.
        if (mergeList != null) {
            for (int j = 0; j < mergeList.size(); j++) {

                if (mergeList.get(j).path.equals(item.path))
                    return true;
            }
        }
        return false;
    }

    /**
     * Show message.
     *
     * @param message the message
     */
    private void showMessage(String message) {
        // The snackbar is anchored to the list view and given a white background.
        Snackbar snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(Color.WHITE);
        snackbar.show();
    }


    /**
     * Called when returning to the activity
     */
    public void onResume() {
        super.onResume();
        // adView is only created when ads were allowed in onCreate, and resuming is also gated on
        // the current ad setting.
        if (AdHelper.canShowAds(this)) {
            if (adView != null) {
                adView.resume();
            }
        }
    }

    /**
     * Called before the activity is destroyed
     */
    public void onPause() {
        super.onPause();
        // Pausing follows the same two checks as onResume.
        if (AdHelper.canShowAds(this)) {
            if (adView != null) {
                adView.pause();
            }
        }
    }

    /**
     * Called when the activity is destroyed
     */
    protected void onDestroy() {
        super.onDestroy();
        // The banner is destroyed whenever it exists, whether or not ads are still allowed.
        if (adView != null) {
            adView.destroy();
        }
    }
}

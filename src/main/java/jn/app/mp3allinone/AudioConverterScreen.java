/*
 * Lists the device's songs and lets the user pick one to convert to another audio format and
 * bitrate. onCreate checks storage permissions, then loadSongs sets up the list and showSongs
 * binds a SongAdapter whose selection callback opens the convert dialog. Confirming that dialog
 * starts AudioConvertingActivity with the chosen file name, format, bitrate, input path and
 * duration as extras. Song lists can also come from a title search or from a file picked with
 * MaterialFilePicker. Static fields (songs, adapter, currentContext, searchQuery) are shared
 * across instances and with the static reloadSongs, which refreshes the current adapter in place.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jn.app.mp3allinone.adapters.SongAdapter;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AdHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public class AudioConverterScreen extends AppCompatActivity
        implements SongSelectionListener{

    /**
     * Matches names ending in mp3, wav or aac in any letter case, because (?i) comes before the
     * group: "Track.MP3" matches, "track.mp3.bak" does not.
     */
    private static final String FORMAT_FILTER = ".*\\.(?i)(mp3|wav|aac)$";

    /**
     * Static so the static reloadSongs can reach the activity; it is set in onCreate and cleared
     * in onDestroy, and while it is null reloadSongs does nothing.
     */
    static Context currentContext;

    /**
     * Public and static so reloadSongs can replace it without an instance; loadSongs, filterSongs
     * with an empty query, and reloadSongs assign it.
     */
    public static List<Song> songs;

    private FastScrollRecyclerView songList;

    private Toolbar toolbar;

    private SearchView searchView;

    /**
     * Static so the last search text outlives this activity instance and is reapplied when the
     * menu is built again; it is set to null on back press and after a file is picked.
     */
    private static String searchQuery = null;

    /**
     * Replaced by each showSongs call; reloadSongs updates whichever adapter was bound last.
     */
    public static SongAdapter adapter;

    private AdView adView;

    private LinearLayout adContainer;

    private final List<Song> filteredSongs = new ArrayList<>();

    /**
     * The grant path loads songs as if permission had been held all along; refusal closes the
     * screen, since the list cannot be read without storage access.
     */
    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            loadSongs();
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Calls MyApplication's second full-screen ad before the layout is set.
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_tag_editor);

        // Set before any song loading so reloadSongs can run as soon as the list exists.
        currentContext = this;

        toolbar = (Toolbar) findViewById(R.id.toolbarinmerger);

        adContainer = (LinearLayout) findViewById(R.id.TagEdiFirstAdLayout);

        // The banner is only created when a network is available, so adView may stay null;
        // onResume, onPause and onDestroy check for that.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            adContainer.addView(adView);
        }

        if (toolbar != null){
            toolbar.setTitle(getResources().getString(R.string.audio_convert));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }

        // Both read and write must be granted before loading; if either is missing, both are
        // requested together and loading waits for permissionCallback.
        if (DeviceUtils.needsRuntimePermissions()) {
            
            String readPermission 	= Manifest.permission.READ_EXTERNAL_STORAGE;
            String writePermission 	= Manifest.permission.WRITE_EXTERNAL_STORAGE;
        
            final boolean readPermissionGranted 		= PermissionUtils.hasPermission(readPermission);
            final boolean writePermissionGranted  		= PermissionUtils.hasPermission(writePermission);

            if (!readPermissionGranted || !writePermissionGranted){
                PermissionUtils.requestPermissions(this,
                        new String[]{readPermission, writePermission}, permissionCallback);
            } else {
                loadSongs();
            }
        } else {
            loadSongs();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Results go to PermissionUtils, the same helper that was given permissionCallback when
        // permissions were requested.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Sets up the RecyclerView's layout, divider, touch listener and fast-scroll colours before
     * the first adapter is bound, then loads every song through SongLoader. A full-screen ad is
     * loaded afterwards only when AdHelper allows it.
     */
    public final void loadSongs() {

        songList = (FastScrollRecyclerView) findViewById(R.id.DialogSongListView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        songList.addOnItemTouchListener(new ListTouchListener(this));
        songList.setLayoutManager(layoutManager);
        songList.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        songList.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));

        songs = SongLoader.getAllSongs(this);

        showSongs(songs);

        if (AdHelper.canShowAds(this)) {
            MyApplication.loadFullScreenAd(this);
        }
    }

    private void showSongs(List<Song> songs) {
        // A new adapter is built for each list, and this activity is set as its listener so a tap
        // reaches onSongSelected.
        adapter = new SongAdapter(this, songs);
        songList.setAdapter(adapter);
        adapter.listener = this;
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Cleared only when it still points to this instance, so a newer instance that has already
        // set it keeps its reference.
        if (currentContext == this) {
            currentContext = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();

        // Clearing focus first keeps the keyboard closed until the else branch below asks for
        // focus.
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterSongs(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterSongs(newText);
                return true;
            }
        });

        // Passing true submits the restored text, so onQueryTextSubmit runs filterSongs and the
        // list reappears filtered the way it was left.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            searchView.setQuery(searchQuery, true);
        } else {
            searchView.requestFocus();
        }

        return true;
    }


    /**
     * Each call reloads the full library from SongLoader rather than narrowing the current list.
     * The query is trimmed and lowercased and compared with lowercased titles: "  Rock " becomes
     * "rock" and matches "Hard ROCK Anthem". Songs with a null title are skipped. An empty query
     * restores the full list and also refreshes the static songs field; a non-empty query leaves
     * that field untouched.
     */
    public final void filterSongs(CharSequence text) {

        final String query = text.toString().trim().toLowerCase();

        // The raw, untrimmed text is kept so the search box can be restored exactly as typed.
        searchQuery = text.toString();

        filteredSongs.clear();

        if (!query.isEmpty()) {
            final List<Song> songs = new ArrayList<>();
            for (Song song : SongLoader.getAllSongs(this)) {
                if (song.title != null && song.title.toLowerCase().contains(query)) {
                    songs.add(song);
                }
            }
            showSongs(songs);
        } else {
            songs = SongLoader.getAllSongs(this);
            showSongs(songs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first collapses an open search view and only leaves the screen on a second
                // press.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                } else {
                    finish();
                }
                break;

            case R.id.folder:
                // Let the user pick an mp3, wav or aac file from storage
                MaterialFilePicker builder = new MaterialFilePicker().withActivity(this);
                builder.withFilter(Pattern.compile(FORMAT_FILTER));
                // Request code 1 is the value onActivityResult checks to recognise the picker's
                // result.
                MaterialFilePicker picker = builder.withRequestCode(1).withFilterDirectories(false);
                picker.withTitle(getString(R.string.app_name));
                picker.start();
                break;

            case R.id.refresh:
                // Opens ScanActivity.
                Intent i = new Intent(this, ScanActivity.class);
                startActivity(i);
                break;

            case R.id.search:
                // Before Lollipop the system search dialog is triggered explicitly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    onSearchRequested();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {

            if (resultCode == android.app.Activity.RESULT_OK) {
                // The picker returns the chosen path under the "result_file_path" extra; a null
                // path leaves the list as it was.
                final String pathToFile = intent.getStringExtra("result_file_path");

                if (pathToFile != null) {
                    Log.d("Path: ", pathToFile);
                    showSongs(SongLoader.getSongsFromPath(pathToFile , this));
                    // The previous search no longer describes what is shown, so it is dropped and
                    // will not be reapplied when the menu is rebuilt.
                    searchQuery = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        searchQuery = null;
        super.onBackPressed();
    }

    @Override
    public void onSongSelected(Song song, final int position) {
        // Avoids showing a dialog on an activity that is already closing.
        if (!isFinishing()) {
        showConvertDialog(song);
        }
    }
    /**
     * Static so it can be called without an instance; it does nothing once no activity instance is
     * registered in currentContext.
     */
    public static void reloadSongs (){
        if (currentContext != null) {
            songs = SongLoader.getAllSongs(currentContext);
            adapter.updateSongs((ArrayList<Song>) songs);
        }
    }


    private void showConvertDialog(final Song song) {

        final Dialog dialog = new Dialog(this, R.style.NewDialog);
        dialog.setContentView(R.layout.dialog_au_converter);


        TextView fileNameLabel = (TextView) dialog.findViewById(R.id.FileName);

        final EditText fileNameEdit = (EditText) dialog.findViewById(R.id.filename);

        final Spinner fileTypeSpinner = (Spinner) dialog.findViewById(R.id.FileTypeSpinner);

        final Spinner bitrateSpinner = (Spinner) dialog.findViewById(R.id.SampleRateSpinner);

        // Starts with a generated name based on "convert" that the user can edit.
        fileNameEdit.setText(DeviceUtils.generateFileName("convert"));

        LinearLayout linear_yes = (LinearLayout) dialog.findViewById(R.id.linear_yes);

        LinearLayout linear_no = (LinearLayout) dialog.findViewById(R.id.linear_no);

        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_btn);

        TextView cancel_btn = (TextView) dialog.findViewById(R.id.cancel_btn);

        TextView currentBitrateText = (TextView) dialog.findViewById(R.id.current_samplerate);

        TextView currentFormatText = (TextView) dialog.findViewById(R.id.current_formate);

        final TextView errorMessage = (TextView) dialog.findViewById(R.id.mp3CutnameError);

        FontUtils.setFont(fileNameEdit, "HelveticaNeue Light.ttf");
        FontUtils.setFont(fileTypeSpinner, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(bitrateSpinner, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(ok_btn, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(cancel_btn, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(fileNameLabel, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(currentBitrateText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(currentFormatText, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(errorMessage, "HelveticaNeue Light.ttf");


        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The bitrate metadata is in bits per second, so 128000 becomes 128 and shows as the
            // current label followed by "128 k". Missing metadata makes parseInt fail; the catch
            // then blanks the label.
            retriever.setDataSource(song.path);
            // The current rate shown is the file's bitrate in kbps
            int bitrate = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            bitrate = bitrate / 1000;
            currentBitrateText.setText(getString(R.string.current) + " " + bitrate + " k");
        }catch (Exception e){
            e.printStackTrace();
            currentBitrateText.setText("");
        } finally {
            try {
                // The retriever is released on both the success and the failure path; a failure
                // while releasing is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        try {
            // Shows the extension including its dot: "/music/a.b.mp3" gives ".mp3". A path without
            // a dot makes lastIndexOf return -1, substring throws, and the label is left blank.
            currentFormatText.setText(getString(R.string.current) + " " + song.path.substring (song.path.lastIndexOf("."), song.path.length()));
        }catch (Exception e){
            e.printStackTrace();
            currentFormatText.setText("");
        }

        final ArrayList<String> fileTypes = new ArrayList<>();

        // The list order sets the spinner order, so "mp3" is preselected; "m4a" is offered as an
        // output even though the picker filter does not list it as an input.
        fileTypes.add("mp3");
        fileTypes.add("wav");
        fileTypes.add("aac");
        fileTypes.add("m4a");

        // Bitrate labels keep the "k" suffix and are passed verbatim as the "sampleRate" extra,
        // e.g. "128k".
        final ArrayList<String> bitrates = new ArrayList<>();
        bitrates.add("32k");
        bitrates.add("64k");
        bitrates.add("128k");
        bitrates.add("192k");
        bitrates.add("256k");
        bitrates.add("320k");

        populateSpinner(fileTypeSpinner,fileTypes);
        populateSpinner(bitrateSpinner,bitrates);

        linear_no.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(final View v) {

                dialog.dismiss();

            }

        });

        linear_yes.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(final View v) {

                    // The name is trimmed first, so a name of only spaces counts as empty: the
                    // error is shown and the dialog stays open.
                    String fileName = fileNameEdit.getText().toString().trim();

                    String fileType = fileTypeSpinner.getSelectedItem().toString();

                    String bitrate = bitrateSpinner.getSelectedItem().toString();

                    if (fileName.length() == 0) {

                        errorMessage.setText("* required filed.");
                        fileNameEdit.requestFocus();
                    } else {

                        dialog.dismiss();

                        Intent intent = new Intent(AudioConverterScreen.this, AudioConvertingActivity.class);
                        intent.putExtra("filename", fileName);
                        intent.putExtra("fileType", fileType);
                        intent.putExtra("sampleRate", bitrate);
                        intent.putExtra("inputfile", song.path);
                        // The duration is sent as a String built by concatenation, like the other
                        // extras.
                        intent.putExtra("totalduration", song.duration + "");

                        startActivity(intent);
                        // Zero animations make the switch to the converting screen instant.
                        overridePendingTransition(0, 0);
                    }
                }

        });


        dialog.show();

    }

    /**
     * Builds an ArrayAdapter whose closed and dropdown item views both get the light font each
     * time they are created or recycled. The closed spinner uses spinner_default_view and the open
     * list uses spinner_layout.
     */
    private void populateSpinner(final Spinner spinner, final ArrayList<String> items) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(AudioConverterScreen.this, R.layout.spinner_default_view, items) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View view = super.getView(pos, convertView, parent);

                FontUtils.setFont(view, "HelveticaNeue Light.ttf");
                return view;

            }

            @Override
            public View getDropDownView(int pos, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(pos, convertView, parent);
                FontUtils.setFont(view, "HelveticaNeue Light.ttf");
                return view;
            }
        };

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_layout);
        spinner.setAdapter(spinnerAdapter);
    }

}

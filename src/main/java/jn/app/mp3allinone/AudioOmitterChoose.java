/*
 * Lists the device's songs so one can be picked for the audio omitter. Once storage permission is
 * present, the banner and toolbar are set up and the songs are loaded. A tap in the list or a file
 * returned by the file picker reaches onSongSelected, which opens AudioOmitterActivity with the
 * Song as "songmodel". Search text filters titles against a freshly loaded list. The last query is
 * kept in a static field, so a recreated menu restores it, and it is cleared on back and after
 * each selection.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jn.app.mp3allinone.adapters.SongAdapter;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public class AudioOmitterChoose extends AppCompatActivity implements SongSelectionListener  {
    private Toolbar toolbar;
    /**
     * Static, so the list and adapter outlive this instance; they are replaced on each load and,
     * for the adapter, on each filter.
     */
    public static List<Song> songs;
    private FastScrollRecyclerView songListView;
    public static SongAdapter adapter;
    /**
     * Static, so the search text survives recreation and onCreateOptionsMenu can restore it.
     */
    private static String query = null;
    static Context context;
    private AdView adView;
    private LinearLayout adLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Displays the interstitial that AudioOmitNowProgressActivity.startConversion preloads
        // with loadSecondFullScreenAd.
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_tag_editor);

        context = AudioOmitterChoose.this;

        toolbar = (Toolbar) findViewById(R.id.toolbarinmerger);

        adLayout = (LinearLayout) findViewById(R.id.TagEdiFirstAdLayout);
        // The banner is added only when the network is available; otherwise adView stays null.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.audio_omit));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        // Both read and write storage permission are needed before listing. Older devices load the
        // list at once.
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                loadSongs();
            } else {
                PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCallback);
            }
        } else {
            loadSongs();
        }

    }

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
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }



    /**
     * Sets up the recycler once, then fills it with every song from SongLoader.
     */
    public final void loadSongs() {
        songListView = (FastScrollRecyclerView) findViewById(R.id.DialogSongListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songListView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        songListView.addOnItemTouchListener(new ListTouchListener(this));
        songListView.setLayoutManager(layoutManager);
        songListView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        songListView.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));
        songs = SongLoader.getAllSongs(this);
        setSongs(songs);
    }

    /**
     * Builds a new adapter each time and sets this activity as adapter.listener, the
     * SongSelectionListener whose onSongSelected opens the omitter.
     */
    private void setSongs(List<Song> models) {
        adapter = new SongAdapter(this, models);
        songListView.setAdapter(adapter);
        adapter.listener = AudioOmitterChoose.this;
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
    }
    private SearchView searchView;
    //search
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search, menu);

        final MenuItem menuItem = menu.findItem(R.id.search);
        searchView = (SearchView) menuItem.getActionView();
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String newText) {
                filterSongs(newText);
                searchView.clearFocus();
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String newText) {
                filterSongs(newText);
                return true;
            }
        });

        // setQuery with submit true fires onQueryTextSubmit, so a restored query refilters the
        // list at once.
        if (query != null && !query.isEmpty()) {
            searchView.setQuery(query, true);
        } else {
            searchView.requestFocus();
        }
        return true;
    }

    private final List<Song> filteredSongs = new ArrayList<>();

    /**
     * Example: " Rock " becomes "rock" and matches "Rockstar" and "Hard ROCK". Songs are reloaded
     * on every call, songs with a null title never match, and the stored query keeps its original
     * spacing. Empty text restores the full list and updates the songs field.
     */
    public final void filterSongs(CharSequence sequence) {
        String lowerQuery = sequence.toString().trim().toLowerCase();
        query = sequence.toString();
        filteredSongs.clear();
        if (!lowerQuery.isEmpty()) {
            List<Song> songs = new ArrayList<>();
            List<Song> allSongs = SongLoader.getAllSongs(this);
            for (Song song : allSongs) {
                if (song.title != null)
                    if (song.title.toLowerCase().contains(lowerQuery)) {
                        songs.add(song);
                    }
            }
            setSongs(songs);
        } else {
            this.songs = SongLoader.getAllSongs(this);
            setSongs(this.songs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // While a search is open, the first up press collapses it and the next one
                // finishes. searchView is set in onCreateOptionsMenu.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                } else {
                    finish();
                }
                break;
            case R.id.refresh:
                startActivity(new Intent(this, ScanActivity.class));
                break;
            case R.id.folder:
                com.nbsp.materialfilepicker.MaterialFilePicker filePicker = new com.nbsp.materialfilepicker.MaterialFilePicker().withActivity(this);
                // Accepts names ending in .mp3, .wav or .aac in any case; request code 1 matches
                // the check in onActivityResult.
                filePicker.withFilter(Pattern.compile(".*\\.(?i)(mp3|wav|aac)$"));
                com.nbsp.materialfilepicker.MaterialFilePicker builder = filePicker.withRequestCode(1).withFilterDirectories(false);
                builder.withTitle(getString(R.string.app_name));
                builder.start();
                break;
            case R.id.search:
                // Below Lollipop this falls back to onSearchRequested.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    onSearchRequested();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen path under "result_file_path"; the Song built from it goes
        // through onSongSelected with position 0.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Get the file path
            String filePath = data.getStringExtra("result_file_path");
            if (filePath != null) {
                Log.d("Path: ", filePath);
                Song song = SongLoader.getSongFromPath(filePath, AudioOmitterChoose.this);
                onSongSelected(song, 0);
                query = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The query is cleared so the next visit starts with an empty search.
        query = null;
        super.onBackPressed();
    }

    @Override
    public void onSongSelected(Song song, int position) {
        Intent i = new Intent(this, AudioOmitterActivity.class);
        i.putExtra("songmodel", song);
        startActivity(i);
        // The query is reset here as well, so coming back shows the full list.
        query = null;
    }
}

/*
 * Lists the device's songs in a fast-scroll list, lets the user narrow them by artist through the
 * toolbar search, and opens TagEditorDetailActivity for a tapped song or for an audio file picked
 * from storage. Songs load only once storage permissions are in place, and a denial closes the
 * screen. The static fields context, songs, adapter and query outlive the instance. query carries
 * the last search text into the next instance's menu, while context and adapter let refreshSongs
 * reload the list from elsewhere. Each load or filter builds a new SongAdapter and registers this
 * activity as its selection listener.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.app.Activity;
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
import com.nbsp.materialfilepicker.MaterialFilePicker;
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

public class TagEditorScreen extends AppCompatActivity implements SongSelectionListener{
    /**
     * Holds the last created instance so the static refreshSongs has a context without a caller
     * passing one. That instance's onDestroy resets it, and the adapter, to null.
     */
    static Context context;
    private FastScrollRecyclerView recyclerView;
    /**
     * Holds the full list from the last unfiltered load; filtered results are shown on screen but
     * never stored here.
     */
    public static List<Song> songs;
    /**
     * Static, so the search text survives this instance. It is cleared when a song is opened, when
     * a picked file is opened and on back.
     */
    private static String query = null;
    /**
     * Set to each new adapter that showSongs builds, which is the one refreshSongs updates.
     */
    public static SongAdapter adapter;
    private Toolbar toolbar;
    private AdView adView;
    private LinearLayout adLayout;
    private final List<Song> songBuffer = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.showSecondFullScreenAd();
        setContentView(R.layout.activity_tag_editor);
        context = TagEditorScreen.this;
        toolbar = (Toolbar) findViewById(R.id.toolbarinmerger);
        adLayout = findViewById(R.id.TagEdiFirstAdLayout);
        // Without a network no banner is made and adView stays null, which the resume, pause and
        // destroy methods check for.
        if (MyApplication.isNetworkAvailable(this)) {
            adView = MyApplication.createBannerAd(this);
            adLayout.addView(adView);
        }


        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.tageditor));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

        }

        // Where runtime permissions apply, both read and write storage must be granted before
        // loading. If either is missing, both are requested and permissionCallback either loads or
        // finishes.
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionUtils
                    .hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                loadSongs();
            } else {
                PermissionUtils.requestPermissions(TagEditorScreen.this, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionCallback);
            }
        }
        else {
            loadSongs();
        }

    }

    /**
     * Forwards only the request code and grant results to PermissionUtils; the permissions array
     * is not passed on.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override public void onPermissionGranted() {
            loadSongs();
        }

        @Override public void onPermissionDenied() {
            finish();
        }
    };

    /**
     * Called once per onCreate, either directly or from onPermissionGranted.
     */
    public final void loadSongs() {
        recyclerView = (FastScrollRecyclerView) findViewById(R.id.DialogSongListView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // addItemDecoration and addOnItemTouchListener add to what the view already has, so
        // running this setup twice on one view would stack duplicates.
        recyclerView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        recyclerView.addOnItemTouchListener(new ListTouchListener(this));
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));

       // The unfiltered list is kept in the static songs field as well as shown.
       songs = SongLoader.getAllSongs(this);
        showSongs(songs);
    }


    private void showSongs(List<Song> songs) {
        adapter = new SongAdapter(TagEditorScreen.this, songs);
        recyclerView.setAdapter(adapter);
        // Taps in the list reach onSongSelected through this listener.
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
        // Clears the statics only while they still belong to this instance. An older screen
        // destroyed after a newer one was created therefore leaves the newer one's context and
        // adapter in place.
        if (context == this) {
            context = null;
            adapter = null;
        }
    }

    private SearchView searchView;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                filterSongs(s);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterSongs(s);
                return true;
            }
        });

        // setQuery with submit set to true fires the query listener, so a search kept from an
        // earlier instance is filtered again at once. With no saved search the field just takes
        // focus.
        if (query != null && !query.isEmpty()) {
            searchView.setQuery(query, true);
        } else {
            searchView.requestFocus();
        }
        return true;
    }

    public final void filterSongs(CharSequence constraint) {
        // Matching uses the trimmed, lower-cased text, while query keeps the raw text for
        // restoring. For example, " Adele " becomes "adele" and matches an artist of "ADELE &
        // Friends".
        final String filterPattern = constraint.toString().trim().toLowerCase();
        query = constraint.toString();
        songBuffer.clear();

        if (!filterPattern.isEmpty()) {
            List<Song> filteredList = new ArrayList<>();
            // Each non-empty change reloads every song from SongLoader on the calling thread and
            // keeps those whose artist contains the pattern. Songs with a null artist never match,
            // and titles are not searched.
            final List<Song> list = SongLoader.getAllSongs(this);

            for (final Song song : list) {
                if (song.artist != null && song.artist.toLowerCase().contains(filterPattern)) {
                    filteredList.add(song);
                }
            }
            showSongs(filteredList);
        }

        else {

            // An empty or whitespace-only query brings back the full list and refreshes the static
            // songs field.
            songs = SongLoader.getAllSongs(this);
            showSongs(songs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first collapses an expanded search and finishes the screen only when the
                // search is already closed.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                } else {
                    finish();
                }
                break;

            case R.id.refresh:
                Intent intent = new Intent(this, ScanActivity.class);
                startActivity(intent);
                break;

            case R.id.folder:
                MaterialFilePicker filePicker = new MaterialFilePicker().withActivity(TagEditorScreen.this);
                // (?i) makes the extension match case-insensitive and $ ties it to the end of the
                // name, so "Song.MP3" passes and "song.mp3.bak" does not. Request code 1 is the
                // one onActivityResult checks.
                filePicker.withFilter(Pattern.compile(".*\\.(?i)(mp3|wav|aac)$"));
                MaterialFilePicker configuredPicker = filePicker.withRequestCode(1).withFilterDirectories(false);
                configuredPicker.withTitle(getString(R.string.app_name));
                configuredPicker.start();
                break;

            case R.id.search:

                // Below Lollipop the system search is started. On newer versions nothing more
                // happens and the item is reported as handled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    onSearchRequested();
                }
                break;


            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the file picker, and the chosen path arrives in the
        // "result_file_path" extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("result_file_path");
            if (filePath != null) {
                Log.d("Path: ", filePath);
                Song song = SongLoader.getSongFromPath(filePath,TagEditorScreen.this);
                Intent intent = new Intent(TagEditorScreen.this, TagEditorDetailActivity.class);
                intent.putExtra("Song", song);
                startActivity(intent);
                // Dropping the saved search means a later instance starts without it.
                query = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Leaving with back also drops the search, so the next instance opens with an empty,
        // focused search field.
        query = null;
        super.onBackPressed();
    }

    @Override
    public final void onSongSelected(Song song, int position) {
        Intent intent = new Intent(this, TagEditorDetailActivity.class);
        intent.putExtra("Song", song);
        startActivity(intent);
        query = null;
    }

    /**
     * Does nothing while no instance has set context. Otherwise it reloads all songs into the
     * static adapter, and SongLoader.getAllSongs must return an ArrayList for the cast to hold.
     */
    public static void refreshSongs() {
        if (context != null) {
            songs = SongLoader.getAllSongs(context);
            adapter.updateSongs((ArrayList<Song>) songs);
        }
    }
}

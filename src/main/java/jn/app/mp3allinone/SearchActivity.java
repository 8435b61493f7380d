/*
 * Loads every song once, shows the songs in a SongAdapter, and re-filters that list on each change
 * of the search text. Filtering always scans the full list kept in allSongs and replaces the
 * adapter's list with the matches, so deleting characters widens the results again. The adapter's
 * tap callback lands in onSongSelected, which ends the activity with the chosen song.
 */
package jn.app.mp3allinone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import jn.app.mp3allinone.adapters.SongAdapter;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;

/**
 * Picks a song: a search field over the song list filters it by title, and a tap returns the
 * song to the caller as the Parcelable extra "Song" with RESULT_OK.
 */
public class SearchActivity extends AppCompatActivity implements SongSelectionListener {

    /**
     * Full list from SongLoader, never changed after onCreate; every filter pass starts from it.
     */
    private ArrayList<Song> allSongs;
    private SongAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        allSongs = SongLoader.getAllSongs(this);
        // The adapter starts with a copy, so the list it shows and allSongs are separate objects.
        adapter = new SongAdapter(this, new ArrayList<Song>(allSongs));
        adapter.listener = this;
        RecyclerView list = (RecyclerView) findViewById(R.id.searchList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        EditText searchField = (EditText) findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, and each call rescans all songs.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Keeps the songs whose title contains the query, ignoring case; an empty query keeps all. */
    private void filter(String query) {
        // Trimmed and lowercased with the default locale, the same way titles are, so " Love "
        // matches "Lovely Day". An empty needle is contained in every title, so all songs show.
        String needle = query.trim().toLowerCase(Locale.getDefault());
        ArrayList<Song> matches = new ArrayList<Song>();
        for (Song song : allSongs) {
            if (song.title.toLowerCase(Locale.getDefault()).contains(needle)) {
                matches.add(song);
            }
        }
        adapter.updateSongs(matches);
    }

    @Override
    public void onSongSelected(Song song, int position) {
        // position is the row in the filtered list and is not passed to the caller.
        setResult(RESULT_OK, new Intent().putExtra("Song", song));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes without setResult, so the caller receives RESULT_CANCELED and no song.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

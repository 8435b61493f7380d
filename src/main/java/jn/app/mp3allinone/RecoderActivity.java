/*
 * Hosts two pager tabs, recording at position 0 and the recordings list at position 1. The pager
 * adapter creates both fragments and stores them in public fields, so the activity can reach them
 * later. Switching to tab 1 reloads that list from the recorder folder, and an intent extra picks
 * the starting tab. Both the toolbar arrow and the system back key go through onBackPressed, which
 * hands control to the record fragment once it exists.
 */
package jn.app.mp3allinone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import jn.app.mp3allinone.fragments.LibraryFragment;
import jn.app.mp3allinone.fragments.RecordFragment;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;

/**
 * The recorder: a record tab (RecordFragment) and a tab listing the recordings (LibraryFragment).
 * The extra "key" = "record" opens the record tab. Back is decided by the record tab, which asks
 * before discarding a running recording.
 */
public class RecoderActivity extends BaseActivity {

    private ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Set by TabPagerAdapter.getItem when the pager builds page 0; while it is still null, back
     * simply finishes the activity.
     */
    public RecordFragment recordFragment;
    /**
     * Set by getItem for page 1; the page listener reloads it only once it and its view exist.
     */
    public LibraryFragment libraryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recoder);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.record));
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_backdefault);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routing the arrow through onBackPressed gives it the same record-fragment
                    // check as the hardware back key.
                    onBackPressed();
                }
            });
        }

        viewPager = (ViewPager) findViewById(R.id.RecorderViewPager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // The recordings tab reloads when it is shown, so a recording just made appears in it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 1 is the recordings tab; the null checks skip the reload while that
                // fragment or its view does not exist yet.
                if (position == 1 && libraryFragment != null && libraryFragment.getView() != null) {
                    ArrayList<Song> recordings = SongLoader.loadSongsFromFolder(RecoderActivity.this, MyApplication.audioRecorderDir);
                    // Reverses the loader's order before handing the list over; setSongs is
                    // static, so it is called on the class rather than on the stored instance.
                    Collections.reverse(recordings);
                    LibraryFragment.setSongs(recordings);
                }
            }
        });
        String key = getIntent().getStringExtra("key");
        // "record".equals(key) is false for a null or missing extra, so any other key, or none,
        // opens the recordings tab at position 1.
        viewPager.setCurrentItem("record".equals(key) ? 0 : 1);
    }

    @Override
    public void onBackPressed() {
        if (recordFragment != null) {
            recordFragment.onBackPressed();
        } else {
            finish();
        }
    }

    public final class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Built from resources when the adapter is constructed; its length of 2 is the page count,
         * and indexes 0 and 1 match the pages getItem builds.
         */
        private String titles[] = new String[]{getResources().getString(R.string.record),
                getResources().getString(R.string.recordings)};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets a RecordFragment with a back-reference to this activity; every other
            // position gets a LibraryFragment.
            if (position == 0) {
                recordFragment = new RecordFragment();
                recordFragment.activity = RecoderActivity.this;
                return recordFragment;
            }
            libraryFragment = new LibraryFragment();
            return libraryFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}

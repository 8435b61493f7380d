package jn.app.mp3allinone;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import jn.app.mp3allinone.fragments.AlbumListFragment;
import jn.app.mp3allinone.fragments.ArtistListFragment;
import jn.app.mp3allinone.fragments.FilteredListFragment;
import jn.app.mp3allinone.fragments.FolderListFragment;
import jn.app.mp3allinone.fragments.MiniPlayerFragment;
import jn.app.mp3allinone.fragments.PlaylistFragment;
import jn.app.mp3allinone.fragments.SortableSongFragment;

/**
 * The music player: the library in tabs (songs, albums, artists, genres, folders, playlists) with
 * the mini player under them.
 */
public class MusicPlayerActvity extends BaseActivity {

    private ViewPager viewPager;
    private PagerTabStrip tabStrip;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.music_player));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_backdefault);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.MusicViewPager);
        tabStrip = (PagerTabStrip) findViewById(R.id.strip);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View nextChild = tabStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                ((TextView) nextChild).setTypeface(typeface);
            }
        }
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        viewPager.setOffscreenPageLimit(5);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MiniPlayerLayout, new MiniPlayerFragment()).commit();
        }
    }

    /** The library pages, in the order of their titles. */
    public final class TabPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles = new String[]{getString(R.string.tab_songs), getString(R.string.tab_albums),
                getString(R.string.tab_artists), getString(R.string.tab_genres), getString(R.string.tab_folders),
                getString(R.string.tab_playlists)};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SortableSongFragment();
                case 1:
                    return new AlbumListFragment();
                case 2:
                    return new ArtistListFragment();
                case 3:
                    return new FilteredListFragment();
                case 4:
                    return new FolderListFragment();
                default:
                    return new PlaylistFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}

/*
 * Lists the songs for the id and name passed in the "artist_id" and "artist_name" extras. On
 * devices that need runtime permissions, loading waits for READ_EXTERNAL_STORAGE, and a denial
 * closes the screen. loadContent sets the toolbar title and runs BaseActivity.LoadSongsTask and
 * SongLoadTask. SongLoadTask queries SongRepository off the UI thread, drops songs whose titles
 * repeat, builds a SongAdapter2 and attaches it to the list on the UI thread. Later playback
 * updates redraw the rows once the adapter exists.
 */
package jn.app.mp3allinone;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jn.app.mp3allinone.adapters.SongAdapter2;
import jn.app.mp3allinone.loaders.SongRepository;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public class PlaylistInfoActivity extends BaseActivity {

    private FastScrollRecyclerView recyclerView;
    private Toolbar toolbar;
    private long artistId;
    private String artistName;
    private SongAdapter2 adapter;
    private LinearLayout adLayout;
    private AdView adView;

    /**
     * Continues to loadContent once access is granted; on denial the activity finishes, because
     * nothing can be listed without storage access.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            loadContent();
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_info);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (FastScrollRecyclerView) findViewById(R.id.list);
        recyclerView.setPopupTextColor(getResources().getColor(R.color.listdivider));
        recyclerView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        recyclerView.addOnItemTouchListener(new ListTouchListener(this));

        adLayout = (LinearLayout) findViewById(R.id.BannerAdFirstAdLayout);
        if (MyApplication.isNetworkAvailable(PlaylistInfoActivity.this)) {
            adView = MyApplication.createBannerAd(PlaylistInfoActivity.this);
            adLayout.addView(adView);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));

        // Without runtime permissions, or with the permission already held, content loads at once;
        // otherwise loading waits for permissionCallback.
        if (DeviceUtils.needsRuntimePermissions() && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        } else {
            loadContent();
        }
    }

    private void loadContent() {
        // The intent must carry extras, since getExtras() is used here without a null check.
        artistId = getIntent().getExtras().getLong("artist_id");
        artistName = getIntent().getExtras().getString("artist_name");

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(artistName);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
        // Both tasks start here. SongLoadTask reads artistId and artistName, so these fields must
        // be set before it runs.
        new BaseActivity.LoadSongsTask().execute(new String[0]);
        new SongLoadTask().execute(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to PermissionUtils, which was given permissionCallback when the
        // permission was requested.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public final void onPlaybackUpdate() {
        super.onPlaybackUpdate();
        // adapter stays null until SongLoadTask has built it, so an earlier update is ignored.
        if (adapter != null) adapter.notifyDataSetChanged();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private final class SongLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            List list = SongRepository.getSongsForArtist(PlaylistInfoActivity.this,artistId);
            // Titles are compared with String equality, so only the first song of each exact title
            // is kept. For example, titles A, B, A become A, B.
            Set set = new HashSet<>();
            // drop duplicate entries
            for (Iterator iterator = list.iterator(); iterator.hasNext();)
                if (!set.add(((Song)iterator.next()).title))
                    iterator.remove();
            // The cast requires SongRepository to return an ArrayList. The adapter is filled in
            // the background but only attached in onPostExecute.
            adapter = new SongAdapter2(PlaylistInfoActivity.this,(ArrayList)list, true, false,false);
            adapter.artistId = artistId;
            adapter.artistName = artistName;
            return "Executed";
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, which is where the RecyclerView may be given its adapter.
            recyclerView.setAdapter(adapter);
        }
    }
}

/*
 * Shows the songs of one genre in a fast-scroll list, with a banner ad when the network is
 * available. After the storage permission is granted or found unnecessary, loadGenreSongs reads
 * the genre id and title from extras named artist_id and artist_name. It then starts
 * GenreAdapterLoader, which queries GenreSongQuery for that id in the background and sets the
 * adapter on the list. Playback updates refresh the list once the adapter exists.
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

import jn.app.mp3allinone.adapters.SongAdapter2;
import jn.app.mp3allinone.loaders.GenreSongQuery;
import jn.app.mp3allinone.permissions.PermissionCallback;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public class GenreInfoActivity extends BaseActivity {

	private FastScrollRecyclerView recyclerView;
	private Toolbar toolbar;
	private SongAdapter2 adapter;
	private int genreId;
	private String genreName;
	private AdView adView;
	private LinearLayout adLayout;
	/**
	 * A grant continues to loadGenreSongs and a denial closes the screen.
	 */
	final PermissionCallback permissionListener = new PermissionCallback() {

		@Override
		public void onPermissionDenied() {
			finish();
		}

		@Override
		public void onPermissionGranted() {

			loadGenreSongs();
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
		recyclerView.addOnItemTouchListener(new ListTouchListener(GenreInfoActivity.this));
		adLayout = (LinearLayout) findViewById(R.id.BannerAdFirstAdLayout);

		// Without a network no banner is created, and adView stays null.
		if (MyApplication.isNetworkAvailable(GenreInfoActivity.this)) {
			adView = MyApplication.createBannerAd(GenreInfoActivity.this);
			adLayout.addView(adView);
		}

		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);

		recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
		recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));

		// Asks for READ_EXTERNAL_STORAGE only when runtime permissions apply and it is missing;
		// otherwise it loads at once.
		if (DeviceUtils.needsRuntimePermissions() && !PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionListener);
		} else {

			loadGenreSongs();

		}
	}

	private void loadGenreSongs() {

		// The genre id must be read before GenreAdapterLoader runs, because its background query
		// uses it. With no artist_id extra, getInt gives 0.
		genreId = getIntent().getExtras().getInt("artist_id");
		genreName = getIntent().getExtras().getString("artist_name");

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(genreName);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
		}

		// Started after the id and toolbar title are in place.
		new LoadSongsTask().execute();
		new GenreAdapterLoader().execute("");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


		PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
	}

	@Override
	public final void onPlaybackUpdate() {
		super.onPlaybackUpdate();

		// Null until GenreAdapterLoader finishes, so updates that arrive earlier do nothing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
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

	@Override
	public void onResume() {
		super.onResume();

		// Null checks cover the case where no network meant no banner.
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

	/**
	 * Runs the genre query and builds the adapter on a background thread. onPostExecute then
	 * attaches it to the list on the main thread.
	 */
	private final class GenreAdapterLoader extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {

			adapter = new SongAdapter2(GenreInfoActivity.this, GenreSongQuery.getSongsForGenre(GenreInfoActivity.this, genreId), false, false, false);
			return "Executed";
		}

		@Override
		protected void onPostExecute(Object result) {

			recyclerView.setAdapter(adapter);
		}

		@Override
		protected void onPreExecute() {

		}
	}
}

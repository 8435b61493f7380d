/*
 * Shows every song returned by SongLoader.getAllSongs in a fast-scroll RecyclerView and offers an
 * options menu of sort orders. Choosing an order stores a MediaStore ORDER BY string under
 * song_sort_order through AppInitializer and then loads the list again. Each load builds a new
 * SongAdapter2 in the background and attaches it on the main thread. As a PlaybackListener
 * registered with BaseActivity, the fragment redraws on metadata changes and forwards playlist
 * changes to PlaylistFragment.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import jn.app.mp3allinone.BaseActivity;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.adapters.SongAdapter2;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.listeners.PlaybackListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.utils.AppInitializer;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.view.DividerItemDecoration;

public final class SortableSongFragment extends Fragment implements PlaybackListener {

	private SongAdapter2 adapter;
	private FastScrollRecyclerView recyclerView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, container, false);

		// Recyclerview
		recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.list);
		// The fast-scroll popup text takes the divider colour; the popup background and thumb are
		// coloured further down.
		recyclerView.setPopupTextColor(getResources().getColor(R.color.listdivider));
		recyclerView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));

		// Item click listener
		recyclerView.addOnItemTouchListener(new ListTouchListener(getActivity()));

		// Layout Manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);
		((BaseActivity) getActivity()).registerListener(this);

		// Styling
		int color = getResources().getColor(R.color.colorPrimary);
		recyclerView.setPopupBgColor(color);

		color = getResources().getColor(R.color.colorPrimaryDark);
		recyclerView.setThumbColor(color);

		// The first load uses the thread-pool executor, so it need not wait behind other
		// AsyncTasks in the default serial queue. Without READ_EXTERNAL_STORAGE on
		// runtime-permission devices nothing loads and the list stays empty.
		if (DeviceUtils.needsRuntimePermissions()) {
			if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
			new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Enabling options-menu participation makes the framework call onCreateOptionsMenu and
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.song_sort_by, menu);
	}

	@Override
	public final void onPlaybackChanged() {

	}

	@Override
	public final void onPlaylistChanged() {
		// Playlist changes go to PlaylistFragment's static reload; this song list is not rebuilt.
		PlaylistFragment.reloadPlaylists();
	}

	@Override
	public final void onMetaChanged() {
		// The null check covers metadata events that arrive before the first load finishes.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private final class LoadSongsTask extends AsyncTask {
		@Override
		protected final void onPreExecute() {

		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			if (getActivity() != null) {
				// Runs off the main thread. When the fragment is detached, the previous adapter is
				// kept and attached again by onPostExecute.
				ArrayList<Song> songList = SongLoader.getAllSongs(getActivity());
				// Every load creates a fresh adapter that onPostExecute swaps into the list.
				adapter = new SongAdapter2((AppCompatActivity) getActivity(), songList, false, false, false);
			}
			return "Executed";
		}

		@Override
		protected final void onPostExecute(Object result) {
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Each sort item stores a column name, with " DESC" for descending, then reloads.
		// Duration, for instance, puts the longest song first, while artist and album sort
		// ascending. Unknown ids go to the superclass, whose answer is returned.
		switch (item.getItemId()) {
			case R.id.menu_sort_by_az:
				AppInitializer.init(getActivity());
				AppInitializer.putString("song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

				sortSongs();
				break;

			case R.id.menu_sort_by_za:
				AppInitializer.init(getActivity());
				AppInitializer.putString("song_sort_order", MediaStore.Audio.Media.DEFAULT_SORT_ORDER + " DESC");

				sortSongs();
				break;

			case R.id.menu_sort_by_duration:
				AppInitializer.init(getActivity());
				AppInitializer.putString("song_sort_order", MediaStore.Audio.Media.DURATION + " DESC");

				sortSongs();
				break;

			case R.id.menu_sort_by_artist:
				AppInitializer.init(getActivity());
				AppInitializer.putString("song_sort_order", MediaStore.Audio.Media.ARTIST);

				sortSongs();
				break;

			case R.id.menu_sort_by_year:
				AppInitializer.init(getActivity());
				AppInitializer.putString("song_sort_order", MediaStore.Audio.Media.YEAR + " DESC");

				sortSongs();
				break;

			case R.id.menu_sort_by_album:
				AppInitializer.init(getActivity());
				AppInitializer.putString("song_sort_order", MediaStore.Audio.Media.ALBUM);

				sortSongs();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		// Returning true marks the sort item as handled here.
		return true;
	}

	// Reloads the song list after the sort order was changed
	private void sortSongs() {
		// Reloads run one at a time on the default serial executor, unlike the first load, so
		// rapid sort choices finish in the order picked.
		new LoadSongsTask().execute("");
	}
}

/*
 * Lists the songs SongLoader finds in MyApplication.audioRecorderDir, reversed from the loader's
 * order, and lets other code swap the list through the static setSongs. The RecyclerView and
 * adapter are static, so every instance writes the same two slots and the latest view and latest
 * finished load win. onCreateView builds the list, registers for playback callbacks and starts the
 * background load when storage reading is allowed; onPostExecute attaches the adapter.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

import jn.app.mp3allinone.BaseActivity;
import jn.app.mp3allinone.MyApplication;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.adapters.SongAdapter2;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.listeners.PlaybackListener;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public final class LibraryFragment extends Fragment implements PlaybackListener {
	/**
	 * Static, so each onCreateView overwrites the single shared list view.
	 */
	private static RecyclerView recyclerView;

	private SharedPreferences preferences;
	/**
	 * Static and shared with setSongs; null until a load has finished.
	 */
	private static SongAdapter2 adapter;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, container, false);

		preferences = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);

		// Styling
		int padding = (int) getActivity().getResources().getDimension(R.dimen.global_padding);
		view.setPadding(padding, 0, padding, 0);

		// Recyclerview
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		recyclerView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));

		// Item click listener
		recyclerView.addOnItemTouchListener(new ListTouchListener(getActivity()));

		// Layout Manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);
		((BaseActivity) getActivity()).registerListener(this);
		// Without READ_EXTERNAL_STORAGE on runtime-permission devices nothing loads and the
		// adapter stays null.
		if (DeviceUtils.needsRuntimePermissions()) {
			if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				new LoadSongsTask().execute();
		}
		else
			new LoadSongsTask().execute();
		return view;
	}

	@Override
	public final void onPlaybackChanged() {

	}

	@Override
	public final void onPlaylistChanged() {

	}

	@Override
	public final void onMetaChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private final class LoadSongsTask extends AsyncTask {

		@Override
		protected final void onPreExecute() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			if (getActivity() != null) {
				ArrayList<Song> audioList = SongLoader.loadSongsFromFolder(LibraryFragment.this.getActivity(), MyApplication.audioRecorderDir);
				Collections.reverse(audioList);
				// Replaces the static adapter, so a list set earlier through setSongs is dropped
				// by any later load.
				adapter = new SongAdapter2((AppCompatActivity) getActivity(), audioList, false, false, false);
			}
			return "Executed";
		}

		@Override
		protected final void onPostExecute(Object result) {
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * Call only after a load has built the adapter; before that, adapter is null and this throws
	 * NullPointerException. The given list replaces the adapter's songs field directly, and
	 * notifyDataSetChanged redraws every row, so it must run on the main thread.
	 */
	public static void setSongs(ArrayList<Song> songs) {
		adapter.songs = songs;
		adapter.notifyDataSetChanged();
	}
}

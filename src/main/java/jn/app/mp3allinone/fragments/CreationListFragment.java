/*
 * Displays the songs SongLoader loads from MyApplication.audioRecorderDir, with the loader's order
 * reversed. On attach this fragment becomes MyCreationActivity's recordFragment. onCreateView
 * prepares a padded vertical RecyclerView, registers with BaseActivity for playback events and
 * runs LoadSongsTask only when reading external storage is permitted. The task creates the adapter
 * in the background and hands it to the list in onPostExecute, while onMetaChanged redraws the
 * adapter whenever metadata changes.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.app.Activity;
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
import jn.app.mp3allinone.MyCreationActivity;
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

public final class CreationListFragment extends Fragment implements PlaybackListener {

	/**
	 * Built by this instance's load; each finished load replaces it.
	 */
	private SongAdapter2 adapter;

	public MyCreationActivity activity;
	private SharedPreferences preferences;
	private RecyclerView recyclerView;


	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		// Only a MyCreationActivity can host this fragment; another host makes this cast throw
		// ClassCastException.
		this.activity = (MyCreationActivity) activity;
		// Re-attaching overwrites the activity's field with the newest instance.
		this.activity.recordFragment = this;
	}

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
		// Devices needing runtime permissions skip the load when READ_EXTERNAL_STORAGE is missing,
		// leaving the list without an adapter.
		if (DeviceUtils.needsRuntimePermissions()) {
			if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				new LoadSongsTask().execute("");
		}
		else
			new LoadSongsTask().execute("");
		return view;
	}

	private final class LoadSongsTask extends AsyncTask {

		@Override
		protected final void onPreExecute() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// This runs on a worker thread. After detachment getActivity() returns null, and the
			// current adapter, possibly null, is kept.
			if (getActivity() != null) {
				ArrayList<Song> audioList = SongLoader.loadSongsFromFolder(CreationListFragment.this.getActivity(), MyApplication.audioRecorderDir);
				// In-place reversal, so the loader's last entry becomes the first row.
				Collections.reverse(audioList);
				adapter = new SongAdapter2((AppCompatActivity) getActivity(), audioList, false, false, false);
			}
			return "Executed";
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the string returned by doInBackground is ignored.
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public final void onPlaybackChanged() {

	}

	@Override
	public final void onPlaylistChanged() {

	}

	@Override
	public final void onMetaChanged() {
		// The null check covers metadata events that arrive before any load has finished.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

}

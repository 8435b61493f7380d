/*
 * Lists the songs SongLoader finds in MyApplication.audioSplitterDir, in reverse of the loader's
 * order. onAttach stores this fragment as the host MyCreationActivity's splitFragment.
 * onCreateView sets up a padded vertical RecyclerView, registers with BaseActivity for playback
 * callbacks and starts LoadSongsTask when storage reading is allowed. The task builds the adapter
 * in the background and attaches it on the main thread, and onMetaChanged redraws it.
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

public final class AlbumListFragment2 extends Fragment implements PlaybackListener {

	public MyCreationActivity activity;
	private SharedPreferences preferences;
	private RecyclerView recyclerView;

	private SongAdapter2 adapter;


	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws ClassCastException if the host is not a MyCreationActivity.
		this.activity = (MyCreationActivity) activity;
		// Each attach overwrites the activity's reference, so it points to the newest instance.
		this.activity.splitFragment = this;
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
		// On devices that need runtime permissions, no load starts without READ_EXTERNAL_STORAGE.
		// The list then has no adapter until the view is rebuilt.
		if (DeviceUtils.needsRuntimePermissions()) {
			if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				new LoadSongsTask().execute("");
		}
		else
			new LoadSongsTask().execute("");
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
		// Null while no load has finished, including when the load was skipped.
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
				// Runs on a background thread. Once the fragment is detached, getActivity() is
				// null and the old adapter, possibly null, is kept.
				ArrayList<Song> audioList = SongLoader.loadSongsFromFolder(AlbumListFragment2.this.getActivity(), MyApplication.audioSplitterDir);
				// Reverses in place, so the loader's last song is listed first.
				Collections.reverse(audioList);
				adapter = new SongAdapter2((AppCompatActivity) getActivity(), audioList, false, false, false);
			}
			return "Executed";
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the "Executed" result is not used.
			recyclerView.setAdapter(adapter);
		}
	}
}

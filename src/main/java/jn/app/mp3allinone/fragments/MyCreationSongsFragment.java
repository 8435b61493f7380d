/*
 * Lists the audio files found in MyApplication.mixedSongDir, reversed from SongLoader's order, and
 * registers itself as the host MyCreationActivity's mixFragment. onCreateView sets up the list,
 * registers with the host BaseActivity and starts LoadSongsTask. That task reads the folder and
 * builds a SongAdapter2 in the background, then attaches it on the UI thread. Metadata changes
 * only redraw the adapter.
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

import jn.app.mp3allinone.MyApplication;
import jn.app.mp3allinone.MyCreationActivity;
import jn.app.mp3allinone.BaseActivity;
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

public final class MyCreationSongsFragment extends Fragment implements PlaybackListener {

    public MyCreationActivity creationActivity;
    private SharedPreferences prefs;
    private SongAdapter2 songAdapter;
    private RecyclerView songList;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host other than MyCreationActivity fails this cast at attach time.
        creationActivity = (MyCreationActivity) activity;
        creationActivity.mixFragment = this;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        prefs = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        int padding = (int) getActivity().getResources().getDimension(R.dimen.global_padding);
        view.setPadding(padding, 0, padding, 0);
        songList = (RecyclerView) view.findViewById(R.id.list);
        songList.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        this.songList.addOnItemTouchListener(new ListTouchListener(getActivity()));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(mLayoutManager);
        ((BaseActivity) getActivity()).registerListener(this);
        // Without read permission on devices that need runtime grants, the task never runs and the
        // list has no adapter.
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
                new LoadSongsTask().execute("");
        } else
            new LoadSongsTask().execute("");
        return view;
    }

    @Override
    public void onPlaybackChanged() {

    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void onMetaChanged() {
        // Guards callbacks that arrive before the background task has built the adapter.
        if (songAdapter != null)
            this.songAdapter.notifyDataSetChanged();
    }

    private final class LoadSongsTask extends AsyncTask {

        protected final Object doInBackground(Object[] params) {
            // When the fragment is detached, no adapter is built and songAdapter keeps its
            // previous value, which may be null.
            if (getActivity() != null) {
                ArrayList<Song> list = SongLoader.loadSongsFromFolder(getActivity(), MyApplication.mixedSongDir);
                // Reverses the loaded order in place.
                Collections.reverse(list);
                songAdapter = new SongAdapter2((AppCompatActivity) getActivity(), list, false, false, false);
            }
            return "Executed";
        }

        protected final void onPostExecute(Object result) {
            // setAdapter runs on the UI thread, after doInBackground has finished assigning
            // songAdapter.
            songList.setAdapter(songAdapter);
        }

        protected final void onPreExecute() {
        }
    }
}

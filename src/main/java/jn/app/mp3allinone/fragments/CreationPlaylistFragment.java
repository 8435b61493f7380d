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
import jn.app.mp3allinone.listeners.PlaybackListener;
import jn.app.mp3allinone.loaders.SongLoader;
import jn.app.mp3allinone.models.Song;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

/** my creation playlist */
public final class CreationPlaylistFragment extends Fragment implements PlaybackListener {
    
    /** view */
    private RecyclerView recycler;
    /** list adapter */
    private SongAdapter2 adapter;
    /** parent activity */
    public MyCreationActivity activity;
    /** shared preferences */
    private SharedPreferences prefs;
    
    /** called when this fragment is attached to it's parent activity */
    @Override
    public final void onAttach(final Activity activity) {
        // The cast means this fragment can only be attached to a MyCreationActivity; any other
        // activity throws ClassCastException. The activity keeps a reference to it in
        // extractFragment.
        super.onAttach(activity);

        // playback listener
        this.activity = (MyCreationActivity) activity;
        this.activity.extractFragment = this;
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.list, container, false);
        
        // get preferences
        prefs =
                getActivity().getSharedPreferences("userPref",
                        Context.MODE_PRIVATE);

        // add padding to list
        int dimension =
                (int) (getActivity().getResources()
                                    .getDimension(
                                            R.dimen.global_padding));
        // Only left and right padding is set. getDimension returns pixels as a float, and the cast
        // truncates, so 16.5 becomes 16.
        rootView.setPadding(dimension, 0, dimension, 0);

        // recycler
        recycler = (RecyclerView) rootView.findViewById(R.id.list);

        // dividers
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(
                        ListSpacing.spacing);

        recycler.addItemDecoration(dividerItemDecoration);
        // list touch listener
        recycler.addOnItemTouchListener(
                new ListTouchListener(
                        getActivity()));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL); // list

        recycler.setLayoutManager(llm);

        // register for playback updates
        ((BaseActivity) getActivity()).registerListener(this);

        // check api and permissions for first time loading
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // permissions are granted
                new LoadCreationPlaylistTask().execute("");
            }
        } else {
            // Below Android 6.0 the permission is granted at install time, so the load always
            // starts. execute runs on the serial AsyncTask executor.
            new LoadCreationPlaylistTask().execute("");
        }

        return rootView;
    }

    /** loads songs to recycler view in background */
    private final class LoadCreationPlaylistTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            // get the rows
            if (getActivity() != null) {
                // Lists only audioExtracterDir. Collections.reverse flips the list in place, so the
                // adapter shows the rows in the reverse of the loader's order.
                ArrayList<Song> items =
                        SongLoader.loadSongsFromFolder(
                                getActivity(), MyApplication.audioExtracterDir);

                // newest first
                Collections.reverse(items);

                // Built off the UI thread. If the fragment is detached, adapter stays null and
                // onPostExecute sets no list.
                adapter =
                        new SongAdapter2(((AppCompatActivity) getActivity()),
                                items, false, false, false);
            }

            return "Executed";
        }

        @Override
        protected final void onPostExecute(final Object o) {

            // set adapter
            recycler.setAdapter(adapter);
        }
    }
    
    /** for playback listener */
    @Override
    public final void onPlaylistChanged() {
        
    }
    
    /** for playback listener */
    @Override
    public final void onPlaybackChanged() {
        
    }

    /**
     * A metadata change can arrive before the load has finished, or when storage could not be
     * read, so adapter may still be null.
     */
    @Override
    public final void onMetaChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

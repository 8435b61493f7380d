/*
 * Shows the playlists PlaylistLoader returns and offers a dialog to create a new one. Its list
 * view, adapter, playlist list and count are static and shared with the static LoadPlaylistsTask
 * and with reloadPlaylists, which CreatePlaylistClickListener calls after a creation. onCreateView
 * must run first, because it sets appContext and playlistView, which the task and reloadPlaylists
 * dereference. Reloads happen on resume and when the page becomes visible, but only while
 * AppContextHelper's playlist_refresh flag is set.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import jn.app.mp3allinone.BaseActivity;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.adapters.PlaylistAdapter;
import jn.app.mp3allinone.loaders.PlaylistLoader;
import jn.app.mp3allinone.listeners.PlaybackListener;
import jn.app.mp3allinone.models.PlaylistInfo;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AppContextHelper;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

public final class PlaylistFragment extends Fragment implements PlaybackListener {
    /**
     * Set from the activity in onCreateView; until then it is null, which makes reloadPlaylists
     * skip reloading.
     */
    public static Context appContext;
    public static boolean visible = false;
    /**
     * Static so the static task and reloadPlaylists can reach it; replaced each time onCreateView
     * runs.
     */
    private static FastScrollRecyclerView playlistView;
    private static PlaylistAdapter playlistAdapter;
    private static ArrayList<PlaylistInfo> playlists;
    /**
     * Kept equal to playlists.size() after each load or reload.
     */
    static int playlistCount;
    private LinearLayout createLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        playlistView = (FastScrollRecyclerView) view.findViewById(R.id.list);
        // Must be assigned before the load task starts, since doInBackground reads appContext.
        appContext = getActivity();
        ((BaseActivity) getActivity()).registerListener(this);
        playlistView.setPopupTextColor(getResources().getColor(R.color.listdivider));
        createLayout = (LinearLayout) view.findViewById(R.id.CreateNewPlaylistLayout);
        playlistView.addItemDecoration(new DividerItemDecoration(ListSpacing.spacing));
        playlistView.addOnItemTouchListener(new ListTouchListener(getActivity()));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        playlistView.setLayoutManager(mLayoutManager);
        playlistView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        playlistView.setThumbColor(getResources().getColor(R.color.colorPrimaryDark));
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The thread pool executor lets this load run alongside other AsyncTasks instead
                // of waiting in the serial queue.
                new LoadPlaylistsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } else {
            new LoadPlaylistsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        // Each tap builds a fresh dialog; cancel only dismisses it, and create checks the name and
        // creates the playlist.
        createLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Dialog dialog = new Dialog(getActivity(), R.style.NewDialog);
                dialog.setContentView(R.layout.create_playlist_dialog);
                TextView playlistnameTitle = (TextView) dialog.findViewById(R.id.CreatePLaylistLable);
                EditText playlistnameEditText = (EditText) dialog.findViewById(R.id.NewPlaylistNameEditText);
                TextView errorTextView = (TextView) dialog.findViewById(R.id.mp3CutnameError);
                TextView cancelTextView = (TextView) dialog.findViewById(R.id.CancelTextView);
                TextView createTextView = (TextView) dialog.findViewById(R.id.CreateTextView);
                LinearLayout cancelLayout = (LinearLayout) dialog.findViewById(R.id.CancelLayout);
                LinearLayout dialogCreateLayout = (LinearLayout) dialog.findViewById(R.id.CreateLayout);
                cancelLayout.setOnClickListener(new CancelClickListener(PlaylistFragment.this,dialog));
                // Both listeners get this dialog so they can dismiss it.
                dialogCreateLayout.setOnClickListener(new CreatePlaylistClickListener(PlaylistFragment.this,playlistnameEditText,errorTextView,dialog));
                FontUtils.setFont(playlistnameTitle,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(playlistnameEditText,"HelveticaNeue Light.ttf");
                FontUtils.setFont(errorTextView,"HelveticaNeue Light.ttf");
                FontUtils.setFont(cancelTextView,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                FontUtils.setFont(createTextView,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
                dialog.show();
            }
        });
        return view;
    }

    // Reloads the playlists only when the "playlist_refresh" flag is set, then clears the flag.
    public static void reloadPlaylists() {
        // Hands the context to AppContextHelper before its preferences are read.
        AppContextHelper.setContext(appContext);
        boolean refresh = AppContextHelper.preferences.getBoolean("playlist_refresh", false);
        if (refresh && appContext != null) {
            // With an adapter already built, its list is refilled in place on the calling thread
            // and redrawn, instead of starting a new task.
            if (playlistAdapter != null) {
                playlists = PlaylistLoader.getPlaylists(appContext);
                playlistCount = playlists.size();
                playlistAdapter.playlists.clear();
                playlistAdapter.playlists.addAll(playlists);
                playlistAdapter.notifyDataSetChanged();
            } else {
                // No adapter yet, so a full background load builds one and attaches it.
                new LoadPlaylistsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }

        AppContextHelper.setContext(appContext);
        // The flag is cleared on every call, even when appContext was null and nothing was
        // reloaded.
        AppContextHelper.setPlaylistRefresh(false);
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible records that and checks the refresh flag; hiding only clears visible.
        if (isVisibleToUser) {
            visible = isVisibleToUser;
            reloadPlaylists();
        } else {
            visible = false;
        }
    }

    public void onResume() {
        super.onResume();
        reloadPlaylists();
    }

    @Override
    public void onPlaybackChanged() {

    }

    @Override
    public void onPlaylistChanged() {

    }

    @Override
    public void onMetaChanged() {
    }

    private static final class LoadPlaylistsTask extends AsyncTask {

        /**
         * Builds the list and adapter off the UI thread; the result is attached in onPostExecute
         * on the UI thread.
         */
        protected final Object doInBackground(Object[] params) {
            playlists = PlaylistLoader.getPlaylists(appContext.getApplicationContext());
            playlistCount = playlists.size();
            playlistAdapter = new PlaylistAdapter(appContext, playlists);
            return "Executed";
        }

        protected final void onPreExecute() {
        }

        protected final void onPostExecute(Object result) {
            // playlistView is static, so the adapter goes to the view of the most recently created
            // fragment.
            playlistView.setAdapter(playlistAdapter);
        }
    }

}

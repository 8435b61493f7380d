package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.adapters.GenreAdapter;
import jn.app.mp3allinone.loaders.GenreLoader;
import jn.app.mp3allinone.loaders.GenreSongQuery;
import jn.app.mp3allinone.models.Genre;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

/** lists only the genres in which songs are found */
public final class FilteredListFragment extends Fragment {

    /** recycler view */
    private FastScrollRecyclerView recycler;

    /** genre item list */
    private List<Genre> items;

    /** adapter */
    private GenreAdapter adapter;

    /** genres with songs */
    private List<Genre> genresWithSongs;

    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // use same layout with songs - recycler
        View rootView = inflater.inflate(R.layout.list, container, false);

        // recycler
        recycler = (FastScrollRecyclerView) rootView.findViewById(R.id.list);

        // colors
        recycler.setPopupTextColor(
                getResources().getColor(R.color.listdivider));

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

        // colors
        recycler.setPopupBgColor(
                getResources().getColor(R.color.colorPrimary));
        recycler.setThumbColor(
                getResources().getColor(R.color.colorPrimaryDark));

        // Created before the task starts because doInBackground appends to it. It is made anew for
        // each created view.
        genresWithSongs = new ArrayList<>();

        // check api and permissions for first time loading
        if (DeviceUtils.needsRuntimePermissions()) {
            if (PermissionUtils.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // permissions are granted
                new LoadFilteredListTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR); // in background
            }
        } else {
            new LoadFilteredListTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR); // in background
        }

        return rootView;
    }

    /** loads filtered genre items in background */
    private final class LoadFilteredListTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            // retrieve genres; the activity is read once, since the fragment may be detached
            // while the counts run
            final Activity activity = getActivity();
            if (activity != null) {
                // Runs off the UI thread. If the fragment is detached, items stays as it was, null
                // on the first load.
                items =
                        GenreLoader
                                   .getAllGenres(activity);
            }

            // When items is null or the fragment is detached, no adapter is created, and
            // onPostExecute passes the previous one, or null, to setAdapter.
            if (items != null && activity != null) {
                // Runs one song count query per genre. Genres with zero songs are dropped, and the
                // rest keep the loader's order.
                for (int i = 0; i < items.size(); i++) {
                    // if items are found in genre add them to final list
                    if (GenreSongQuery.getSongCount(activity,
                            items.get(i).id) != 0) {
                        genresWithSongs.add(items.get(i));
                    }
                }

                // setup adapter
                adapter =
                        new GenreAdapter(activity,
                                genresWithSongs);
            }

            return "Executed";
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // adapter
            recycler.setAdapter(adapter);
        }
    }
}

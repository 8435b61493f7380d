/*
 * Shows the device's artists in a fast-scrolling vertical list that the user can re-sort from the
 * options menu. onCreateView configures the list. When storage read access is granted, or is not
 * asked for at runtime, it starts LoadArtistsTask: doInBackground queries the artists off the main
 * thread, and onPostExecute, on the main thread, wraps them in a new ArtistAdapter and attaches
 * it. Sort items save an order string under "artist_sort_order" through AppInitializer and start
 * another load. The artist list, adapter and context are static, so refreshArtists can requery and
 * redraw without an instance.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.adapters.ArtistAdapter;
import jn.app.mp3allinone.loaders.ArtistLoader;
import jn.app.mp3allinone.models.Artist;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AppInitializer;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

/** artists list */
public final class ArtistListFragment extends Fragment {

    /** artist list view */
    private FastScrollRecyclerView recycler;
    /** artist items */
    static ArrayList<Artist> artists;
    /** artist adapter */
    public static ArtistAdapter artistAdapter;
    /** context */
    static Context context;

    /**
     * The static context set here is what refreshArtists queries with, so it stays null until a
     * view has been created once.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // use same layout with songs - recycler
        View rootView = inflater.inflate(R.layout.list, container, false);

        // context
        context = getActivity();

        // recycler
        recycler = (FastScrollRecyclerView) rootView.findViewById(R.id.list);

        recycler.setPopupTextColor(
                getResources().getColor(R.color.listdivider));

        // dividers
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(
                        ListSpacing.spacing);

        // Dividers use the shared ListSpacing.spacing gap, matching the album list.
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

        // check api and permissions for first time loading
        if (DeviceUtils.needsRuntimePermissions()) {
            // When runtime permissions apply and READ_EXTERNAL_STORAGE is missing, no load starts.
            // The list then stays without an adapter until a sort item reloads it, and
            // refreshArtists does nothing unless an earlier load set artistAdapter.
            if (PermissionUtils.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // permissions are granted
                new LoadArtistsTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR); // in background
            }
        } else {
            // This first load uses the thread pool so it need not wait behind other AsyncTasks;
            // reloadArtists uses the serial executor instead.
            new LoadArtistsTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR); // in background
        }

        return rootView;
    }

    /** refreshes artists */
    public static void refreshArtists() {
        // Static, so callers need no instance. It queries on the calling thread and does nothing
        // until onCreateView has set context and onPostExecute has created artistAdapter. It
        // swaps that adapter's list instead of building a new one.
        if (context != null && artistAdapter != null) {
            // get the rows
            artists =
                    ArtistLoader
                                                   .getAllArtists(
                                                           context);

            // update adapter data
            artistAdapter.artists = artists;

            // notify adapter
            artistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so the framework calls the two menu callbacks below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // inflate the menu
        inflater.inflate(R.menu.artist_sort_by, menu);
    }

    /**
     * Each case runs the same three steps: init AppInitializer with the activity, store the order
     * string, reload. The strings read like SQL ORDER BY terms over MediaStore artist columns.
     * "artist_key DESC" reverses "artist_key", and the count-based orders put the largest counts
     * first.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
        case R.id.menu_sort_by_az:
            // sort by a-z
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("artist_sort_order",
                    "artist_key");

            reloadArtists();

            return true;
        case R.id.menu_sort_by_za:
            // sort by z-a
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("artist_sort_order",
                    "artist_key DESC");

            reloadArtists();

            return true;
        case R.id.menu_sort_by_number_of_songs:
            // sort by number of songs
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("artist_sort_order",
                    "number_of_tracks DESC");

            reloadArtists();

            return true;
        case R.id.menu_sort_by_number_of_albums:
            // sort by number of albums
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("artist_sort_order",
                    "number_of_albums DESC");

            reloadArtists();

            return true;
        default:
            // Items not handled here return Fragment's default false so the activity may handle
            // them.
            return super.onOptionsItemSelected(item);
        }
    }

    /** reloads current artist */
    private void reloadArtists() {
        // doInBackground ignores the empty-string argument. Each reload creates a new adapter
        // instead of updating the current one as refreshArtists does.
        new LoadArtistsTask().execute("");
    }

    /** loads artists to recycler view in background */
    private final class LoadArtistsTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            // get the rows
            if (getActivity() != null) {
                // Only the list is loaded off the main thread. If the fragment is detached, the
                // static artists list keeps its earlier value and onPostExecute still builds the
                // adapter from it.
                artists =
                        ArtistLoader
                                                       .getAllArtists(
                                                               getActivity());
            }

            // onPostExecute does not read this value.
            return "Executed";
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The adapter is built on the main thread after the background query, so artistAdapter
            // becomes non-null only once the first load finishes. From then on refreshArtists can
            // update it.
            artistAdapter =
                    new ArtistAdapter(((AppCompatActivity) getActivity()),
                            artists);

            // set adapter
            recycler.setAdapter(artistAdapter);
        }
    }
}

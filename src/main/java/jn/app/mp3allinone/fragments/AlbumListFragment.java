/*
 * Shows the device's albums in a fast-scrolling vertical list and lets the user change their order
 * from the options menu. onCreateView sets up the list. When storage read access is granted, or is
 * not asked for at runtime, it starts LoadAlbumsTask, which queries albums off the main thread,
 * builds an AlbumAdapter and attaches it on the main thread. Each sort item stores an order string
 * under "album_sort_order" through AppInitializer, then starts a new load. The album list, adapter
 * and context are static, so refreshAlbums can requery and redraw the list from any caller without
 * an instance.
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
import jn.app.mp3allinone.adapters.AlbumAdapter;
import jn.app.mp3allinone.loaders.AlbumLoader;
import jn.app.mp3allinone.models.Album;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.AppInitializer;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

// album list
public final class AlbumListFragment extends Fragment {

    /** album adapter */
    static AlbumAdapter albumAdapter;

    /** list view */
    private FastScrollRecyclerView recycler;

    /** album items */
    static ArrayList<Album> albums;

    /** context */
    static Context context;

    /**
     * Stores the activity in the static context first, since refreshAlbums reads it later even
     * without this instance.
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
        // Spacing comes from the shared ListSpacing.spacing value, the same one every list
        // fragment here uses.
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
            // When runtime permissions apply and READ_EXTERNAL_STORAGE is not yet granted, no load
            // starts. The list then has no adapter until a sort item calls reloadAlbums, and
            // refreshAlbums does nothing unless an earlier load left albumAdapter set.
            if (PermissionUtils.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // permissions are granted
                new LoadAlbumsTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR); // in background
            }
        } else {
            // THREAD_POOL_EXECUTOR lets this first load run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor that reloadAlbums uses.
            new LoadAlbumsTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR); // in background
        }

        return rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment, so the sort menu would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // inflate the menu
        inflater.inflate(R.menu.album_sort_by, menu);
    }

    /**
     * Every sort case follows the same order: init AppInitializer with the activity, write the
     * order string, then reload. The strings read like SQL ORDER BY terms over MediaStore album
     * columns. For example, "numsongs DESC" puts the album with the most songs first, and
     * "album_key" sorts ascending by album key.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
        case R.id.menu_sort_by_az:
            // sort by a-z
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("album_sort_order",
                    "album_key");

            reloadAlbums();

            return true;
        case R.id.menu_sort_by_za:
            // sort by z-a
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("album_sort_order",
                    "album_key DESC");

            reloadAlbums();

            return true;
        case R.id.menu_sort_by_artist:
            // sort by artist
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("album_sort_order",
                    "artist");

            reloadAlbums();

            return true;
        case R.id.menu_sort_by_year:
            // sort by year
            AppInitializer.init(
                    getActivity());
            // minyear is the album's earliest year, so DESC puts the most recent albums first.
            AppInitializer.putString("album_sort_order",
                    "minyear DESC");

            reloadAlbums();

            return true;
        case R.id.menu_sort_by_number_of_songs:
            // sort by number of songs
            AppInitializer.init(
                    getActivity());
            AppInitializer.putString("album_sort_order",
                    "numsongs DESC");

            reloadAlbums();

            return true;
        default:
            // Unhandled items go to Fragment's default, which returns false so the activity can
            // handle them.
            return super.onOptionsItemSelected(item);
        }
    }

    /** reloads current albums */
    private void reloadAlbums() {
        // Plain execute queues on the serial executor, and doInBackground ignores the empty-string
        // argument. Each reload builds and attaches a fresh adapter rather than updating the
        // current one.
        new LoadAlbumsTask().execute("");
    }

    /** loads albums to recycler view in background */
    private final class LoadAlbumsTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(final Object[] objects) {
            // get the rows
            if (getActivity() != null) {
                // If the fragment is detached, the static albums list keeps its earlier value,
                // possibly from a previous instance, and the adapter below is built from that.
                albums =
                        AlbumLoader
                                                     .getAllAlbums(
                                                             getActivity());
            }

            // setup adapter
            albumAdapter =
                    new AlbumAdapter(((AppCompatActivity) getActivity()),
                            albums);

            // onPostExecute ignores this value; it only marks the task as finished.
            return "Executed";
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // set adapter
            recycler.setAdapter(albumAdapter);
        }
    }

    /** refreshes albums */
    public static void refreshAlbums() {
        // Static, so callers need no instance. It queries on the calling thread and does nothing
        // until onCreateView has set context and a load has built albumAdapter. It swaps that
        // adapter's list instead of building a new adapter.
        if (context != null && albumAdapter != null) {
            // get the rows
            albums =
                    AlbumLoader
                                                 .getAllAlbums(
                                                         context);

            // update adapter data
            albumAdapter.albums = albums;

            // notify adapter
            albumAdapter.notifyDataSetChanged();
        }
    }
}

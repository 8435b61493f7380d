/*
 * Lists the folders that hold audio files, read from the external MediaStore audio table.
 * onCreateView configures the fast-scroll list. When storage read access is granted, or is not
 * asked for at runtime, it calls loadFolders directly on the main thread. loadFolders walks every
 * audio row and keeps paths ending in one of six lowercase extensions. It maps each parent
 * folder's last name to its full path and hands that map to a FolderAdapter.
 */
package jn.app.mp3allinone.fragments;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.HashMap;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.adapters.FolderAdapter;
import jn.app.mp3allinone.permissions.PermissionUtils;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.ListSpacing;
import jn.app.mp3allinone.utils.ListTouchListener;
import jn.app.mp3allinone.view.DividerItemDecoration;

/** folders list */
public final class FolderListFragment extends Fragment {

    private FastScrollRecyclerView recycler; // recycler
    /**
     * Keyed by folder name alone, so two folders with the same name in different places share one
     * entry and the later row's path wins. put also overwrites existing keys when the view is
     * created again.
     */
    HashMap<String, String> folders = new HashMap<>(); // folder name -> folder path

    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // use same layout with songs - recycler
        View rootView = inflater.inflate(R.layout.list, container, false);

        // recycler
        recycler = (FastScrollRecyclerView) rootView.findViewById(R.id.list);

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

        // check api and permissions for first time loading
        if (DeviceUtils.needsRuntimePermissions()) {
            // Without the permission, loadFolders is never called here and the list gets no
            // adapter.
            if (PermissionUtils.hasPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // permissions are granted
                loadFolders();
            }
        } else {
            loadFolders();
        }

        return rootView;
    }

    /** loads folders to array adapter */
    private void loadFolders() {
        // cursor to fetch songs
        Cursor cursor =
                getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null,
                        null, null);

        // loop over all media extensions to fetch folders

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // DATA holds each row's file path. Its index is looked up once, before the loop,
                // since it is the same for every row.
                int iPath = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                do {
                    String sPath = cursor.getString(iPath);

                    // The extension check is case-sensitive, so a path ending in ".MP3" is
                    // skipped.
                    if (sPath != null && !sPath.isEmpty()) {
                        // media extensions
                        if (sPath.endsWith(".mp3") || sPath.endsWith(".mp4") ||
                                sPath.endsWith(".m4a") ||
                                sPath.endsWith(".aac") ||
                                sPath.endsWith(".ogg") ||
                                sPath.endsWith(".wav")) {
                            // folder name
                            String sFolder =
                                    new File(sPath).getParent();

                            // Keeps only the text after the last slash:
                            // "/storage/emulated/0/Music/Rock/a.mp3" has parent
                            // "/storage/emulated/0/Music/Rock", which becomes the key "Rock".
                            sFolder = sFolder
                                              .substring(
                                                      sFolder
                                                             .lastIndexOf("/") +
                                                      1);

                            // add path to hashmap
                            folders.put(sFolder,
                                    new File(sPath).getParent());
                        }
                    }

                } while (cursor.moveToNext());
            }
            // Reached both after the loop and when moveToFirst finds no rows, so the cursor is
            // closed in either case.
            cursor.close();
        }

        // finally apply array adapter
        recycler.setAdapter(new FolderAdapter(getActivity(),
                folders));
    }
}

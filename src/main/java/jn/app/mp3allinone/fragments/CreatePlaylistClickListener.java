/*
 * Handles the create button of the new-playlist dialog. It checks the typed name, asks
 * PlaybackController to create the playlist, and reports the outcome with a toast. On success it
 * raises the shared refresh flag and calls PlaylistFragment.reloadPlaylists, which reloads only
 * while that flag is set and then clears it.
 */
package jn.app.mp3allinone.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jn.app.mp3allinone.PlaybackController;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.utils.AppContextHelper;

final class CreatePlaylistClickListener implements View.OnClickListener {
    private final PlaylistFragment playlistFragment;
    private final EditText nameText;
    private final TextView errorText;
    private final Dialog dialog;

    CreatePlaylistClickListener(PlaylistFragment playlistFragment, EditText nameText, TextView errorText, Dialog dialog) {
        this.playlistFragment = playlistFragment;
        this.nameText = nameText;
        this.errorText = errorText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        String name = nameText.getText().toString();
        // An empty name, or one of only spaces, keeps the dialog open and shows an error.
        if (name.trim().isEmpty()) {
            errorText.setText(playlistFragment.getResources().getString(R.string.playlist_name_error));
        } else {
            // The dialog closes before creation is attempted, so a failed attempt also closes it
            // and shows only a toast.
            dialog.dismiss();
            long id = PlaybackController.createPlaylist(playlistFragment.getActivity(), name);
            // An id of -1 is treated as failure.
            if (id != -1) {
                Toast.makeText(playlistFragment.getActivity(), playlistFragment.getResources().getString(R.string.created_playlist), Toast.LENGTH_SHORT).show();
                AppContextHelper.setContext(playlistFragment.getActivity());
                // Must be set before reloadPlaylists, which skips reloading while this flag is
                // false.
                AppContextHelper.setPlaylistRefresh(true);
                PlaylistFragment.reloadPlaylists();
            } else {
                Toast.makeText(playlistFragment.getActivity(), playlistFragment.getString(R.string.unable_to_create_pl_list), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Closes the dialog it was built with when its view is tapped, so nothing typed into that dialog
 * is saved.
 */
package jn.app.mp3allinone.fragments;

import android.app.Dialog;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    private final PlaylistFragment fragment;
    private final Dialog dialog;

    CancelClickListener(PlaylistFragment playlistFragment, Dialog dialog) {
        fragment = playlistFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}

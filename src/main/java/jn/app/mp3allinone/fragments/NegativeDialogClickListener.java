/*
 * Handles the "no" button of the cancel-recording dialog by dismissing the dialog it was given;
 * recording continues and the activity stays open.
 */
package jn.app.mp3allinone.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class NegativeDialogClickListener implements DialogInterface.OnClickListener {
    private final RecordFragment recordFragment;
    private final AlertDialog dialog;

    NegativeDialogClickListener(RecordFragment recordFragment, AlertDialog dialog) {
        this.recordFragment = recordFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }
}

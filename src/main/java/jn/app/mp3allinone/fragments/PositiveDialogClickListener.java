/*
 * Handles the "yes" button of the cancel-recording dialog. It stops RecordingService, deletes the
 * file at RecordingService.filePath if it exists, dismisses the dialog and finishes the recorder
 * activity, so the partial recording is discarded.
 */
package jn.app.mp3allinone.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import java.io.File;

import jn.app.mp3allinone.RecordingService;

final class PositiveDialogClickListener implements DialogInterface.OnClickListener {
    private final RecordFragment recordFragment;
    private final AlertDialog dialog;

    PositiveDialogClickListener(RecordFragment recordFragment, AlertDialog dialog) {
        this.recordFragment = recordFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        recordFragment.getActivity().stopService(new Intent(recordFragment.activity, RecordingService.class));
        // The path is read from RecordingService's static field.
        File file = new File(RecordingService.filePath);
        if (file.exists()) {
            file.delete();
        }
        dialog.dismiss();
        recordFragment.activity.finish();
    }
}

/*
 * Yes button of the move prompt: it dismisses the dialog, then starts the activity's
 * MovePackageTask with the old and new storage paths.
 */
package com.kk.dict.activity;

import android.content.DialogInterface;

import com.kk.dict.view.ConfirmDialog;

public class ConfirmMoveListener extends DialogListener {
    private final String oldPath;
    private final String newPath;
    
    public ConfirmMoveListener(DownloadActivity activity, ConfirmDialog dialog, String oldPath, String newPath) {
        super(activity, dialog);
        this.oldPath = oldPath;
        this.newPath = newPath;
    }
    
    @Override
    public void onClick(DialogInterface d, int which) {
        super.onClick(d, which);
        // MovePackageTask is an inner class, so it is created through the activity instance.
        activity.new MovePackageTask(activity, oldPath, newPath).execute();
    }
}

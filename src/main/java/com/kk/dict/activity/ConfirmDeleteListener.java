/*
 * Yes button of the delete prompt: it dismisses the dialog, then asks VoicePackageManager to
 * delete the package of its type on a background thread.
 */
package com.kk.dict.activity;

import android.content.DialogInterface;

import com.kk.dict.download.VoicePackageManager;
import com.kk.dict.view.ConfirmDialog;

public class ConfirmDeleteListener extends DialogListener {
    private final int type;
    
    public ConfirmDeleteListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
        super(activity, dialog);
        this.type = type;
    }
    
    @Override
    public void onClick(DialogInterface d, int which) {
        super.onClick(d, which);
        // Returns at once; the deletion runs on a separate thread.
        VoicePackageManager.deletePackage(activity, type);
    }
}

package com.kk.dict.activity;

import android.content.DialogInterface;

import com.kk.dict.view.ConfirmDialog;

/**
 * A button of a {@link ConfirmDialog} on the download screen: it closes the dialog.
 */
class DialogListener implements DialogInterface.OnClickListener {
    protected final DownloadActivity activity;
    private final ConfirmDialog dialog;
    
    DialogListener(DownloadActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(DialogInterface d, int which) {
        dialog.dismiss();
    }
}

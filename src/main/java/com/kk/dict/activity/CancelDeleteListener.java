/*
 * Button listener for a cancel choice: on click it only dismisses its dialog, through the
 * inherited handler.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

public class CancelDeleteListener extends DialogListener {
    
    public CancelDeleteListener(DownloadActivity activity, ConfirmDialog dialog) {
        super(activity, dialog);
    }
}

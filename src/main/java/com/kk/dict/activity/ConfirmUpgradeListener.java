package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * An upgrade downloads the package again, as a first download does.
 */
public class ConfirmUpgradeListener extends ConfirmDownloadListener {
    
    public ConfirmUpgradeListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
        super(activity, type, dialog);
    }
}

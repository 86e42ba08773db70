package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * Continue resumes the download and shows the row downloading at once.
 */
public class ConfirmContinueListener extends ConfirmDownloadListener {
    public ConfirmContinueListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
        super(activity, type, dialog);
    }
    
    @Override
    protected void onStarted() {
        activity.updateVoiceState(type, DownloadActivity.STATE_DOWNLOADING);
    }
}

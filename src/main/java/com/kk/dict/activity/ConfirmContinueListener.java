package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * Continue resumes the download and shows the row downloading at once.
 */
public class ConfirmContinueListener extends ConfirmDownloadListener {
    // DownloadActivity's STATE_DOWNLOADING
    private static final int STATE_DOWNLOADING = 2;
    
    public ConfirmContinueListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
        super(activity, type, dialog);
    }
    
    @Override
    protected void onStarted() {
        activity.updateVoiceState(type, STATE_DOWNLOADING);
    }
}

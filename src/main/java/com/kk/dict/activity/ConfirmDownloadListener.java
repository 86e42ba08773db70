package com.kk.dict.activity;

import android.content.DialogInterface;

import com.kk.dict.download.VoicePackageManager;
import com.kk.dict.utils.FileUtils;
import com.kk.dict.view.ConfirmDialog;

/**
 * Yes on the mobile data prompt: starts the download as the screen does on another connection.
 */
public class ConfirmDownloadListener extends DialogListener {
    protected final int type;
    
    public ConfirmDownloadListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
        super(activity, dialog);
        this.type = type;
    }
    
    @Override
    public void onClick(DialogInterface d, int which) {
        super.onClick(d, which);
        if(!VoicePackageManager.isDownloading(type)) {
            if(FileUtils.hasEnoughStorage(activity, type)) {
                VoicePackageManager.startDownload(activity, type, false);
                onStarted();
            }
        }
    }
    
    /**
     * Called once the download is started.
     */
    protected void onStarted() {
    }
}

/*
 * Shows and drives a settings screen for one downloadable package, type 2, letting the user
 * download, pause, continue, upgrade and delete it, switch automatic download, and move the
 * package folder to another storage volume. Clicks reach the confirm methods, which either ask for
 * consent on mobile data or call VoicePackageManager directly. The manager reports progress back
 * through broadcasts that DownloadStateReceiver turns into a view state. Every state change ends
 * in applyVoiceViewState, and the shared downloadStep field carries the last progress value into
 * it. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.kk.dict.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.dict.analytics.Analytics;
import com.kk.dict.download.VoicePackageManager;
import com.kk.dict.helphsk.R;
import com.kk.dict.helphsk.provider.DictSettings;
import com.kk.dict.utils.AppConfig;
import com.kk.dict.utils.ErrorReporter;
import com.kk.dict.utils.FileUtils;
import com.kk.dict.utils.NetworkUtils;
import com.kk.dict.utils.StorageUtils;
import com.kk.dict.utils.StorageUtils.StorageInfo;
import com.kk.dict.view.ConfirmDialog;
import com.kk.dict.view.ProgressDialog;
import com.kk.dict.view.StorageChooserDialog;
import com.kk.dict.view.StorageChooserDialog.OnStorageSelectedListener;

import java.io.File;
import java.util.List;

/**
 * The activity is itself the click, check-change and storage-selection listener, so each handler
 * branches on which view or button fired.
 */
public class DownloadActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnStorageSelectedListener {
    
    //package view states
    private static final int STATE_UNKNOWN = 0;
    /**
     * View states passed to applyVoiceViewState; the values are not contiguous, and any value
     * without a case there is sent to ErrorReporter.reportUnknownType instead of changing the
     * views.
     */
    private static final int STATE_NOT_DOWNLOADED = 1;
    static final int STATE_DOWNLOADING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_DELETE_FAILED = 4;
    private static final int STATE_UNZIPPING = 6;
    private static final int STATE_DOWNLOADED = 7;
    private static final int STATE_DELETING = 9;
    private static final int STATE_NEED_UPGRADE = 10;
    //views
    private Button titleButton;
    private ToggleButton autoDownloadToggle;
    private RelativeLayout pathLayout;
    private TextView sdcardUsageText;
    private ImageView sdcardBottomLine;
    /**
     * Widgets of the single package row; each is found once in bindViews and then shown, hidden or
     * made clickable by applyVoiceViewState.
     */
    private View voicePackageView;
    private TextView voiceStatusText;
    private ImageView voiceDownloadImage;
    private ProgressBar voiceDownloadProgress;
    private TextView voiceDownloadStepText;
    private ProgressBar voiceDeleteProgress;
    private ImageView voiceContinueImage;
    private ImageView voiceUpgradeImage;
    
    //receivers
    private DownloadStateReceiver downloadStateReceiver;
    
    /**
     * Last progress value for the row, shared by the download and unzip phases and produced by
     * FileUtils from a raw percent; -1 leaves the step text empty. It is read only in
     * updateVoiceViews, so it must be set before the matching updateVoiceState call.
     */
    private int downloadStep = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.download);
        
        // Views must be bound before listeners are attached, and listeners before initState,
        // because setting a click listener makes a view clickable and applyVoiceViewState then
        // sets the clickability the current state needs.
        bindViews();
        setListeners();
        // The receiver is registered before initState reads the manager's state, so a broadcast
        // sent after that read still reaches the row.
        registerDownloadReceiver();
        initState();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        Analytics.onEvent(this, "download_page_resume");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy pairs with the registration in onCreate; the null
        // check skips the call when no receiver was created.
        unregisterDownloadReceiver();
        super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // package type 2 is the voice package
        if(v.equals(titleButton)) {
            // The title button acts as a back button and simply closes the screen.
            finish();
        } else if (v.equals(pathLayout)) {
            // Storage choice is offered only from API level 14; on older systems a toast is shown
            // instead.
            if(Build.VERSION.SDK_INT < 14) {
                Toast.makeText(this, R.string.sdcard_system_too_old, Toast.LENGTH_SHORT).show();
            } else {
                List<StorageInfo> list = StorageUtils.getStorageList(this);
                // A list with zero or one volume leaves nothing to switch to, so only a prompt is
                // shown.
                if(list.size() <= 1) {
                    Toast.makeText(this, R.string.sdcard_only_one_prompt, Toast.LENGTH_SHORT).show();
                } else {
                    // The chosen volume comes back through onStorageSelected on this activity.
                    StorageChooserDialog dialog = new StorageChooserDialog(this, list);
                    dialog.setOnStorageSelectedListener(this);
                    dialog.show();
                }
            }
        } else if(v.equals(voiceDownloadImage)) {
            confirmDownload(2);
            
            Analytics.onEvent(this, "download_page_voice");
        } else if(v.equals(voiceContinueImage)) {
            confirmContinue(2);
            
            Analytics.onEvent(this, "download_page_voice_continue");
        } else if(v.equals(voiceDownloadProgress) || v.equals(voiceDownloadStepText)) {
            // The bar and its percent text are clickable only in STATE_DOWNLOADING, so a pause is
            // requested only while a download is shown as running.
            VoicePackageManager.pauseDownload(this, 2);
            
            Analytics.onEvent(this, "download_page_voice_pause");
        } else if(v.equals(voiceUpgradeImage)) {
            confirmUpgrade(2);
            
            Analytics.onEvent(this, "download_page_voice_upgrade");
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(autoDownloadToggle)) {
            autoDownloadToggle.setChecked(isChecked);
            // The choice is persisted at once; no save step is needed when the screen closes.
            DictSettings.setAutoDownloadEnabled(this, isChecked);
        }
        
        // The analytics event is logged for any button passed in, not only for the toggle.
        Analytics.onEvent(this, "download_page_wifi_auto");
    }
    
    private void bindViews() {
        titleButton = findViewById(R.id.button_title);
        autoDownloadToggle = findViewById(R.id.toggle_download_auto);
        pathLayout = findViewById(R.id.relative_download_path);
        sdcardUsageText = findViewById(R.id.text_sdcard_usage);
        sdcardBottomLine = findViewById(R.id.image_sdcard_bottom_line);
        
        voicePackageView = findViewById(R.id.package_voice);
        voiceStatusText = findViewById(R.id.text_download_status_voice);
        voiceDownloadImage = findViewById(R.id.image_download_voice);
        voiceDownloadProgress = findViewById(R.id.progress_download_voice);
        voiceDownloadStepText = findViewById(R.id.text_download_step_voice);
        voiceDeleteProgress = findViewById(R.id.progress_delete_voice);
        voiceContinueImage = findViewById(R.id.image_continue_voice);
        voiceUpgradeImage = findViewById(R.id.image_upgrade_voice);
    }
    
    private void setListeners() {
        titleButton.setOnClickListener(this);
        autoDownloadToggle.setOnCheckedChangeListener(this);
        pathLayout.setOnClickListener(this);
        
        // A long press on the whole row asks to delete; it fires only while applyVoiceViewState
        // has made the row long-clickable, which happens in STATE_DOWNLOADED and
        // STATE_NEED_UPGRADE.
        voicePackageView.setOnLongClickListener(new DeleteLongClickListener());
        voiceDownloadImage.setOnClickListener(this);
        voiceContinueImage.setOnClickListener(this);
        voiceUpgradeImage.setOnClickListener(this);
        // The progress views get click listeners so that tapping them pauses, see onClick.
        voiceDownloadProgress.setOnClickListener(this);
        voiceDownloadStepText.setOnClickListener(this);
    }
    
    private void registerDownloadReceiver() {
        // The filter covers the phases the manager reports, which are download, unzip and delete,
        // plus pause; any action added here needs a branch in DownloadStateReceiver.onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.dict.helphsk.action.broadcast_download_start");
        filter.addAction("com.kk.dict.helphsk.action.broadcast_download_step");
        filter.addAction("com.kk.dict.helphsk.action.broadcast_download_finished");
        
        filter.addAction("com.kk.dict.helphsk.action.broadcast_unzip_start");
        filter.addAction("com.kk.dict.helphsk.action.broadcast_unzip_step");
        filter.addAction("com.kk.dict.helphsk.action.broadcast_unzip_finished");
        
        filter.addAction("com.kk.dict.helphsk.action.broadcast_delete_start");
        filter.addAction("com.kk.dict.helphsk.action.broadcast_delete_finished");
        
        filter.addAction("com.kk.dict.helphsk.action.broadcast_download_pause");
        
        downloadStateReceiver = new DownloadStateReceiver();
        // Registered at runtime, so broadcasts are delivered only while this activity exists.
        registerReceiver(downloadStateReceiver, filter);
    }
    
    private void unregisterDownloadReceiver() {
        if(downloadStateReceiver != null) {
            unregisterReceiver(downloadStateReceiver);
        }
    }
    
    private void initState() {
        // Because the change listener is already attached, this setChecked call may reach
        // onCheckedChanged, which writes the same value back.
        autoDownloadToggle.setChecked(DictSettings.isAutoDownloadEnabled(this));
        showStoragePath();
        // The state is computed from the manager each time rather than kept in the activity, so
        // reopening the screen shows the current package state.
        updateVoiceViews(computeVoiceState(2));
    }
    
    @Override
    public void onStorageSelected(String oldPath, String newPath) {
        // Choosing the volume already in use does nothing.
        if(oldPath.equals(newPath)) return;
        
        // Moving is offered only while no download or delete is running, since either would change
        // the folder that is being copied.
        if(!isAnyDownloading() && !isAnyDeleting()) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage(R.string.move_package_prompt);
            dialog.setNegativeButton(R.string.no);
            dialog.setPositiveButton(R.string.yes);
            dialog.setNegativeListener(new CancelMoveListener(this, dialog));
            // The positive listener receives both paths, so the move itself starts only after the
            // user confirms.
            dialog.setPositiveListener(new ConfirmMoveListener(this, dialog, oldPath, newPath));
            dialog.show();
        } else {
            Toast.makeText(this, R.string.move_in_downloading_deleting_prompt, Toast.LENGTH_SHORT).show();
        }
    }
    
    public boolean isAnyDownloading() {
        // The list holds only package type 2; adding a type here extends the check to it. Returns
        // true as soon as one package is downloading.
        int[] packages = {2};
        for (int p :packages) {
            if(VoicePackageManager.isDownloading(p)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isAnyDeleting() {
        // Same list as isAnyDownloading; returns true as soon as one package is being deleted.
        int[] packages = {2};
        for (int p :packages) {
            if(VoicePackageManager.isDeleting(p)) {
                return true;
            }
        }
        return false;
    }
    
    public void confirmDownload(int type) {
        // Three cases: on mobile data the user is asked first; on any other connection the
        // download starts at once unless it is already running and FileUtils reports enough
        // storage; with no network a toast is shown. When storage is short, the method does
        // nothing further.
        if(NetworkUtils.isMobileDataConnected(this)) {

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage(getDownloadPromptRes(type));
            dialog.setNegativeButton(R.string.no);
            dialog.setPositiveButton(R.string.yes);
            dialog.setNegativeListener(new CancelDownloadListener(this, dialog));
            // The positive listener gets the type so it can start the right package once the user
            // agrees.
            dialog.setPositiveListener(new ConfirmDownloadListener(this, type, dialog));
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if(!VoicePackageManager.isDownloading(type)) {
                if(FileUtils.hasEnoughStorage(this, type)) {
                    VoicePackageManager.startDownload(this, type, false);
                }
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }
    
    public void confirmUpgrade(int type) {
        // Same branching as confirmDownload, with the upgrade prompt; on the direct path
        // startDownload gets the same arguments as a fresh download.
        if(NetworkUtils.isMobileDataConnected(this)) {

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage(getUpgradePromptRes(type));
            dialog.setNegativeButton(R.string.no);
            dialog.setPositiveButton(R.string.yes);
            dialog.setNegativeListener(new CancelUpgradeListener(this, dialog));
            dialog.setPositiveListener(new ConfirmUpgradeListener(this, type, dialog));
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if(!VoicePackageManager.isDownloading(type)) {
                if(FileUtils.hasEnoughStorage(this, type)) {
                    VoicePackageManager.startDownload(this, type, false);
                }
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }
    
    public void confirmContinue(int type) {
        // Same branching as confirmDownload, with the continue prompt, except that the direct path
        // also switches the row to STATE_DOWNLOADING at once instead of waiting for the start
        // broadcast.
        if(NetworkUtils.isMobileDataConnected(this)) {

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage(getContinuePromptRes(type));
            dialog.setNegativeButton(R.string.no);
            dialog.setPositiveButton(R.string.yes);
            dialog.setNegativeListener(new CancelContinueListener(this, dialog));
            dialog.setPositiveListener(new ConfirmContinueListener(this, type, dialog));
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if(!VoicePackageManager.isDownloading(type)) {
                if(FileUtils.hasEnoughStorage(this, type)) {
                    VoicePackageManager.startDownload(this, type, false);
                    updateVoiceState(type, STATE_DOWNLOADING);
                }
            }
        } else {
            Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }

    
    private int getDownloadPromptRes(int type) {
        // Type 2 is the only mapped type; any other type is reported and 0 is returned as the
        // message resource.
        int res = 0;
        switch(type) {
            case 2:
                res = R.string.mobiledata_download_voice_package;
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
        return res;
    }
    
    private int getUpgradePromptRes(int type) {
        // Same mapping rule as getDownloadPromptRes, with the upgrade message.
        int res = 0;
        switch(type) {
            case 2:
                res = R.string.mobiledata_upgrade_voice_package;
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
        return res;
    }
    
    private int getContinuePromptRes(int type) {
        // Same mapping rule as getDownloadPromptRes, with the continue message.
        int res = 0;
        switch(type) {
            case 2:
                res = R.string.mobiledata_download_voice_package_continue;
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
        return res;
    }
    
    private void updateDownloadProgress(int type, int percent) {
        switch(type) {
            case 2:
                // Maps the raw percent from the broadcast to the shown value through FileUtils.
                // This only stores the value; the caller must then call updateVoiceState to
                // repaint.
                downloadStep = FileUtils.calculateDownloadStep(type, percent);
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
    }
    
    private void resetDownloadResult(int type) {
        switch(type) {
            case 2:
                // -1 makes the step text empty on the next repaint, for example after a failed
                // download.
                downloadStep = -1;
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
    }
    
    private void updateUnzipProgress(int type, int percent) {
        switch(type) {
            case 2:
                // Unzip uses its own FileUtils mapping but writes the same field, so unzip
                // progress replaces download progress in the step text.
                downloadStep = FileUtils.calculateUnzipStep(type, percent);
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
    }
    
    private void resetUnzipResult(int type) {
        switch(type) {
            case 2:
                // Clears the step the same way resetDownloadResult does.
                downloadStep = -1;
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
    }
    
    final void updateVoiceState(int type, int state) {
        // Type 2 repaints the voice row; an unknown type is reported and the views are left
        // unchanged.
        switch(type) {
            case 2:
                updateVoiceViews(state);
                break;
            default:
                ErrorReporter.reportUnknownType(type);
                break;
        }
    }
    
    /**
     * Every case except STATE_DELETE_FAILED sets the visibility of all the row's widgets, so the
     * result mostly does not depend on the previous state. Progress is used only by DOWNLOADING
     * and UNZIPPING, where a negative value leaves the step text empty. Example: STATE_DOWNLOADING
     * with progress 42 shows the bar and the text "42%", both clickable for pause.
     */
    private void applyVoiceViewState(int state, View packageView, TextView statusText, ImageView downloadImage,ImageView upgradeImage, ImageView continueImage,
            ProgressBar downloadProgress, ProgressBar deleteProgress, TextView stepText, int progress) {
        switch(state) {
            case STATE_NOT_DOWNLOADED:
                // Long press to delete is off because there is nothing on disk to remove.
                packageView.setLongClickable(false);
                statusText.setText(R.string.setting_download_no_text);

                downloadImage.setVisibility(View.VISIBLE);
                continueImage.setVisibility(View.GONE);

                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                
                deleteProgress.setVisibility(View.GONE);
                
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                
                upgradeImage.setVisibility(View.GONE);
                upgradeImage.setClickable(false);
                break;
            case STATE_DOWNLOADING:
                packageView.setLongClickable(false);
                statusText.setText(R.string.setting_download_downloading_text);
                
                downloadImage.setVisibility(View.GONE);
                continueImage.setVisibility(View.GONE);
                
                downloadProgress.setVisibility(View.VISIBLE);
                // Only in this state are the bar and percent text clickable, which routes taps to
                // the pause branch in onClick.
                downloadProgress.setClickable(true);
                
                deleteProgress.setVisibility(View.GONE);
                
                stepText.setVisibility(View.VISIBLE);
                stepText.setClickable(true);
                stepText.setText(progress >= 0 ? progress + "%" :  "");
                
                upgradeImage.setVisibility(View.GONE);
                upgradeImage.setClickable(false);
                break;
            case STATE_PAUSED:
                packageView.setLongClickable(false);
                statusText.setText(R.string.setting_download_pause_text);
                
                downloadImage.setVisibility(View.GONE);
                // Only the continue button is shown, and tapping it leads to confirmContinue.
                continueImage.setVisibility(View.VISIBLE);

                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                
                deleteProgress.setVisibility(View.GONE);
                
                // The step text is hidden but keeps whatever text it had.
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                
                upgradeImage.setVisibility(View.GONE);
                upgradeImage.setClickable(false);
                break;
            case STATE_DELETE_FAILED:
                // Leaves every widget as it was.
                break;
            case STATE_UNZIPPING:
                packageView.setLongClickable(false);
                statusText.setText(R.string.setting_download_downloading_text);

                downloadImage.setVisibility(View.GONE);
                continueImage.setVisibility(View.GONE);

                downloadProgress.setVisibility(View.VISIBLE);
                // Unzipping shows progress like downloading, but the bar and text are not
                // clickable, so it cannot be paused from here.
                downloadProgress.setClickable(false);

                deleteProgress.setVisibility(View.GONE);

                stepText.setVisibility(View.VISIBLE);
                stepText.setClickable(false);
                stepText.setText(progress >= 0 ? progress + "%" :  "");
                
                upgradeImage.setVisibility(View.GONE);
                upgradeImage.setClickable(false);
                break;
            case STATE_DOWNLOADED:
                // Long press to delete is enabled only here and in STATE_NEED_UPGRADE.
                packageView.setLongClickable(true);
                statusText.setText(R.string.setting_download_ok_text);
                
                downloadImage.setVisibility(View.GONE);
                continueImage.setVisibility(View.GONE);

                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                
                deleteProgress.setVisibility(View.GONE);
                
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                
                upgradeImage.setVisibility(View.GONE);
                upgradeImage.setClickable(false);
                break;
            case STATE_DELETING:
                packageView.setLongClickable(false);
                statusText.setText(R.string.setting_download_deleteing_text);

                downloadImage.setVisibility(View.GONE);
                continueImage.setVisibility(View.GONE);

                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);

                // Only the delete spinner shows while deleting; all buttons are hidden, so no
                // other action can start.
                deleteProgress.setVisibility(View.VISIBLE);

                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                
                upgradeImage.setVisibility(View.GONE);
                upgradeImage.setClickable(false);
            break;
            case STATE_NEED_UPGRADE:
                // A package needing upgrade is still installed, so it can be deleted as well as
                // upgraded.
                packageView.setLongClickable(true);
                statusText.setText(R.string.setting_download_upgrade_text);

                downloadImage.setVisibility(View.GONE);
                continueImage.setVisibility(View.GONE);

                downloadProgress.setVisibility(View.GONE);
                downloadProgress.setClickable(false);
                
                deleteProgress.setVisibility(View.GONE);
                
                stepText.setVisibility(View.GONE);
                stepText.setClickable(false);
                stepText.setText("");
                
                upgradeImage.setVisibility(View.VISIBLE);
                upgradeImage.setClickable(true);
                break;
                
            default:
                // Unknown states go to the same reporter as unknown types.
                ErrorReporter.reportUnknownType(state);
                break;
        }
    }
    
    private void showStoragePath() {
        // The package folder sits in the kkdict_helphsk directory inside the chosen storage root;
        // MovePackageTask builds the same suffix.
        String path = DictSettings.getStoragePath(this);
        path = String.format(getResources().getString(R.string.sdcard_current_path),
                path + "/kkdict_helphsk/");
        sdcardUsageText.setText(path);
    }
    
    private void updateVoiceViews(int state) {
        // Passes the current downloadStep, so a progress value stored earlier shows up in this
        // repaint.
        applyVoiceViewState(state, voicePackageView, voiceStatusText, voiceDownloadImage, voiceUpgradeImage, voiceContinueImage, voiceDownloadProgress, voiceDeleteProgress, voiceDownloadStepText, downloadStep);
    }
    
    /**
     * The order of the checks sets priority: an active download wins over a delete, and both win
     * over the installed check. An installed package that is upgradable or damaged gives
     * STATE_NEED_UPGRADE, and one not installed is PAUSED only when the manager reports a paused
     * download. Example: installed and damaged gives NEED_UPGRADE.
     */
    private int computeVoiceState(int type) {
        int state = STATE_NOT_DOWNLOADED;
        if( VoicePackageManager.isDownloading(type)) {
            state = STATE_DOWNLOADING;
        } else if( VoicePackageManager.isDeleting(type)) {
            state = STATE_DELETING;
        } else if(VoicePackageManager.isInstalled(type)) {
            if(VoicePackageManager.isUpgradable(this, type) || VoicePackageManager.isDamaged(this, type)) {
                state = STATE_NEED_UPGRADE;
            } else {
                state = STATE_DOWNLOADED;
            }
        } else {
            if(VoicePackageManager.isPaused(this, type)) {
                state = STATE_PAUSED;
            } else {
                state = STATE_NOT_DOWNLOADED;
            }
        }
        return state;
    }
    
    /**
     * The prompt is a string resource id; the positive listener gets the type to delete.
     */
    private void confirmDelete(int prompt, int type) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(prompt);
        dialog.setNegativeButton(R.string.no);
        dialog.setPositiveButton(R.string.yes);
        dialog.setNegativeListener(new CancelDeleteListener(this, dialog));
        dialog.setPositiveListener(new ConfirmDeleteListener(this, type, dialog));
        dialog.show();
    }
    
    private class DeleteLongClickListener implements View.OnLongClickListener {
        
        @Override
        public boolean onLongClick(View v) {
            // Only the package row opens the delete prompt.
            if(v.equals(voicePackageView)) {
                confirmDelete(R.string.delete_voice_prompt, 2);
            }
            // Returns true for any view, so every long press is consumed.
            return true;
        }
    }
    
    /**
     * Raw AsyncTask: params are ignored, and doInBackground returns an Integer result code as
     * Object, which onPostExecute unboxes. As an inner class it calls the activity's
     * showStoragePath when done.
     */
    class MovePackageTask extends AsyncTask{
        private static final int RESULT_NOT_ENOUGH_SPACE = 1;
        private static final int RESULT_MOVE_FAILED = 2;
        private static final int RESULT_MOVE_SUCCEEDED = 3;
        private Context context;
        private ProgressDialog progressDialog;
        private String sourceStoragePath;
        private String targetStoragePath;

        public MovePackageTask(Context context, String sourceStoragePath, String targetStoragePath) {
            this.context = context;
            this.sourceStoragePath = sourceStoragePath;
            this.targetStoragePath = targetStoragePath;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog= new ProgressDialog(context);
            progressDialog.setTitle(R.string.package_move_prompt);
            progressDialog.setMessage(R.string.package_moving);
            // The dialog is not cancelable, so it cannot be dismissed with back while files are
            // being copied.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            String sp= sourceStoragePath + "/kkdict_helphsk/";
            File sourceRoot = new File(sp);
            // The size of the whole source folder decides whether the target has room.
            long usage = FileUtils.getDirectorySize(sourceRoot);
            
            long available = FileUtils.getAvailableSpace(targetStoragePath);
            // Requires 64 MiB of space beyond the folder size: with a 100 MiB folder the target
            // needs more than 164 MiB free, otherwise nothing is touched and
            // RESULT_NOT_ENOUGH_SPACE is returned.
            if(available > (usage + 1024 * 1024 * 64)) {
                String tp= targetStoragePath + "/kkdict_helphsk/";
                File targetRoot = new File(tp);
                // Any existing folder at the target is removed first, so the copy starts from
                // empty.
                FileUtils.deleteDirectory(targetRoot);
                // The source is deleted only after copyDirectory reports success, so a failed copy
                // leaves the original folder in place.
                if(FileUtils.copyDirectory(sp, tp)) {
                    FileUtils.deleteDirectory(sourceRoot);
                    return RESULT_MOVE_SUCCEEDED;
                } else {
                    return RESULT_MOVE_FAILED;
                }
                
            } else {
                return RESULT_NOT_ENOUGH_SPACE;
            }
        }
        
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Dismissing first ends the blocking dialog before any toast.
            progressDialog.dismiss();
            // The cast holds because doInBackground returns only the three result codes.
            switch((Integer) result) {
                case RESULT_NOT_ENOUGH_SPACE:
                    Toast.makeText(context, R.string.move_target_storage_not_enough, Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_MOVE_FAILED:
                    Toast.makeText(context, R.string.move_package_failed, Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_MOVE_SUCCEEDED:
                    Toast.makeText(context, R.string.move_package_successful, Toast.LENGTH_SHORT).show();
                    // Both the persisted setting and the in-memory AppConfig value are updated, so
                    // code reading either one sees the new root. The row text is then refreshed
                    // and the self-restart broadcast is sent.
                    DictSettings.setStoragePath(context, targetStoragePath);
                    AppConfig.storagePath = targetStoragePath;
                    showStoragePath();
                    Intent intent = new Intent("com.kk.dict.helphsk.action.broadcast_self_restart");
                    context.sendBroadcast(intent);
                    break;
                default:
                    ErrorReporter.reportUnknownResult();
                    break;
            }
        }
    }
    
    private class DownloadStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch reads the type from an extra whose name depends on the phase; a missing
            // extra gives 0, which is reported as unknown without touching the views.
            String action = intent.getAction();
            int state;
            if(action.equals("com.kk.dict.helphsk.action.broadcast_download_start")  ) {
                int type = intent.getIntExtra("param_download_type", 0);
                // Starting at 0 gives the step text a value as soon as the download begins.
                updateDownloadProgress(type, 0);
                updateVoiceState(type, STATE_DOWNLOADING);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_download_step")) {
                int type = intent.getIntExtra("param_download_type", 0);
                int percent = intent.getIntExtra("param_download_step", 0);
                updateDownloadProgress(type, percent);
                updateVoiceState(type, STATE_DOWNLOADING);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_download_finished") ) {
                int type = intent.getIntExtra("param_download_type", 0);
                boolean result = intent.getBooleanExtra("param_download_result", false);
                // A successful download stays in DOWNLOADING with the step mapped from 100; the
                // row leaves that state only on a later broadcast. A failed one becomes PAUSED
                // with the step cleared, so continue is offered.
                state = STATE_DOWNLOADING;
                if(result) {
                    updateDownloadProgress(type, 100);
                } else {
                    state = STATE_PAUSED;
                    resetDownloadResult(type);
                }
                updateVoiceState(type, state);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_unzip_start")  ) {
                int type = intent.getIntExtra("param_unzip_type", 0);
                updateUnzipProgress(type, 0);
                updateVoiceState(type, STATE_UNZIPPING);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_unzip_step")) {
                int type = intent.getIntExtra("param_unzip_type", 0);
                int percent = intent.getIntExtra("param_unzip_step", 0);
                updateUnzipProgress(type, percent);
                updateVoiceState(type, STATE_UNZIPPING);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_unzip_finished") ) {
                int type = intent.getIntExtra("param_unzip_type", 0);
                boolean result = intent.getBooleanExtra("param_unzip_result", false);
                // A successful unzip ends in DOWNLOADED; a failed one becomes PAUSED with the step
                // cleared, like a failed download.
                state = STATE_DOWNLOADED;
                if(result) {
                    updateUnzipProgress(type, 100);
                } else {
                    state = STATE_PAUSED;
                    resetUnzipResult(type);
                }
                updateVoiceState(type, state);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_delete_start")) {
                int type = intent.getIntExtra("param_delete_type", 0);
                // Shows the delete spinner and turns off all buttons until the finished broadcast
                // arrives.
                updateVoiceState(type, STATE_DELETING);
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_delete_finished") ) {
                int type = intent.getIntExtra("param_delete_type", 0);
                boolean result = intent.getBooleanExtra("param_delete_result", false);
                if(result) {
                    // A successful delete shows the row as not downloaded without asking the
                    // manager again.
                    updateVoiceState(type, STATE_NOT_DOWNLOADED);
                } else {
                    // The row shows what is still on disk, so the delete can be asked again.
                    updateVoiceState(type, computeVoiceState(type));
                }
            } else if(action.equals("com.kk.dict.helphsk.action.broadcast_download_pause") ) {
                int type = intent.getIntExtra("param_download_type", 0);
                // downloadStep is not reset here; it keeps its last value, which stays hidden
                // while paused and shows again once the download resumes.
                updateVoiceState(type, STATE_PAUSED);
            }
        }
    }

}

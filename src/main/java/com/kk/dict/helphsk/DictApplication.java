package com.kk.dict.helphsk;

import android.app.Application;

import com.kk.dict.helphsk.provider.DictSettings;
import com.kk.dict.utils.AppConfig;

/**
 * Sets the storage in use from the settings when the app starts.
 */
public class DictApplication extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.storagePath = DictSettings.getStoragePath(this);
    }
}

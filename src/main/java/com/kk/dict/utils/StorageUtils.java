package com.kk.dict.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    
    /**
     * A mounted storage of the device.
     */
    public static class StorageInfo {
        public final String path;
        public final String description;
        
        public StorageInfo(String path, String description) {
            this.path = path;
            this.description = description;
        }
    }
    
    /**
     * The mounted storages of the device; empty when the system does not list them.
     */
    public static List<StorageInfo> getStorageList(Context context) {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumeList and StorageVolume.getPath are hidden, so they are called by reflection.
            StorageVolume[] volumes = (StorageVolume[]) StorageManager.class.getMethod("getVolumeList").invoke(manager);
            for (StorageVolume volume : volumes) {
                String path = (String) StorageVolume.class.getMethod("getPath").invoke(volume);
                if(Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    list.add(new StorageInfo(path, volume.getDescription(context)));
                }
            }
        } catch (ReflectiveOperationException e) {
            ErrorReporter.reportUnknownResult();
        }
        return list;
    }
}

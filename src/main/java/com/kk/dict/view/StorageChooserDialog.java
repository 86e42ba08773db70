/*
 * Lists each storage as its description above its path. A tap dismisses the dialog and gives the
 * listener the path saved in settings and the tapped one; it neither compares them nor changes the
 * setting.
 */
package com.kk.dict.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kk.dict.helphsk.R;
import com.kk.dict.helphsk.provider.DictSettings;
import com.kk.dict.utils.StorageUtils.StorageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storages; picking one closes the dialog and tells the listener.
 */
public class StorageChooserDialog extends Dialog implements AdapterView.OnItemClickListener {
    
    public interface OnStorageSelectedListener {
        /**
         * oldPath comes from settings at tap time, newPath from the chosen row; the two can be
         * equal.
         */
        void onStorageSelected(String oldPath, String newPath);
    }
    
    private final List<StorageInfo> storages;
    private OnStorageSelectedListener listener;
    
    public StorageChooserDialog(Context context, List<StorageInfo> storages) {
        super(context);
        this.storages = storages;
        setTitle(R.string.sdcard_choose_title);
        List<String> labels = new ArrayList<String>();
        for (StorageInfo storage : storages) {
            // Rows follow the order of storages, so a list position indexes the same StorageInfo
            // in onItemClick.
            labels.add(storage.description + "\n" + storage.path);
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }
    
    public void setOnStorageSelectedListener(OnStorageSelectedListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before the listener runs, so a dialog the listener opens shows on top; a
        // listener must be set before the first tap.
        dismiss();
        listener.onStorageSelected(DictSettings.getStoragePath(getContext()), storages.get(position).path);
    }
}

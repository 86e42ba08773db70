package com.kk.dict.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.kk.dict.helphsk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Jobs 1-3: open the screen, close it, and the auto download toggle. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    
    /** Starts the manifest's launcher activity as the launcher does. */
    static ActivityController<DownloadActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.kk.dict.helphsk");
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
    }
    
    static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
    
    static boolean shown(DownloadActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
    
    /** An installed voice package at the given version, as an unzip leaves it; the record lists each file. */
    static File install(int version, String... files) throws IOException {
        File root = new File(Environment.getExternalStorageDirectory(), "kkdict_helphsk");
        File dir = new File(root, "voice/sub");
        dir.mkdirs();
        StringBuilder record = new StringBuilder().append(version).append('\n');
        for (String f : files) {
            new FileWriter(new File(root, "voice/" + f)).append("x").close();
            record.append(f).append('\n');
        }
        try (FileWriter w = new FileWriter(new File(root, "voice.list"))) {
            w.write(record.toString());
        }
        return root;
    }
    
    @Test
    public void opensWithSavedToggleStoragePathAndPackageState() throws IOException {
        DownloadActivity activity = launch().get();
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals("Current path: " + storage + "/kkdict_helphsk/", text(activity, R.id.text_sdcard_usage));
        assertEquals("Auto download on Wi-Fi: off", text(activity, R.id.toggle_download_auto));
        assertEquals("Voice package: not downloaded", text(activity, R.id.text_download_status_voice));
        assertTrue(shown(activity, R.id.image_download_voice));
        
        install(1, "a.txt", "sub/b.txt");
        activity = launch().get();
        assertEquals("Voice package: downloaded", text(activity, R.id.text_download_status_voice));
        assertTrue(!shown(activity, R.id.image_download_voice) && !shown(activity, R.id.image_upgrade_voice));
    }
    
    @Test
    public void titleButtonClosesTheScreen() {
        DownloadActivity activity = launch().get();
        activity.findViewById(R.id.button_title).performClick();
        assertTrue(activity.isFinishing());
    }
    
    @Test
    public void autoDownloadToggleIsSavedAndShownAgain() {
        ActivityController<DownloadActivity> controller = launch();
        controller.get().findViewById(R.id.toggle_download_auto).performClick();
        controller.pause().stop().destroy();
        DownloadActivity activity = launch().get();
        assertEquals("Auto download on Wi-Fi: on", text(activity, R.id.toggle_download_auto));
    }
}

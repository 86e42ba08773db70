/*
 * Robolectric tests that drive the download screen through its views and dialogs, against a local
 * PackageServer serving a three-entry zip built in setUp. Each test launches the activity from the
 * app's launch intent, clicks views, answers the latest dialog and steps the main looper while
 * VoicePackageManager's background threads send broadcasts. runUntil records each distinct status
 * row on the way, so tests check states along the way as well as the end. Files are read and
 * written under the primary external storage, in the kkdict_helphsk layout the manager uses.
 */
package com.kk.dict.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.dict.download.VoicePackageManager;
import com.kk.dict.helphsk.R;
import com.kk.dict.helphsk.provider.DictSettings;
import com.kk.dict.server.PackageServer;
import com.kk.dict.utils.AppConfig;
import com.kk.dict.view.StorageChooserDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the user does on the voice package screen, each started as a user starts it, against the
 * stand-in download server serving a zip of several files.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Matches the default storage path in DictSettings, so a fresh launch uses root.
     */
    private final String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final File root = new File(primary, "kkdict_helphsk");
    /**
     * 256 KiB of bytes makes the zip span many 8 KiB blocks and several percent steps; random
     * bytes barely compress.
     */
    private final byte[] sound = new byte[256 * 1024];
    private File served;
    private PackageServer server;
    
    @Before
    public void setUp() throws IOException {
        // With only this volume the chooser is refused; addSdCard adds the second.
        addVolume(new File(primary), true);
        // Seed 1 gives the same bytes on each run.
        new Random(1).nextBytes(sound);
        served = Files.createTempDirectory("served").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(served, "voice.zip")))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("alpha".getBytes());
            // A nested entry checks that the unzip makes parent folders.
            out.putNextEntry(new ZipEntry("sub/b.txt"));
            out.write("beta".getBytes());
            out.putNextEntry(new ZipEntry("sound.dat"));
            out.write(sound);
        }
    }
    
    @After
    public void stopServer() {
        // server stays null in tests that never call serve.
        if(server != null) server.stop();
    }
    
    /** Starts the manifest's launcher activity as the launcher does. */
    private static ActivityController<DownloadActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.kk.dict.helphsk");
        // Checks that the manifest's launcher is the download screen.
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup();
    }
    
    private static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
    
    private static boolean shown(DownloadActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
    
    /** An installed package at the given version, as an unzip leaves it: the record lists each file. */
    private void install(int version, String... files) throws IOException {
        // voice/sub is made even when no file goes there, so names like sub/b.txt can be written.
        new File(root, "voice/sub").mkdirs();
        StringBuilder record = new StringBuilder().append(version).append('\n');
        for (String f : files) {
            // The screen reads only whether each listed file exists, so one character is enough.
            new FileWriter(new File(root, "voice/" + f)).append("x").close();
            record.append(f).append('\n');
        }
        try (FileWriter w = new FileWriter(new File(root, "voice.list"))) {
            w.write(record.toString());
        }
    }
    
    /** Serves the folder, each 8 KiB block after the delay, on a connection of the given type. */
    private void serve(File folder, long delay, int network) throws IOException {
        server = new PackageServer(folder, 0, delay);
        // The real port is read back from the server and put into the address the manager fetches.
        AppConfig.voicePackageUrl = "http://localhost:" + server.getPort() + "/voice.zip";
        // The network type decides whether the screen asks first, as on mobile data.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
    }
    
    private static void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network, so NetworkUtils reports no connection.
        shadowOf(cm).setActiveNetworkInfo(info);
    }
    
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }
    
    /**
     * Runs the main looper a task at a time until the row's status and step text match; returns
     * each row seen on the way.
     */
    private static List<String> runUntil(DownloadActivity activity, String regex) {
        List<String> seen = new ArrayList<String>();
        // A 20 second cap makes a stuck state fail the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while(true) {
            // Status and step text joined, e.g. Voice package: downloading 45%.
            String row = text(activity, R.id.text_download_status_voice) + " " + text(activity, R.id.text_download_step_voice);
            // Only changes are kept, so seen is the order of distinct rows.
            if(seen.isEmpty() || !row.equals(seen.get(seen.size() - 1))) seen.add(row);
            if(row.matches(regex)) return seen;
            assertTrue("timed out: " + seen, System.currentTimeMillis() < deadline);
            if(looper.isIdle()) {
                // An idle looper means the worker has not posted yet, so the loop waits briefly
                // instead of spinning.
                SystemClock.sleep(5);
            } else {
                // One task at a time, so each row is read before the next broadcast changes it.
                looper.runOneTask();
            }
        }
    }
    
    private void assertUnpacked() throws IOException {
        assertTrue(new File(root, "voice/a.txt").exists() && new File(root, "voice/sub/b.txt").exists());
        // Byte for byte comparison of the large entry, which also covers a resumed download
        // appending in the right place.
        assertArrayEquals(sound, Files.readAllBytes(new File(root, "voice/sound.dat").toPath()));
    }
    
    private static void addVolume(File dir, boolean primary) {
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // The primary volume is emulated and not removable; an added card is the reverse.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(dir.getName(), dir, dir.getName(), UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setIsPrimary(primary).setIsEmulated(primary).setIsRemovable(!primary).build());
    }
    
    private static String addSdCard() {
        File sd = ShadowEnvironment.addExternalDir("sdcard1");
        addVolume(sd, false);
        return sd.getAbsolutePath();
    }
    
    /** Taps the path row and picks the storage at the given place in the chooser. */
    private static void choose(DownloadActivity activity, int position) {
        activity.findViewById(R.id.relative_download_path).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's content view is its ListView, the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // Position 0 is the primary storage added in setUp and 1 the card.
        assertEquals(2, list.getCount());
        list.performItemClick(list, position, position);
        assertFalse(chooser.isShowing());
    }
    
    // Open the screen, close it, the auto download toggle.
    
    @Test
    public void opensWithSavedToggleStoragePathAndPackageState() throws IOException {
        DownloadActivity activity = launch().get();
        // The path row shows the storage path plus the package folder name with a trailing slash.
        assertEquals("Current path: " + primary + "/kkdict_helphsk/", text(activity, R.id.text_sdcard_usage));
        assertEquals("Auto download on Wi-Fi: off", text(activity, R.id.toggle_download_auto));
        assertEquals("Voice package: not downloaded", text(activity, R.id.text_download_status_voice));
        assertTrue(shown(activity, R.id.image_download_voice));
        
        // Version 1 with every listed file present is neither upgradable nor damaged, so no
        // download or upgrade button is shown.
        install(1, "a.txt", "sub/b.txt");
        // Launched again because package state is read when the screen starts.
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
        // The first activity is destroyed, so the value shown next comes from the saved setting.
        controller.pause().stop().destroy();
        assertEquals("Auto download on Wi-Fi: on", text(launch().get(), R.id.toggle_download_auto));
    }
    
    // Choose a storage and move the package folder.
    
    @Test
    public void oneStorageIsRefusedAndChoosingTheCurrentOneDoesNothing() {
        DownloadActivity activity = launch().get();
        activity.findViewById(R.id.relative_download_path).performClick();
        // With one storage a toast appears and no chooser opens.
        assertEquals("There is only one storage on this device.", ShadowToast.getTextOfLatestToast());
        
        addSdCard();
        // Picking the current storage opens no move prompt, so the chooser stays the latest dialog
        // and the setting is unchanged.
        choose(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof StorageChooserDialog);
        assertEquals(primary, DictSettings.getStoragePath(activity));
    }
    
    @Test
    public void yesMovesThePackageFolderToTheChosenStorage() throws IOException {
        String sd = addSdCard();
        install(1, "a.txt", "sub/b.txt");
        DownloadActivity activity = launch().get();
        choose(activity, 1);
        // Yes goes through ConfirmMoveListener, which starts the move task.
        answer(AlertDialog.BUTTON_POSITIVE);
        long deadline = System.currentTimeMillis() + 20000;
        // The move runs off the main thread, so the looper is idled until its toast appears.
        while(!"The package folder has been moved.".equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
        assertTrue(new File(sd, "kkdict_helphsk/voice/sub/b.txt").exists() && new File(sd, "kkdict_helphsk/voice.list").exists());
        // The old folder is gone after the copy.
        assertFalse(root.exists());
        // The setting, the app-wide path and the label all follow the new storage.
        assertEquals(sd, DictSettings.getStoragePath(activity));
        assertEquals(sd, AppConfig.storagePath);
        assertEquals("Current path: " + sd + "/kkdict_helphsk/", text(activity, R.id.text_sdcard_usage));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.kk.dict.helphsk.action.broadcast_self_restart", sent.get(sent.size() - 1).getAction());
    }
    
    @Test
    public void moveIsRefusedWhileDownloading() throws IOException {
        addSdCard();
        // 40 ms per block keeps the download running long enough to try the move.
        serve(served, 40, ConnectivityManager.TYPE_WIFI);
        DownloadActivity activity = launch().get();
        activity.findViewById(R.id.image_download_voice).performClick();
        runUntil(activity, "Voice package: downloading.*");
        choose(activity, 1);
        // The move is refused while the download flag is set; no prompt follows the chooser.
        assertEquals("A package is downloading or deleting; try again when it ends.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof StorageChooserDialog);
        
        // Tapping the step text pauses, so the worker stops before the test ends.
        activity.findViewById(R.id.text_download_step_voice).performClick();
        runUntil(activity, "Voice package: paused.*");
    }
    
    // Download, pause, continue, upgrade, delete.
    
    @Test
    public void downloadOnMobileDataAsksFirstThenUnpacksThePackage() throws IOException {
        serve(served, 0, ConnectivityManager.TYPE_MOBILE);
        DownloadActivity activity = launch().get();
        activity.findViewById(R.id.image_download_voice).performClick();
        // No only dismisses the prompt, so no request reaches the server.
        answer(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
        
        activity.findViewById(R.id.image_download_voice).performClick();
        // Yes starts the download through ConfirmDownloadListener.
        answer(AlertDialog.BUTTON_POSITIVE);
        List<String> seen = runUntil(activity, "Voice package: downloaded.*");
        // At least one percent step must have been shown along the way.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("Voice package: downloading \\d+%")));
        assertUnpacked();
        // The part file is deleted after the unzip.
        assertFalse(new File(root, "voice.zip.part").exists());
    }
    
    @Test
    public void pauseStopsTheTransferAndKeepsWhatWasFetched() throws IOException {
        serve(served, 40, ConnectivityManager.TYPE_WIFI);
        DownloadActivity activity = launch().get();
        activity.findViewById(R.id.image_download_voice).performClick();
        // The regex needs a nonzero percent, so some bytes are written before the pause.
        runUntil(activity, "Voice package: downloading [1-9]\\d*%");
        activity.findViewById(R.id.text_download_step_voice).performClick();
        runUntil(activity, "Voice package: paused.*");
        assertTrue(shown(activity, R.id.image_continue_voice));
        long kept = new File(root, "voice.zip.part").length();
        // Between zero and the full size: the transfer stopped partway and kept its bytes.
        assertTrue(kept > 0 && kept < new File(served, "voice.zip").length());
        // The flag is cleared before the pause broadcast; the manager ignores the type argument.
        assertFalse(VoicePackageManager.isDownloading(2));
    }
    
    @Test
    public void continueResumesFromTheKeptBytes() throws IOException {
        byte[] zip = Files.readAllBytes(new File(served, "voice.zip").toPath());
        root.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "voice.zip.part"))) {
            // The first 100000 bytes of the zip, which is larger since it holds 256 KiB of data.
            out.write(zip, 0, 100000);
        }
        serve(served, 0, ConnectivityManager.TYPE_WIFI);
        DownloadActivity activity = launch().get();
        // An existing part file makes the row read paused at launch.
        assertEquals("Voice package: paused", text(activity, R.id.text_download_status_voice));
        activity.findViewById(R.id.image_continue_voice).performClick();
        // The status changes on the click itself, before the looper runs any broadcast.
        assertEquals("Voice package: downloading", text(activity, R.id.text_download_status_voice));
        runUntil(activity, "Voice package: downloaded.*");
        // Exactly one request, asking for the bytes from 100000 on.
        assertEquals("[/voice.zip bytes=100000-]", server.requests.toString());
        assertUnpacked();
    }
    
    @Test
    public void upgradeShowsForAnOlderOrDamagedPackageAndDownloadsItAgain() throws IOException {
        install(1, "a.txt", "gone.txt");
        // A listed file that is missing makes the package damaged, which shows upgrade even at the
        // current version.
        new File(root, "voice/gone.txt").delete();
        assertTrue(shown(launch().get(), R.id.image_upgrade_voice));
        
        // Version 0 is below the wanted version, so the row offers a new version.
        install(0, "a.txt");
        serve(served, 0, ConnectivityManager.TYPE_WIFI);
        DownloadActivity activity = launch().get();
        assertEquals("Voice package: new version available", text(activity, R.id.text_download_status_voice));
        // On Wi-Fi the upgrade starts with no prompt.
        activity.findViewById(R.id.image_upgrade_voice).performClick();
        runUntil(activity, "Voice package: downloaded.*");
        assertUnpacked();
        // The new record holds the current version, so a fresh launch shows downloaded.
        assertEquals("Voice package: downloaded", text(launch().get(), R.id.text_download_status_voice));
    }
    
    @Test
    public void deleteAsksThenRemovesThePackage() throws IOException {
        install(1, "a.txt");
        DownloadActivity activity = launch().get();
        // A long click on the package row opens the delete prompt.
        activity.findViewById(R.id.package_voice).performLongClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        List<String> seen = runUntil(activity, "Voice package: not downloaded.*");
        // The row before the last shows the deleting state.
        assertTrue(seen.toString(), seen.get(seen.size() - 2).startsWith("Voice package: deleting"));
        assertFalse(new File(root, "voice").exists());
        
        // A failed delete shows the package that is still there, so it can be deleted again.
        install(1, "a.txt");
        String action = "com.kk.dict.helphsk.action.broadcast_delete_";
        // Sent by hand with no result extra while the package is in place again; 2 is the type
        // these tests use for the voice row.
        activity.sendBroadcast(new Intent(action + "start").putExtra("param_delete_type", 2));
        activity.sendBroadcast(new Intent(action + "finished").putExtra("param_delete_type", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Voice package: downloaded", text(activity, R.id.text_download_status_voice));
        // The delete progress is hidden and the row can be long clicked again.
        assertFalse(shown(activity, R.id.progress_delete_voice));
        assertTrue(activity.findViewById(R.id.package_voice).isLongClickable());
    }
    
    @Test
    public void withoutNetworkAToastRefusesAndAFailedDownloadIsPaused() throws IOException {
        DownloadActivity activity = launch().get();
        setNetwork(null);
        activity.findViewById(R.id.image_download_voice).performClick();
        assertEquals("No network connection: cannot download.", ShadowToast.getTextOfLatestToast());
        // The download is refused before the manager starts it.
        assertFalse(VoicePackageManager.isDownloading(2));
        
        // The served folder holds no voice.zip, so the fetch gets no package and fails.
        serve(root, 0, ConnectivityManager.TYPE_WIFI);
        activity.findViewById(R.id.image_download_voice).performClick();
        runUntil(activity, "Voice package: paused.*");
        assertTrue(shown(activity, R.id.image_continue_voice));
    }
}

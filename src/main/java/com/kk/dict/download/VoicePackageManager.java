/*
 * Runs the voice package life cycle on background threads. startDownload starts a worker that
 * fetches the zip into a part file, resuming with an HTTP Range request, then unpacks it into the
 * package folder and writes a record of the version and the files written. deletePackage starts a
 * worker that removes the record and the folder. Volatile static flags, shared with the UI thread,
 * tell whether a download or delete is running, and pauseDownload stops a transfer by setting a
 * flag and closing the live connection. Each stage reports by a broadcast carrying the type and a
 * step or result.
 */
package com.kk.dict.download;

import android.content.Context;
import android.content.Intent;

import com.kk.dict.utils.AppConfig;
import com.kk.dict.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads, unpacks and deletes the voice package under {@code <storage path>/kkdict_helphsk/} in
 * the background, and tells the screen by broadcasts.
 */
public class VoicePackageManager {
    /**
     * Each action is this prefix plus a stage name such as download_start or unzip_step.
     */
    private static final String ACTION_PREFIX = "com.kk.dict.helphsk.action.broadcast_";
    
    /**
     * Set under the class lock in startDownload and cleared by the worker before its last
     * broadcast.
     */
    private static volatile boolean downloading;
    private static volatile boolean deleting;
    /**
     * Read by the fetch loop between blocks and by download afterwards, to tell a pause from a
     * failure.
     */
    private static volatile boolean pauseRequested;
    /**
     * Published by fetch so that pauseDownload on another thread can close it; null between
     * transfers.
     */
    private static volatile HttpURLConnection connection;
    
    public static boolean isDownloading(int type) {
        // The type is not read: one flag covers every type.
        return downloading;
    }
    
    public static boolean isDeleting(int type) {
        return deleting;
    }
    
    public static boolean isInstalled(int type) {
        return getPackageDir().isDirectory();
    }
    
    /**
     * A download was stopped and its partial file is kept.
     */
    public static boolean isPaused(Context context, int type) {
        // The part file survives a pause or a failed fetch and is deleted after every unzip
        // attempt.
        return getPartialFile().exists();
    }
    
    public static boolean isUpgradable(Context context, int type) {
        List<String> record = readRecord();
        // No record counts as upgradable; otherwise the first line is the installed version, e.g.
        // a record starting with 0 gives 0 < 1.
        return record.isEmpty() || Integer.parseInt(record.get(0)) < AppConfig.VOICE_PACKAGE_VERSION;
    }
    
    /**
     * A file that the unzip wrote is missing.
     */
    public static boolean isDamaged(Context context, int type) {
        List<String> record = readRecord();
        // Starts at 1 to skip the version line; with no record the loop does not run and the
        // result is false.
        for (int i = 1; i < record.size(); i++) {
            if(!new File(getPackageDir(), record.get(i)).exists()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Fetches the package, resuming from the partial file, then unpacks it. The last argument is
     * false when the user asked for the download.
     */
    public static synchronized void startDownload(Context context, final int type, boolean automatic) {
        // Check and set under the lock, so two quick taps start one worker.
        if(downloading) return;
        downloading = true;
        // Cleared so that a pause left from the last transfer does not stop the new one at its
        // first block.
        pauseRequested = false;
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(appContext, type);
            }
        }).start();
    }
    
    /**
     * Stops the running transfer; the partial file is kept and the pause broadcast is sent.
     */
    public static void pauseDownload(Context context, int type) {
        pauseRequested = true;
        // Copied to a local because fetch's finally can null the field between the check and the
        // call.
        HttpURLConnection c = connection;
        if(c != null) {
            // Closing ends a blocked read with an IOException, so fetch returns false and download
            // sees the pause flag.
            c.disconnect();
        }
    }
    
    public static synchronized void deletePackage(Context context, final int type) {
        if(deleting) return;
        deleting = true;
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                appContext.sendBroadcast(new Intent(ACTION_PREFIX + "delete_start").putExtra("param_delete_type", type));
                // The record goes first, so a folder that fails to delete no longer claims a
                // version or a file list.
                getRecordFile().delete();
                boolean result = FileUtils.deleteDirectory(getPackageDir());
                // Cleared before the finished broadcast, so a receiver that calls isDeleting sees
                // false.
                deleting = false;
                appContext.sendBroadcast(new Intent(ACTION_PREFIX + "delete_finished").putExtra("param_delete_type", type)
                        .putExtra("param_delete_result", result));
            }
        }).start();
    }
    
    private static void download(Context context, int type) {
        File partial = getPartialFile();
        context.sendBroadcast(new Intent(ACTION_PREFIX + "download_start").putExtra("param_download_type", type));
        boolean fetched = fetch(context, type, partial);
        // A fetch that fails after a pause request is reported as a pause, and the part file is
        // kept for a resume.
        if(!fetched && pauseRequested) {
            downloading = false;
            context.sendBroadcast(new Intent(ACTION_PREFIX + "download_pause").putExtra("param_download_type", type));
            return;
        }
        // On success the flag stays set through the unzip, so no new download starts meanwhile.
        if(!fetched) {
            downloading = false;
        }
        context.sendBroadcast(new Intent(ACTION_PREFIX + "download_finished").putExtra("param_download_type", type)
                .putExtra("param_download_result", fetched));
        if(!fetched) return;
        
        context.sendBroadcast(new Intent(ACTION_PREFIX + "unzip_start").putExtra("param_unzip_type", type));
        boolean unzipped = unzip(context, type, partial);
        // A package that does not unzip is fetched again from the start.
        partial.delete();
        downloading = false;
        context.sendBroadcast(new Intent(ACTION_PREFIX + "unzip_finished").putExtra("param_unzip_type", type)
                .putExtra("param_unzip_result", unzipped));
    }
    
    private static boolean fetch(Context context, int type, File partial) {
        partial.getParentFile().mkdirs();
        // Bytes kept from earlier transfers; 0 when there is no part file.
        long done = partial.length();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(AppConfig.voicePackageUrl).openConnection();
            connection = c;
            if(done > 0) {
                // Asks for the rest, e.g. bytes=100000- after 100000 kept bytes.
                c.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = c.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK) {
                // 200 means the whole file is coming, so counting restarts at 0 and the stream
                // overwrites the part file instead of appending.
                done = 0;
            } else if(code != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            // The content length counts only this response, so the kept bytes are added: 100000
            // kept plus 300000 sent gives 400000.
            long total = done + c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(partial, done > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                int sent = -1;
                while(!pauseRequested && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Kept bytes count too, so a resume starts near its old percent: done 108192
                    // of 400000 gives 27.
                    int percent = (int) (done * 100 / total);
                    // At most one broadcast per percent value, rather than one per block.
                    if(percent != sent) {
                        sent = percent;
                        context.sendBroadcast(new Intent(ACTION_PREFIX + "download_step").putExtra("param_download_type", type)
                                .putExtra("param_download_step", percent));
                    }
                }
            }
            // A pause or a short stream leaves done below total, which returns false.
            return done == total;
        } catch (IOException e) {
            return false;
        } finally {
            connection = null;
            if(c != null) {
                c.disconnect();
            }
        }
    }
    
    /**
     * Unpacks the zip into the package folder, in place of an older package, and records the
     * version and the files written.
     */
    private static boolean unzip(Context context, int type, File zip) {
        File dir = getPackageDir();
        // Old record and folder go first, so a failed unzip leaves no record naming files of
        // either package.
        getRecordFile().delete();
        FileUtils.deleteDirectory(dir);
        // Built in memory and written only after every entry is out, so a record on disk means a
        // complete unpack.
        StringBuilder record = new StringBuilder().append(AppConfig.VOICE_PACKAGE_VERSION).append('\n');
        try (ZipFile zipFile = new ZipFile(zip)) {
            int count = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                if(entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // A file entry can come before its folder entry, so parents are made here too.
                    file.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                        FileUtils.copyStream(in, out);
                    }
                    // Only file entries are listed; isDamaged checks each of them.
                    record.append(entry.getName()).append('\n');
                }
                // Directory entries count too, so the step reaches 100 at the last entry: with 3
                // entries it goes 33, 66, 100.
                count++;
                context.sendBroadcast(new Intent(ACTION_PREFIX + "unzip_step").putExtra("param_unzip_type", type)
                        .putExtra("param_unzip_step", count * 100 / zipFile.size()));
            }
            try (Writer writer = new FileWriter(getRecordFile())) {
                writer.write(record.toString());
            }
            return true;
        } catch (IOException e) {
            FileUtils.deleteDirectory(dir);
            return false;
        }
    }
    
    private static List<String> readRecord() {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(getRecordFile()))) {
            String line;
            while((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // No record: nothing is known of the installed package.
        }
        // Empty when the file is missing or unreadable.
        return lines;
    }
    
    private static File getRoot() {
        // storagePath is read on each call, so a changed storage takes effect at once.
        return new File(AppConfig.storagePath + "/kkdict_helphsk/");
    }
    
    private static File getPackageDir() {
        return new File(getRoot(), "voice");
    }
    
    private static File getPartialFile() {
        return new File(getRoot(), "voice.zip.part");
    }
    
    /**
     * The installed version on the first line, then the files that the unzip wrote.
     */
    private static File getRecordFile() {
        return new File(getRoot(), "voice.list");
    }
}

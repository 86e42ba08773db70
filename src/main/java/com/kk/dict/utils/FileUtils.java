package com.kk.dict.utils;

import android.content.Context;
import android.widget.Toast;

import com.kk.dict.helphsk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Free space the voice package needs at the storage path: the zip and its unpacked files.
     */
    private static final long VOICE_PACKAGE_SPACE = 64L * 1024 * 1024;
    /**
     * Share of the step text taken by the download; the unzip takes the rest.
     */
    private static final int DOWNLOAD_SHARE = 90;
    
    /**
     * Whether the storage path has room for the package; when it has not, a toast tells the user.
     */
    public static boolean hasEnoughStorage(Context context, int type) {
        if(getAvailableSpace(AppConfig.storagePath) > VOICE_PACKAGE_SPACE) {
            return true;
        }
        Toast.makeText(context, R.string.storage_not_enough, Toast.LENGTH_SHORT).show();
        return false;
    }
    
    /**
     * The step text for a download percentage: 0 to 90, where the unzip goes on.
     */
    public static int calculateDownloadStep(int type, int percent) {
        return percent * DOWNLOAD_SHARE / 100;
    }
    
    /**
     * The step text for an unzip percentage: 90 to 100.
     */
    public static int calculateUnzipStep(int type, int percent) {
        return DOWNLOAD_SHARE + percent * (100 - DOWNLOAD_SHARE) / 100;
    }
    
    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if(files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getDirectorySize(f) : f.length();
            }
        }
        return size;
    }
    
    /**
     * Free bytes at the path; 0 when it is not there.
     */
    public static long getAvailableSpace(String path) {
        return new File(path).getUsableSpace();
    }
    
    /**
     * Deletes the folder and all it holds; true when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if(files != null) {
            for (File f : files) {
                if(f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
        return !dir.exists();
    }
    
    /**
     * Copies the folder with its nested folders; false when a file could not be copied.
     */
    public static boolean copyDirectory(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        if(!target.isDirectory() && !target.mkdirs()) {
            return false;
        }
        File[] files = source.listFiles();
        if(files == null) {
            // A source that is not there has nothing to copy.
            return !source.exists();
        }
        for (File f : files) {
            File t = new File(target, f.getName());
            boolean copied = f.isDirectory() ? copyDirectory(f.getPath(), t.getPath()) : copyFile(f, t);
            if(!copied) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}

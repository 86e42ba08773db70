package com.kk.dict.utils;

/**
 * Values the whole app reads.
 */
public class AppConfig {
    /**
     * The storage in use, set when the app starts and after the package folder is moved.
     */
    public static String storagePath;
    
    /**
     * Address of the voice package on the download server; this machine by default.
     */
    public static String voicePackageUrl = "http://localhost:8080/voice.zip";
    
    /**
     * Version of the voice package this app wants; an older installed package is upgradable.
     */
    public static final int VOICE_PACKAGE_VERSION = 1;
}

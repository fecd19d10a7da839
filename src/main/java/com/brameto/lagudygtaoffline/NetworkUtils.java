package com.brameto.lagudygtaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state. initialize must run first (AndromoActivity.onCreate and
 * AudioCacheService.onCreate do it); the checks may run on any thread.
 */
public final class NetworkUtils {
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    /**
     * Keeps the application context for the checks.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * The app has no Wi-Fi-only setting, so any connection allows downloads.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}

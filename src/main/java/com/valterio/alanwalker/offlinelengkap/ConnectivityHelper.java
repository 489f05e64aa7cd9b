/*
 * Static checks on the active network and on the offline cache folder, with no state but the
 * stored application context.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Answers whether the network and the offline copies can be used. The cache service gives it the
 * application context when it starts; before that there is no network to ask about.
 */
public final class ConnectivityHelper {

    private static Context appContext;

    private ConnectivityHelper() {
    }

    static void init(Context context) {
        // The application context is kept, not the caller's, so the static field holds no service
        // or activity.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (appContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean canDownload() {
        return isConnected();
    }

    /**
     * Offline copies can be used while the cache folder exists or can be made.
     */
    public static boolean canUseCache() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // An empty directory path means there is no cache folder, so the result is false;
        // otherwise the folder is created if it is absent.
        return directory.getPath().length() > 0 && (directory.isDirectory() || directory.mkdirs());
    }
}

/*
 * Answers three network questions from static state: a ConnectivityManager obtained through the
 * Context that setContext stores, and the cache directory. With no context set, all three methods
 * return false.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The cache's network policy, answered from the device's connection and the cache folder.
 * AudioCacheService.onCreate hands it the application Context; until then it allows nothing.
 */
public final class NetworkPolicy {

    /**
     * Volatile, so a context set on one thread is seen by callers on other threads.
     */
    private static volatile Context context;

    private NetworkPolicy() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    /** Whether AudioCacheService may download or delete cached files: a network is connected. */
    public static boolean isAllowed() {
        ConnectivityManager connectivity = connectivity();
        NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Whether downloaded files are kept: the cache folder exists or can be made, and is writable.
     * When false the screens unpin their entries.
     */
    public static boolean shouldKeepCache() {
        String path = AudioCacheMap.EMPTY_MAP.getDirectory();
        File folder = new File(path);
        // An empty path fails before mkdirs runs; otherwise a missing folder is created here as a
        // side effect of asking.
        return context != null && path.length() > 0 && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    /**
     * Whether the screens start downloads of QUEUED entries by themselves: a network is connected
     * and it is not metered.
     */
    public static boolean shouldDownload() {
        // isAllowed being true means a ConnectivityManager was found, so the second connectivity()
        // call is reached only with a context set.
        return isAllowed() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        Context appContext = context;
        return (appContext != null) ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}

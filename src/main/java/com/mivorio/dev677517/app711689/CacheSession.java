/*
 * Defines what a client can ask of the audio cache, keyed by URI: whether an entry exists or is
 * downloaded and where its file is, updates to progress, status, pinning and resume data, and
 * starting, cancelling or deleting a download. Status changes are pushed to StatusListener with
 * the URI and the new state.
 */
package com.mivorio.dev677517.app711689;

import android.app.PendingIntent;

/**
 * The cache operations AudioCacheService offers to its clients. URIs are the keys; file names are
 * relative to the cache directory.
 */
public interface CacheSession {

    /**
     * Told about every status change of an entry; AudioCacheMap calls it outside its lock.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    /** Absolute path of the entry's file, or "" when it has none. */
    String getPath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void requestMerge(String mergeFile);

    void useCacheFile(String filename);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    /**
     * keepFile sets whether the downloaded file is kept, which CacheItem exposes as pinned.
     */
    void setCached(String fromUri, boolean keepFile);

    void setStatus(String fromUri, CacheItem.CacheState status);

    /** A copy of the entry, so later changes to the cache do not show through it. */
    CacheItem getItem(String fromUri);

    boolean startDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}

/*
 * Holds one audio cache entry's status: its state, whether its file is kept, the file name,
 * progress and resume position. copy builds a new object field by field, which is how the map's
 * copies stay detached from the entry they came from.
 */
package com.mivorio.dev677517.app711689;

/**
 * One cache entry, keyed by its URI in AudioCacheMap. The map hands out copies, so changing a
 * CacheItem does not change the cache.
 */
public class CacheItem {

    /**
     * The names are part of the broadcast protocol: STATUS_CHANGE carries name().
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept (AudioCacheService.setCached). */
    public boolean pinned;
    /** File name relative to the cache directory; "" when there is none. */
    public String filePath = "";
    public int progress;
    /** Resume position in milliseconds. */
    public int position;

    /**
     * A new entry with state NONE, no file, and zero progress and position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Package-private, so only code in this package makes copies; String fields are immutable, so
     * sharing filePath does not tie the copy to the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.filePath = filePath;
        item.progress = progress;
        item.position = position;
        return item;
    }
}

package com.mivorio.dev677517.app711689;

/**
 * The cache's network policy. It has no Context, so it does not look at the connection: every
 * answer is true, and the callers' checks are where a real policy (e.g. Wi-Fi only) would plug in.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /** Whether AudioCacheService may download or delete cached files. */
    public static boolean isAllowed() {
        return true;
    }

    /** Whether downloaded files are kept; when false the screens unpin their entries. */
    public static boolean shouldKeepCache() {
        return true;
    }

    /** Whether the screens start downloads of QUEUED entries by themselves. */
    public static boolean shouldDownload() {
        return true;
    }
}

/*
 * Records a finished download in a cache file: the map comes from AudioCacheService.cacheFor when
 * it is registered and from disk otherwise, then setFileName, setCached and setStatus record the
 * download and write saves the map. The autoplay data comes back in the reply only on success, so
 * a receiver sees it only once the file is recorded.
 */
package com.mivorio.dev677517.app711689;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one. For
 * the action SET_DOWNLOADED it takes the map registered under AUDIO_CACHE_FILENAME, or else reads
 * that file (a missing file starts an empty map; a map read here is not registered), marks KEY
 * downloaded with the file name of PATH, and writes the file. Broadcasts
 * AudioCacheUpdater.broadcast.SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed, or ERROR
 * with KEY. Started with startForegroundService, so it goes to the foreground in onCreate.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Differs from AudioCacheSaver's id, so both notifications can show at once.
     */
    static final int NOTIFICATION_ID = 0x0AC6;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification and its "audio_cache" channel.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing or empty name, key or path, skips the work and replies
        // ERROR with the key.
        if ("com.mivorio.dev677517.app711689.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.cacheFor(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no file on disk, the map starts empty with the default limit, and
                        // write then creates the file.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // setFileName creates the entry when it is absent and stores only the file name;
                // getPath later rebuilds the absolute path from the cache directory, so it matches
                // PATH only when PATH lies in that directory.
                map.setFileName(key, AudioCacheService.fileNameOf(path));
                // Pinning keeps the entry out of trim's reach and makes isDownloaded true.
                map.setCached(key, true);
                // On a registered map, these setters reach its statusListener and may evict other
                // entries and delete their files, as with any live change.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev677517.app711689.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev677517.app711689.extra.KEY", key);
        if ("SAVED".equals(result)) {
            reply.putExtra("com.mivorio.dev677517.app711689.extra.PATH", path);
            reply.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY", false));
            // AUTOPLAY_INTENT is copied only when the request carried one.
            Parcelable autoplayIntent = intent.getParcelableExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                reply.putExtra("com.mivorio.dev677517.app711689.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Saves one registered cache map on request: AudioCacheService.cacheFor finds the map by file
 * name, AudioCacheMap.write replaces the file under the shared file lock, and a local broadcast
 * reports the result. buildNotification is shared with AudioCacheUpdater, so both services run in
 * the foreground with the same quiet notification.
 */
package com.mivorio.dev677517.app711689;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files folder, then broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR when no map is
 * registered or the write fails, with FILENAME. Started with startForegroundService, so it goes
 * to the foreground in onCreate.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications do not
     * replace each other.
     */
    static final int NOTIFICATION_ID = 0x0AC5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and AudioCacheUpdater show while they run. It uses the
     * "audio_cache" channel, which AudioCacheService.onCreate creates before it starts either.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before the first intent is handled; after a
        // startForegroundService start, Android requires startForeground to be called promptly.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.cacheFor(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev677517.app711689.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

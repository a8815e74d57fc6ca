/*
 * Loads a saved audio cache in the background: an intent carries the file name, the worker thread
 * parses the file with AudioCacheMap.read and hands the map to AudioCacheService.registerCache,
 * then the service answers over LocalBroadcastManager. The outcome is part of the reply's action,
 * so receivers can filter on it.
 */
package com.mivorio.dev677517.app711689;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and registers
 * it under that name (AudioCacheService.registerCache), leaving its listeners to the service.
 * Broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * request's MERGE_AND_DELETE flag echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev677517.app711689.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev677517.app711689.extra.MERGE_AND_DELETE", false);
        // Starts as ERROR, so a missing or empty name and any other IOException all end in the
        // ERROR broadcast.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it is caught first to report a
                // missing file separately.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev677517.app711689.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev677517.app711689.extra.FILENAME", filename);
        reply.putExtra("com.mivorio.dev677517.app711689.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

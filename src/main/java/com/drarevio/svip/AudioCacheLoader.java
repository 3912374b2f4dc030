package com.drarevio.svip;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's files folder into a new map and registers it under
 * that name before it reports LOADED; AudioCacheService then merges its own entries into it.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            cacheMap.load(this, filename);
            AudioCacheService.registerCacheMap(filename, cacheMap);
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.drarevio.svip.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.drarevio.svip.extra.FILENAME", filename);
        reply.putExtra("com.drarevio.svip.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.drarevio.svip.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

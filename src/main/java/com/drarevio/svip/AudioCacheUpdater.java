/*
 * Handles only the SET_DOWNLOADED action. It finds or loads the map, marks the key's entry
 * downloaded with its file name, and writes the whole map back to the file. It answers with a
 * SAVED or ERROR local broadcast that carries the key. Changes to a registered map also go out
 * through that map's statusListener.
 */
package com.drarevio.svip;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME it was started
 * for: the map registered under that name, or else the one in the file, is updated and saved.
 * It is started as a foreground service, on AudioCacheService's notification channel.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 keeps this notification apart from AudioCacheSaver's, which uses 1.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply broadcast.
        if (!"com.drarevio.svip.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.drarevio.svip.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.drarevio.svip.extra.KEY");
        String path = intent.getStringExtra("com.drarevio.svip.extra.PATH");
        Intent reply = new Intent("com.drarevio.svip.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map built here has no delete listener, so files trimmed past capacity are
                // deleted without being reported.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException ex) {
                    // A new cache file starts with this download.
                }
            }
            // Only the file's name is stored; getPath rebuilds the full path from the shared cache
            // directory, so the file must lie in that folder.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // setDownloaded(true) leaves the status as it was, so DOWNLOADED is set explicitly
            // afterwards.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, filename);
            reply.putExtra("com.drarevio.svip.extra.PATH", path);
            reply.putExtra("com.drarevio.svip.extra.AUTOPLAY", intent.getBooleanExtra("com.drarevio.svip.extra.AUTOPLAY", false));
            // The autoplay extras are passed through only on success; an ERROR reply carries just
            // the key.
            reply.putExtra("com.drarevio.svip.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.drarevio.svip.extra.AUTOPLAY_INTENT"));
        } catch (IOException ex) {
            // Reached by any IOException from load or save; only load's FileNotFoundException is
            // caught above.
            reply.setAction("com.drarevio.svip.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.drarevio.svip.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Runs an Android service that keeps one in-memory map of audio URIs to cached files for the
 * current cache file. The service hands the work itself to other services: FileDownloader fetches
 * a URI, AudioCacheSaver and AudioCacheLoader are started with a cache filename and reply by local
 * broadcast, and AudioCacheUpdater is handed downloads that finish for a cache file other than the
 * current one. Requests arrive as onStartCommand actions or as direct method calls, and four inner
 * receivers turn the replies into map updates and the service's own AudioCache.broadcast.*
 * intents. A static registry keyed by cache filename lets maps outlive a service instance and be
 * swapped or merged. While downloads run, the service stays in the foreground, held by a counter
 * and a set of pending URIs that every completion, cancellation or error must release.
 */
package com.drarevio.svip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file the current cacheMap belongs to; it stays empty until switchCacheFile
     * sets it. Downloads carry this value, and the downloader receiver compares it with the value
     * they carry to tell downloads for the current map from downloads for another file.
     */
    String cacheFilename = "";
    /**
     * savingFilename and loadingFilename name the save or load now running, so a repeat request
     * for the same file is skipped until its reply clears them; only queuedFilename has an
     * initializer, and onCreate sets the other two to "". queuedFilename is a load that waits for
     * the running save to end.
     */
    private String savingFilename, loadingFilename, queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads holding the foreground notification; every raise must be matched by one
     * decrementActive call, which floors the count at zero and leaves the foreground on reaching
     * it.
     */
    private int activeDownloads;

    /**
     * Millisecond timestamps: lastUpdateTime is stamped by status changes and loads, savingTime is
     * when the running save started, and lastSaveTime takes savingTime once that save is
     * confirmed.
     */
    private long lastSaveTime, lastUpdateTime, savingTime;

    private StatusListener externalListener;

    /**
     * URIs queued by download or seen in a DOWNLOADING broadcast and not yet finished; created
     * lazily and set back to null once empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so registered maps survive onDestroy and a later service instance can pick them up
     * in switchCacheFile; created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the map's delete outcome into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onItemDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Attached to whichever map is current; each status change marks the map dirty for
     * hasChangedSinceSave and sends STATUS_CHANGE with the enum name of the status and the item
     * key.
     */
    private StatusListener mapStatusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.Status status)
                {
                    // Status change listener:
                    lastUpdateTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.drarevio.svip.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.drarevio.svip.extra.STATUS", status.name());
                    intent.putExtra("com.drarevio.svip.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);

                    if (externalListener != null)
                        externalListener.onStatusChanged(key, status);
                }
            };

    /**
     * Field initializers run in textual order, so deleteListener is already set here; the status
     * listener is attached later, in onCreate or switchCacheFile.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Raises the counter on every call, even when the service is already in the foreground; the
     * same notification id is reused, so a later call only replaces the shown notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored; a null map removes the entry for that filename rather
     * than storing null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when the filename is empty or the
     * flag was never set; filename must be non-null here, since length() is called on it.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
                return pref.getBoolean("notfound_" + filename, false);
        }

        return false;
    }

    /**
     * Skips a save of the file that is already being saved. The map is registered under the
     * filename before the saver starts, so it can be found through getCacheMap. Starting a save of
     * a different file replaces savingFilename, and the saver receiver then ignores the earlier
     * file's reply.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.drarevio.svip.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);

        return null;
    }

    /**
     * Writes notfound_<filename> = true to the private "AudioCacheService" preferences with apply,
     * which commits the write asynchronously; a null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under cacheFilename; when that is still empty, startSaver does nothing and the map
     * stays dirty.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(cacheFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.FROM_URI", fromUri);
        intent.putExtra("com.drarevio.svip.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache counts as dirty while the last status change or load is newer than the last
     * confirmed save. lastSaveTime moves only when the saver reports SAVED for savingFilename, to
     * the time that save started, so a cancelled or failed save, or a change made while it ran,
     * leaves the cache dirty.
     */
    private boolean hasChangedSinceSave()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * One builder is created on first use and shared by every download, so a later build keeps
     * whatever content text and progress the last caller set. Its channel id "audio_cache" must
     * match the channel that onCreate creates.
     */
    private NotificationCompat.Builder getDownloadNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so queuing the same URI twice leaves one entry.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * This setter and the ones below do nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemStatusWithProgress(String key, int progress, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.FROM_URI", fromUri);
        intent.putExtra("com.drarevio.svip.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Without a registered map for the filename, the current map is replaced by a new empty map,
     * registered, and a load is started; merge is ignored on that path, so items in the old map
     * are not carried over. With a registered map, that map becomes current after getting both
     * listeners, and with merge set the old map's items are merged into it unless both are the
     * same instance.
     */
    final void switchCacheFile(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = mapStatusListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.merge(cacheMap);
            cacheMap = newCacheMap;
        }
        cacheFilename = filename;
    }

    /**
     * A URI already pending returns true without raising the counter or starting anything.
     * Otherwise the outcomes are: no map or empty URI gives false; overwrite false with a
     * downloaded item whose file exists gives READY plus ALREADY_IN_CACHE and true; a disallowed
     * ConnectionPolicy gives false; all other cases queue a FileDownloader job and return true. A
     * downloaded flag whose file is missing falls through and is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result;
        if (isPendingDownload(fromUri)) {
            result = true;
        } else {
            // Every call that gets past the pending check raises activeDownloads and puts the
            // service in the foreground, before the URI or policy is checked. A call that queues
            // nothing lowers it again at once.
            showForegroundNotification(getDownloadNotification().setContentText("").build());
            if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
                result = false;
            } else {
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        decrementActive();
                        return true;
                    }
                }
                if (ConnectionPolicy.isAllowed()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists, and that result is
                    // not needed here.
                    dir.mkdirs();
                    String fileName = cacheMap.createFilename(fromUri);
                    cacheMap.setFilename(fromUri, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.drarevio.svip.extra.FROM_URI", fromUri);
                    intent.putExtra("com.drarevio.svip.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.drarevio.svip.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.drarevio.svip.extra.AUTOPLAY", autoplay);
                    // The cache filename current at queue time travels with the job, so a
                    // completion after a switch to another cache file is routed to
                    // AudioCacheUpdater for the old file.
                    intent.putExtra("com.drarevio.svip.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    intent.putExtra("com.drarevio.svip.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.drarevio.svip.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cached-copy shortcut above is tried.
                    intent.putExtra("com.drarevio.svip.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.drarevio.svip.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // The URI is marked pending only after the job is queued, and the counter
                    // raised before stays raised until a downloader or updater reply releases it.
                    addPendingDownload(fromUri);
                    result = true;
                } else {
                    result = false;
                }
            }
            if (!result)
                decrementActive();
        }
        return result;
    }

    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * With no map the directory is "", and java.io.File resolves a child against an empty parent
     * as an absolute path, so on Android "a.mp3" gives "/a.mp3".
     */
    final String getCachedFilePath(String fileName)
    {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Skips a repeat of the load now running. Unlike the saver and updater, the loader is started
     * with plain startService; starting the queued file here clears the queue entry.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.drarevio.svip.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.FROM_URI", fromUri);
        intent.putExtra("com.drarevio.svip.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    /**
     * Carries an empty FILE extra, so receivers cannot tell which item or file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.drarevio.svip.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean startDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Requires ConnectionPolicy to allow it, even for a local delete. It returns true for any
     * downloaded item, including one with an empty path where nothing is done, and returns before
     * the asynchronous delete finishes; the outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectionPolicy.isAllowed()
                && cacheMap.isDownloaded(fromUri))
        {
            final String toPath = cacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0)
            {
                if (new File(toPath).exists())
                {
                    // The map is held here, because onDestroy clears the field before a late
                    // callback.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean successful) {
                            if (successful) {
                                // Once onDestroy has detached the listeners, these updates no
                                // longer send STATUS_CHANGE, but broadcastDeleted still runs.
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                                return;
                            }
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }).execute(toPath);
                }
                else
                {
                    // Nothing on disk, only reset the item:
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, an empty item is returned instead of null, so callers need no null check.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.contains(key);

        return false;
    }

    public final boolean isItemDownloaded(String key)
    {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);

        return false;
    }

    public final String getItemPath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getPath(key);

        return "";
    }

    public final String getItemFilename(String key)
    {
        if (cacheMap != null)
            return cacheMap.getFilename(key);

        return "";
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.drarevio.svip.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drarevio.svip.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is made for each onBind call.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both assignments are static, so they affect every map and every caller of
        // ConnectionPolicy, not just this instance; cached files go under the app's external files
        // directory in audio_cache.
        ConnectionPolicy.context = getApplicationContext();
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance and hidden
        // on the lock screen, and its id must stay equal to the one used in
        // getDownloadNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one, so that setting the
        // status listener never touches the shared instance.
        if (cacheMap == null|| cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered once per instance; the null check and onDestroy's nulling
        // keep registration and unregistration paired.
        if (downloaderReceiver == null)
        {
            IntentFilter broadcasts = new IntentFilter("com.drarevio.svip.FileDownloader.broadcast.DOWNLOADED");
            broadcasts.addAction("com.drarevio.svip.FileDownloader.broadcast.DOWNLOADING");
            broadcasts.addAction("com.drarevio.svip.FileDownloader.broadcast.PROGRESS");
            broadcasts.addAction("com.drarevio.svip.FileDownloader.broadcast.CANCELLED");
            broadcasts.addAction("com.drarevio.svip.FileDownloader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, broadcasts);
        }

        if (saverReceiver == null)
        {
            IntentFilter broadcasts = new IntentFilter("com.drarevio.svip.AudioCacheSaver.broadcast.SAVED");
            broadcasts.addAction("com.drarevio.svip.AudioCacheSaver.broadcast.CANCELLED");
            broadcasts.addAction("com.drarevio.svip.AudioCacheSaver.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, broadcasts);
                // Any save or load started before the receiver existed can no longer be matched,
                // so both names are cleared to let the next request through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter broadcasts = new IntentFilter("com.drarevio.svip.AudioCacheLoader.broadcast.LOADED");
            broadcasts.addAction("com.drarevio.svip.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcasts.addAction("com.drarevio.svip.AudioCacheLoader.broadcast.CANCELLED");
            broadcasts.addAction("com.drarevio.svip.AudioCacheLoader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, broadcasts);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter broadcasts = new IntentFilter("com.drarevio.svip.AudioCacheUpdater.broadcast.SAVED");
            broadcasts.addAction("com.drarevio.svip.AudioCacheUpdater.broadcast.CANCELLED");
            broadcasts.addAction("com.drarevio.svip.AudioCacheUpdater.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, broadcasts);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before cacheMap is set to null, so no receiver callback can
        // see a null map.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so a dirty map is always saved here. Its SAVED reply
        // arrives after the saver receiver is gone, so lastSaveTime is not updated.
        saveIfChanged();

        // The map stays in the static registry under cacheFilename; detaching the listeners keeps
        // it from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null; with START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.drarevio.svip.AudioCache.action.START"))
        {
            // no-op
        }
        else if (action.equals("com.drarevio.svip.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
            // An empty FILENAME extra falls back to the current cache file; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && cacheFilename != null && cacheFilename.length() > 0)
                filename = cacheFilename;
            // With ONLY_IF_CHANGED set, a clean map is not saved; without it, the save runs even
            // when nothing changed.
            if (!intent.getBooleanExtra("com.drarevio.svip.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(filename);
        }
        else if (action.equals("com.drarevio.svip.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && cacheFilename != null && cacheFilename.length() > 0)
                filename = cacheFilename;
            // Loading does not change cacheFilename, so a plain LOADED reply for a file other than
            // the current one is not applied by the loader receiver.
            startLoad(filename);
        }
        else if (action.equals("com.drarevio.svip.AudioCache.action.SET_ITEM"))
        {
            // no-op
        }
        else if (action.equals("com.drarevio.svip.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.drarevio.svip.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.drarevio.svip.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarevio.svip.extra.AUTOPLAY_INTENT");
            // The result is dropped here; callers learn the outcome only from the broadcasts and
            // status changes.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.drarevio.svip.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override public boolean onUnbind(Intent intent)
    {
        return true; // make onRebind work
    }

    /**
     * The set goes back to null when it empties, which lets isPendingDownload return false without
     * a lookup.
     */
    final void removePending(String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Example: two queued downloads make the count 2; the first to finish drops it to 1 and the
     * service stays in the foreground; the second drops it to 0, which saves a dirty map and
     * removes the notification. The floor keeps extra calls from driving the count below zero.
     */
    final void decrementActive()
    {
        --activeDownloads;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Applies downloader events to the current map when the download belongs to the current cache
     * file, or when the map already holds the URI; events for anything else are ignored, except
     * that DOWNLOADED is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.drarevio.svip.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while cacheFilename was "a" is current while "a" stays
            // loaded; after a switch to "b" it is not. An empty cacheFilename matches downloads
            // that carried an empty name.
            boolean volatileDownload = (audioCacheFilename != null && audioCacheFilename.equals(cacheFilename));

            if ("com.drarevio.svip.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Item download started:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Marks the URI pending even if it was started elsewhere, and then counts it,
                    // so its later completion lowers the active count it raised.
                    if (volatileDownload || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.drarevio.svip.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        if (!isPendingDownload(fromUri))
                            ++activeDownloads;
                        addPendingDownload(fromUri);

                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.drarevio.svip.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.drarevio.svip.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.drarevio.svip.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            if ("com.drarevio.svip.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Item download completed successfully:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean pending = false;

                    // If the current map holds the URI, it is marked downloaded even when the
                    // download belongs to another cache file, and that file is then updated
                    // separately below.
                    if (volatileDownload || cacheMap.contains(fromUri)) {
                        // Update the cache map:
                        String toPath = intent.getStringExtra("com.drarevio.svip.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay for another cache file waits for the updater's SAVED reply.
                        if (volatileDownload && intent.getBooleanExtra("com.drarevio.svip.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarevio.svip.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // swallowed, so autoplay is skipped without any error
                                    // broadcast.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }

                        // A download for the current file always lowers the counter, whether or
                        // not it was pending, and relies on the zero floor. For another file, the
                        // counter is lowered only if the URI was pending, and removePending then
                        // makes the updater's later SAVED reply skip its own decrement.
                        pending = volatileDownload || isPendingDownload(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (pending)
                            decrementActive();
                    }

                    // For the current file the map change above is already the record; a save
                    // happens through saveIfChanged.
                    if (volatileDownload)
                        return;

                    // Record the download in the cache file it was started for:
                    String toPath = intent.getStringExtra("com.drarevio.svip.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty())
                    {
                        // All of the downloader's extras are copied, so AUTOPLAY and
                        // AUTOPLAY_INTENT reach the updater and come back in its SAVED reply. If
                        // the current map lacked the URI, the URI stays pending and the counter
                        // raised until that reply.
                        Intent updaterIntent = new Intent("com.drarevio.svip.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.drarevio.svip.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.drarevio.svip.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.drarevio.svip.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.drarevio.svip.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // For foreground progress report:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (volatileDownload || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.drarevio.svip.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.drarevio.svip.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.drarevio.svip.extra.TO_PATH");
                        // The file name is what follows the last '/', or the last '\' when no '/'
                        // exists, or the whole path when there is neither: "/x/y/song.mp3" gives
                        // "song.mp3" and "C:\a\b.mp3" gives "b.mp3".
                        String filename = "";
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            filename = ((index < 0) ? toPath : toPath.substring(index + 1));
                        }
                        // The byte counts are cast to int, so sizes above 2^31-1 wrap around; a
                        // missing TOTAL_BYTES gives a maximum of 0. All downloads share one
                        // builder, so concurrent progress reports overwrite each other.
                        Notification notification = getDownloadNotification().setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id as startForeground, so it updates the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.drarevio.svip.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Download cancelled:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (volatileDownload || cacheMap.contains(fromUri)) {
                        // Status is updated for any matched URI, but the counter is released only
                        // for current-file downloads or for URIs still pending, so a URI that was
                        // never counted is not decremented.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (volatileDownload || isPendingDownload(fromUri))
                        {
                            removePending(fromUri);
                            decrementActive();
                        }
                    }
                }
            }
            else if ("com.drarevio.svip.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Download error:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (volatileDownload || cacheMap.contains(fromUri)) {
                        // An ERROR status followed by a broadcast of the downloader's message, or
                        // a generic error when the message is empty; the counter is then released
                        // just as for a cancellation.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.drarevio.svip.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.drarevio.svip.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.drarevio.svip.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        if (volatileDownload || isPendingDownload(fromUri)) {
                            removePending(fromUri);
                            decrementActive();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only replies for the file in savingFilename; replies for any other file are dropped.
     * Every outcome clears savingFilename and then starts the queued load, so a load requested
     * during a save runs after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.drarevio.svip.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Report save:
                    lastSaveTime = savingTime;

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.drarevio.svip.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.drarevio.svip.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(statusIntent);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.drarevio.svip.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Report cancelled:
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.drarevio.svip.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Report error:
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader replies: a merge load folds its map into the current one, a plain load of the
     * current file swaps in the registered map, and failures are reported only for the load in
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.drarevio.svip.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Report load:
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.drarevio.svip.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache map into the current one and delete its file:
                        AudioCacheMap otherCacheMap = null;
                        // Only a map registered under a file other than the current one is merged;
                        // otherwise nothing is merged and no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(cacheFilename))
                            otherCacheMap = getCacheMap(filename);
                        if (otherCacheMap != null) {
                            if (otherCacheMap != null)
                            {
                                otherCacheMap.deleteListener = deleteListener;
                                otherCacheMap.statusListener = mapStatusListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes current and is registered under the current file
                                // name, so the loaded file's own registry entry is removed below.
                                if (otherCacheMap != cacheMap && cacheMap != null)
                                    otherCacheMap.merge(cacheMap);
                                cacheMap = otherCacheMap;
                                registerCacheMap(cacheFilename, cacheMap);
                            }
                            // The merged file lives in the app's private files directory; its
                            // delete result is ignored, and it is marked not found whether or not
                            // it existed.
                            File otherFile = getFileStreamPath(filename);
                            String fileName = otherFile.getAbsolutePath();
                            if (otherFile.exists())
                            {
                                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean successful) {}
                                };
                                FileDeleteTask task = new FileDeleteTask(callback);
                                task.execute(fileName);
                            }
                            // Mark the merged cache file as gone:
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            // Marks the merged map dirty so the next saveIfChanged writes the
                            // combined contents under the current file.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }

                    if (filename.equals(cacheFilename)) {
                        // Swap a cache map instance:
                        switchCacheFile(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.drarevio.svip.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    // Report cancelled:
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.drarevio.svip.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // Report load not taken place because the file was not found:
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.drarevio.svip.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge only records the not-found flag; no error is
                // broadcast, since the current cache is unaffected.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.drarevio.svip.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Report error:
                String filename = intent.getStringExtra("com.drarevio.svip.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.drarevio.svip.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped; only a plain load that is still current
                // gets a generic error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded in another cache file, matched by KEY, and releases
     * the pending entry and the counter if download did not already release them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.drarevio.svip.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Item download status saved successfully:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.drarevio.svip.extra.PATH");

                    // This is where autoplay happens for downloads that finished for another cache
                    // file, using the intent copied through from the downloader.
                    if (intent.getBooleanExtra("com.drarevio.svip.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarevio.svip.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }

                    // Both paths broadcast DOWNLOADED; only a still-pending URI also releases the
                    // counter.
                    boolean pending = isPendingDownload(fromUri);
                    if (pending) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActive();
                        return;
                    }
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.drarevio.svip.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.KEY");
                // Cancellation and errors only release the pending entry and the counter; the item
                // status and any broadcast are left unchanged.
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri))
                    {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
            else if ("com.drarevio.svip.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Error:
                String fromUri = intent.getStringExtra("com.drarevio.svip.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isPendingDownload(fromUri))
                    {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }
}

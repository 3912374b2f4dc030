package com.drarevio.svip;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by track address, oldest first. Every method locks the map, because the
 * service, the loader, saver and updater workers and Audio592384.CacheSyncTask use it on
 * different threads.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cache folder shared by every map. Maps are built in field initializers and on worker
     * threads that have no Context, so AudioCacheService.onCreate sets it (the app's external
     * files folder, which the cache sync checks with the external storage state).
     */
    static volatile String directory = "";

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy, so a reader on another thread sees one consistent entry.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        obtain(key).status = status;
        changed(key);
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
        changed(key);
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.status = status;
        changed(key);
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).storedExternally;
    }

    /**
     * Clearing the flag of a DOWNLOADED entry also sets it back to NONE: its file is gone.
     */
    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        item.storedExternally = downloaded;
        if (!downloaded && item.status == CacheItem.Status.DOWNLOADED)
            item.status = CacheItem.Status.NONE;
        changed(key);
    }

    /**
     * The full path of the entry's file, or "" when it has none.
     */
    synchronized String getPath(String key) {
        String name = getFilename(key);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    synchronized String getFilename(String key) {
        return getItem(key).filePath;
    }

    synchronized void setFilename(String key, String name) {
        obtain(key).filePath = name;
        changed(key);
    }

    /**
     * The address's last segment made safe for a file name, after a hash of the whole address
     * so that equal names from different places do not meet.
     */
    String createFilename(String key) {
        String name = key.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The other map's entries are copied in and win over this map's.
     */
    void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), copy(entry.getValue()));
            }
            trim(null);
        }
    }

    /**
     * Reads the map's file in the app's files folder. A missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String filename) throws IOException {
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = obtain(object.getString("key"));
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.filePath = object.getString("file");
                item.storedExternally = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Writes the map to its file in the app's files folder, as a JSON array oldest first.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                            .put("progress", item.progress).put("file", item.filePath)
                            .put("downloaded", item.storedExternally));
                }
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Past capacity the oldest entries go, those without a downloaded file first; keep is never
     * dropped. A downloaded file that goes with its entry is deleted and reported to
     * deleteListener.
     */
    private void trim(String keep) {
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getKey().equals(keep))
                    continue;
                if (oldest == null || !entry.getValue().storedExternally)
                    oldest = entry;
                if (!entry.getValue().storedExternally)
                    break;
            }
            if (oldest == null)
                return;
            String key = oldest.getKey();
            String path = getPath(key);
            items.remove(key);
            if (oldest.getValue().storedExternally) {
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onItemDeleted(key, path, deleted);
            }
        }
    }

    /**
     * Every change of an entry reaches statusListener with the entry's status, so the service
     * sees each one (it marks the cache dirty and broadcasts the status).
     */
    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, items.get(key).status);
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.progress = item.progress;
        copy.filePath = item.filePath;
        copy.storedExternally = item.storedExternally;
        return copy;
    }
}

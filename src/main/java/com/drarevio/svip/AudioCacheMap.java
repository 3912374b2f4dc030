package com.drarevio.svip;

class AudioCacheMap {
    interface DeleteListener {
        void onItemDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) {
        return false; // placeholder
    }

    CacheItem getItem(String key) {
        return null; // placeholder
    }

    CacheItem.Status getStatus(String key) {
        return null; // placeholder
    }

    void setStatus(String key, CacheItem.Status status) {
        // placeholder
    }

    void setProgress(String key, int progress) {
        // placeholder
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // placeholder
    }

    boolean isDownloaded(String key) {
        return false; // placeholder
    }

    void setDownloaded(String key, boolean downloaded) {
        // placeholder
    }

    String getPath(String key) {
        return null; // placeholder
    }

    String getFilename(String key) {
        return null; // placeholder
    }

    void setFilename(String key, String name) {
        // placeholder
    }

    String createFilename(String key) {
        return null; // placeholder
    }

    String getDirectory() {
        return null; // placeholder
    }

    void merge(AudioCacheMap other) {
        // placeholder
    }
}

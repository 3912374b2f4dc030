package com.drarevio.svip;

/**
 * One entry of an AudioCacheMap. filePath is the file name inside the map's directory;
 * storedExternally is the downloaded flag: the file is complete in the cache folder.
 */
class CacheItem {
    enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    Status status = Status.NONE;
    int progress;
    String filePath = "";
    boolean storedExternally;

    static CacheItem empty() {
        return new CacheItem();
    }
}

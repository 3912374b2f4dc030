package com.drarevio.svip;

class CacheItem {
    enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    Status status = Status.NONE;
    String filePath;
    boolean storedExternally;

    static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Callback told the new cache status of the item under a key.
 */
package com.drarevio.svip;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

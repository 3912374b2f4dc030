package com.drarevio.svip;

/**
 * The type AudioCacheService is known by to its clients (Audio592384.pendingTask). Nothing is
 * called through it, so it declares no members.
 */
interface AudioCacheApi {
}

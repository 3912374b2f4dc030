package com.drarevio.svip;

interface AudioCacheApi {
}

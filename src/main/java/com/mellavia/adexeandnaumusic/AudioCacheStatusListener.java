package com.mellavia.adexeandnaumusic;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}

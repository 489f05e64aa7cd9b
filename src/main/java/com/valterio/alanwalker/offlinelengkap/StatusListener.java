/*
 * Single callback for cache entry changes, given the key and resulting state.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * Told of every change to an entry of an AudioCacheMap, with the entry's state after it.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}

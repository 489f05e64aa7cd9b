/*
 * A plain mutable holder for one track's cache entry; all its fields are public, and copy() gives
 * a snapshot whose state array is its own.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * One entry of an AudioCacheMap: the state shown for a track, whether its file is kept offline,
 * where that file is, the playback position stored for it and the states of its sub-items.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String path = "";
    public String fileName = "";
    public int progress;
    public CacheState[] itemStates;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.path = path;
        item.fileName = fileName;
        item.progress = progress;
        // The array is cloned, so edits to the copy's itemStates leave this entry's alone; the
        // enum values inside are shared.
        item.itemStates = (itemStates != null) ? itemStates.clone() : null;
        return item;
    }
}

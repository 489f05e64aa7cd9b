/*
 * Each map guards itself with its own monitor. Every public accessor and setter is synchronized,
 * and merge locks the other map and then this one, never both at once. The backing LinkedHashMap
 * is in access order, so reads and writes both count as use and decide which entry is dropped
 * first. Setters create entries on demand. toJson and fromJson convert to and from a JSON object
 * with an items array, the format of the cache files.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. Every change is passed to
 * statusListener. Holds at most the given number of entries: the least recently used one is
 * dropped beyond that. The files of dropped or replaced entries are deleted, and each deletion is
 * reported to deleteCallback.
 */
public class AudioCacheMap {

    /**
     * success is File.delete's result; a path whose file no longer exists is never reported.
     */
    public interface DeleteCallback {
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put is evicted at once, so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static and shared by all maps, so init must run before createPath or getPath build paths
     * from it.
     */
    private static String directory = "";

    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // true selects access order, so the entry dropped is the one least recently read or
        // written, not the oldest inserted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, including those in fromJson and merge. Example: with
                // capacity 2 holding A then B, putting C makes the size 3, so A's file is deleted
                // and A is removed.
                if (size() <= capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * Downloaded files go into one folder in the app's storage.
     */
    static void init(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public final String getDirectory() {
        return directory;
    }

    public final synchronized boolean contains(String key) {
        // containsKey does not count as access, so unlike getItem this leaves the eviction order
        // alone.
        return key != null && items.containsKey(key);
    }

    public final synchronized CacheItem getItem(String key) {
        // Never returns null: an unknown key gives CacheItem.empty(), so callers can read fields
        // directly. A hit moves the key to most recently used.
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public final synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public final synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public final synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the key's file. A plain file name that is no key (an entry's fileName) stands
     * for that file in the cache folder.
     */
    public final synchronized String getPath(String key) {
        // Example: with no entry for "song.mp3", the result is the cache folder plus song.mp3. A
        // key containing a slash, such as a URL with no entry, gives "".
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item != null) return item.path;
        if (key != null && key.length() > 0 && key.indexOf('/') < 0) return new File(directory, key).getPath();
        return "";
    }

    public final synchronized void setState(String key, CacheItem.CacheState state) {
        // Like the other setters, this creates the entry when it is missing and notifies
        // statusListener only when the value actually changes.
        CacheItem item = obtain(key);
        // item is null only for a null or empty key, which is ignored.
        if (item != null && item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public final synchronized void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item != null && item.cached != cached) {
            item.cached = cached;
            changed(key, item);
        }
    }

    /**
     * A new path means a new download: the entry is no longer cached, and the file at its old
     * path is deleted.
     */
    public final synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // Setting the same path again does nothing, so a finished download keeps its cached flag.
        if (item != null && path != null && !path.equals(item.path)) {
            // The old file is deleted before the path changes; an empty old path deletes nothing.
            deleteFile(key, item.path);
            item.path = path;
            item.fileName = new File(path).getName();
            item.cached = false;
            changed(key, item);
        }
    }

    public final synchronized void setProgress(String key, int position) {
        CacheItem item = obtain(key);
        if (item != null && item.progress != position) {
            item.progress = position;
            changed(key, item);
        }
    }

    /**
     * Resizes the sub-item states, keeping states for positions still in range and filling new
     * positions with NONE. Example: [DOWNLOADED, NONE] resized to 3 gives [DOWNLOADED, NONE,
     * NONE], and resized to 1 gives [DOWNLOADED]. It notifies even when the count is unchanged.
     */
    public final synchronized void setItemCount(String key, int itemCount) {
        CacheItem item = obtain(key);
        if (item != null && itemCount >= 0) {
            CacheItem.CacheState[] states = new CacheItem.CacheState[itemCount];
            for (int i = 0; i < itemCount; i++) {
                states[i] = (item.itemStates != null && i < item.itemStates.length) ? item.itemStates[i] : CacheItem.CacheState.NONE;
            }
            item.itemStates = states;
            changed(key, item);
        }
    }

    public final synchronized void setItemState(String key, int position, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Positions outside the current sub-item array are ignored, so setItemCount has to size
        // the array first.
        if (item != null && item.itemStates != null && position >= 0 && position < item.itemStates.length
                && item.itemStates[position] != state) {
            item.itemStates[position] = state;
            changed(key, item);
        }
    }

    /**
     * A path in the cache folder for the key's download, named after the last part of the uri,
     * that no file and no entry uses yet. For example "http://host/a/song.mp3?x=1" gives
     * "song.mp3", or "song-1.mp3" when that name is taken.
     */
    public final synchronized String createPath(String key) {
        String name = key;
        // Query and fragment are cut off before the last path segment is taken.
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        // Anything but letters, digits, dot, underscore and hyphen becomes an underscore, so "my
        // song.mp3" becomes "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name or one starting with a dot gets an "audio" prefix: ".mp3" becomes
        // "audio.mp3", and a URL ending in a slash gives "audio".
        if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;
        int dot = name.lastIndexOf('.');
        // With no dot, the whole name is the base and the counter goes at the end, so "audio"
        // becomes "audio-1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(directory, name);
        // Counts up until a name is free both on disk and among the entries' paths. Two pending
        // downloads of same-named files from different hosts therefore get different paths.
        for (int i = 1; file.exists() || usesPath(file.getPath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Takes in the entries of other. For a key in both, other's state, progress and sub-item
     * states win (they are newer), and its file wins unless only this map's entry is cached.
     */
    public final void merge(AudioCacheMap other) {
        // Other's entries are copied under other's lock first and applied under this lock
        // afterwards. The two monitors are never held together, so two maps merging into each
        // other cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                String key = entry.getKey();
                CacheItem newer = entry.getValue();
                CacheItem item = items.get(key);
                if (item == null) {
                    // A new key takes the copied item as it is. The put may evict this map's least
                    // recently used entry and delete its file.
                    items.put(key, newer);
                    continue;
                }
                item.state = newer.state;
                item.progress = newer.progress;
                if (newer.itemStates != null) item.itemStates = newer.itemStates;
                // Other's file is taken only when other has a path and taking it would not lose a
                // cached file. Example: this entry is cached at a.mp3 and other is not cached at
                // b.mp3, so a.mp3 stays. If both are cached at different paths, a.mp3 is deleted
                // and b.mp3 is kept.
                if (newer.path.length() > 0 && (newer.cached || !item.cached)) {
                    if (!newer.path.equals(item.path)) deleteFile(key, item.path);
                    item.path = newer.path;
                    item.fileName = newer.fileName;
                    item.cached = newer.cached;
                }
            }
        }
    }

    /**
     * Entries are written in access order, least recently used first, so fromJson rebuilds the
     * same eviction order. Iterating does not change that order.
     */
    final synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("state", item.state.name());
            object.put("cached", item.cached);
            object.put("path", item.path);
            object.put("fileName", item.fileName);
            object.put("progress", item.progress);
            if (item.itemStates != null) {
                JSONArray states = new JSONArray();
                for (CacheItem.CacheState state : item.itemStates) states.put(state.name());
                object.put("itemStates", states);
            }
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Entries are inserted in file order into a map of the given capacity, so any beyond capacity
     * evict the earliest ones and delete their files during loading. Missing fields take the opt
     * defaults of empty string, false and 0. Only key is required, and getString throws
     * JSONException without it.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = toState(object.optString("state"));
            item.cached = object.optBoolean("cached");
            item.path = object.optString("path");
            item.fileName = object.optString("fileName");
            item.progress = object.optInt("progress");
            JSONArray states = object.optJSONArray("itemStates");
            if (states != null) {
                item.itemStates = new CacheItem.CacheState[states.length()];
                for (int j = 0; j < states.length(); j++) item.itemStates[j] = toState(states.optString(j));
            }
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * An unknown or empty name maps to NONE instead of failing the whole load.
     */
    private static CacheItem.CacheState toState(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Creating an entry through put counts as use and may evict another entry; a hit also moves
     * the key to most recently used.
     */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Scans every entry; createPath calls it once for each candidate name.
     */
    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    /**
     * Only the key's top-level state is reported, even when the change was to the path, progress
     * or sub-items.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    private void deleteFile(String key, String path) {
        if (path == null || path.length() == 0) return;
        File file = new File(path);
        if (file.exists()) {
            boolean success = file.delete();
            if (deleteCallback != null) deleteCallback.onItemDeleted(key, path, success);
        }
    }
}

/*
 * Holds an ordered track list with a current index and the repeat and shuffle modes, plus two
 * helpers that produce Playlist instances. PlaylistBuilder collects track entries from string
 * arrays and, in build(), turns them into AudioItems, expanding .m3u assets through the
 * application context that remember() stored. PlaylistLoader writes a Playlist as JSON into the
 * files directory and reads it back. Both helpers poll a volatile state field so another thread
 * can cancel them. File reads and writes and shuffle() all hold the class-wide LOCK, and
 * syncShared waits on it.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the playback modes. One instance may be
 * shared by a screen, AudioService and a playlist manager's worker thread.
 */
public class Playlist {

    /**
     * Read by next() only when a track has completed; a null mode is treated like OFF.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes build() reorder the list once; next() and previous() always step in list
     * order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * The builder stores this mode, but build() never reads it.
     */
    public enum CreateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a next request from the user, COMPLETED the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Track type of an expandable entry: an .m3u file in the assets that lists the tracks.
     */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Held while a playlist file is read or written, and while a playlist is reordered.
     */
    private static final Object LOCK = new Object();

    /**
     * The application context, remembered by the playlist managers and by builders made with a
     * Context, so that a builder made without one (the managers' expanders) can open the assets.
     */
    private static Context appContext;

    /**
     * The only field isSameAs compares; with a null id a playlist is the same only as itself.
     */
    public String id;
    public String title;
    public String author;
    public String description;
    public String genre;
    public String artworkUrl;
    public String rootFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor is kept as is, so shuffle() reorders the caller's list
     * too.
     */
    private final List<AudioItem> items;
    /**
     * -1 for an empty list; setCurrentIndex may store any value, and getCurrentItem then returns
     * null.
     */
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Stores the application context when there is one, else the given context; a null context
     * keeps the earlier value. The field is static, so the last caller's context serves every
     * builder.
     */
    static void remember(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * Waits until a read or write of a playlist that is in progress on another thread is done.
     */
    public static void syncShared() {
        // The empty block still has to take LOCK, so this returns only after a load, save or
        // shuffle running on another thread has left it. It does not stop a new one from starting
        // right after.
        synchronized (LOCK) {
        }
    }

    /**
     * True when the track arrays hold an entry of the expandable type with a file.
     */
    public static boolean hasExpandableTracks(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Walks only as far as the shorter array. An entry of type "Playlist" in any letter case
        // counts, but only when its file name is not empty.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Lets the accessors below return null for a bad index instead of throwing.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: a value of -1 or past the end is accepted, and next() and previous() bring
     * it back in range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs and returns the first match, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track, wrapping to the first after the last. When a track has ended,
     * ONE_TRACK keeps the index and OFF stops at the last track. Returns true when there is a
     * track to play.
     */
    public boolean next(AdvanceReason reason) {
        // Worked cases for three tracks at index 2: COMPLETED with OFF returns false and keeps
        // index 2; COMPLETED with ALL_TRACKS, or MANUAL in any mode, moves to 0.
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED) {
            // Replays the same track only when a track has ended; a MANUAL request still moves on
            // under ONE_TRACK.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            if ((repeatMode == null || repeatMode == RepeatMode.OFF) && currentIndex >= size - 1) {
                return false;
            }
        }
        // An index of -1 or out of range restarts at 0; otherwise it steps by one, for example
        // from 1 to 2.
        currentIndex = (currentIndex < 0 || currentIndex >= size - 1) ? 0 : currentIndex + 1;
        return true;
    }

    /**
     * Moves to the previous track, wrapping to the last before the first.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // With three tracks, index 0, -1 or 5 moves to 2 and index 2 moves to 1. Repeat mode is
        // not consulted.
        currentIndex = (currentIndex <= 0 || currentIndex >= size) ? size - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track stays current at its new place.
     */
    public void shuffle() {
        // Holds LOCK so that a save of this playlist, which serializes the items under the same
        // lock, never sees the list half reordered.
        synchronized (LOCK) {
            AudioItem current = getCurrentItem();
            Collections.shuffle(items);
            // current is null when the list is empty or the index invalid; the index is then left
            // as it was. Otherwise the item is found again with equals after the reorder.
            if (current != null) {
                currentIndex = items.indexOf(current);
            }
        }
    }

    /**
     * Same playlist: the same id, whatever the order or the current track.
     */
    public boolean isSameAs(Playlist other) {
        // Two distinct instances with null ids are never the same.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Lists of different length differ at once; otherwise tracks are compared in pairs by
        // AudioItem.isSameAs.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same order and the same current index.
     */
    public boolean contentEquals(Object o) {
        // Because equals is not overridden, collections still compare Playlist instances by
        // identity; this comparison must be called explicitly.
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return isSameAs(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    private static String str(JSONObject json, String key) {
        // A missing key and a JSON null both give null. optString would give an empty string or
        // "null", so fields that toJson stored as null come back as null.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Saves a playlist with its timestamp to a file in the app's files directory, and loads it
     * back. The managers cancel it through state.
     */
    public static class PlaylistLoader {

        /**
         * Also used by PlaylistBuilder for its own state.
         */
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor for save, and replaced by load only when the whole file has
         * parsed.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when
         * it cannot be read. A cancel stops the reading and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts opens no file and stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // Held for the whole read and parse, so a save to the same file on another thread
            // waits until this one is done.
            synchronized (LOCK) {
                try {
                    StringBuilder text = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8"));
                    try {
                        String line;
                        // Cancel is checked between lines, so a long file stops after the line in
                        // progress.
                        while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                            text.append(line).append('\n');
                        }
                    } finally {
                        reader.close();
                    }
                    // A cancel returns without throwing; the state stays CANCELLED, and playlist
                    // and timestamp are unchanged.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    JSONObject json = new JSONObject(text.toString());
                    // A file without a timestamp throws JSONException, which ends as FAILED and an
                    // IOException.
                    long savedAt = json.getLong("timestamp");
                    Playlist loaded = fromJson(json.getJSONObject("playlist"));
                    // fromJson returns null only when it saw a cancel.
                    if (loaded == null) {
                        return;
                    }
                    // Both fields change together, and only after everything has parsed, so a
                    // failure never leaves a half-loaded result.
                    timestamp = savedAt;
                    playlist = loaded;
                } catch (JSONException e) {
                    state = State.FAILED;
                    throw new IOException("Unreadable playlist file " + filename, e);
                } catch (IOException e) {
                    state = State.FAILED;
                    throw e;
                }
            }
            // Only RUNNING becomes FINISHED, so a cancel that arrives during the last step stays
            // CANCELLED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save starts even when the state is CANCELLED.
            state = State.RUNNING;
            synchronized (LOCK) {
                try {
                    if (playlist == null) {
                        throw new IOException("No playlist to save");
                    }
                    long now = System.currentTimeMillis();
                    JSONObject json = new JSONObject();
                    json.put("timestamp", now);
                    json.put("playlist", toJson(playlist));
                    File file = new File(context.getFilesDir(), filename);
                    // Writing to a side file first means a failed write never truncates the
                    // existing file; only the rename replaces it.
                    File temp = new File(file.getPath() + ".tmp");
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        out.write(json.toString().getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    // When the rename fails, the .tmp file is left behind and the state becomes
                    // FAILED.
                    if (!temp.renameTo(file)) {
                        throw new IOException("Cannot write " + file);
                    }
                    // The same value that was written into the file.
                    timestamp = now;
                } catch (JSONException e) {
                    state = State.FAILED;
                    throw new IOException("Cannot save playlist " + filename, e);
                } catch (IOException e) {
                    state = State.FAILED;
                    throw e;
                }
            }
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * The playlist read by load, or null when none was read.
         */
        public Playlist toPlaylist(Context context) {
            // Until a load succeeds, this returns the instance given to the constructor.
            return playlist;
        }

        /**
         * org.json drops a key whose value is null, so null fields are absent from the file. str
         * reads them back as null, and a missing repeatMode or shuffleMode reads back as OFF or
         * SEQUENTIAL.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("genre", playlist.genre);
            json.put("artworkUrl", playlist.artworkUrl);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            // Stored even when it is -1; fromJson then keeps the default index of the rebuilt
            // list.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("shoutcast", item.shoutcast);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                // Checked before each track, so a cancel ends a long list early and load keeps its
                // old result.
                if (state == State.CANCELLED) {
                    return null;
                }
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(str(track, "uri"), str(track, "title"), str(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = str(track, "artist");
                item.album = str(track, "album");
                item.shoutcast = str(track, "shoutcast");
                item.year = str(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(str(json, "id"), str(json, "title"), items);
            playlist.author = str(json, "author");
            playlist.description = str(json, "description");
            playlist.genre = str(json, "genre");
            playlist.artworkUrl = str(json, "artworkUrl");
            try {
                // A missing mode falls back to the default; an unknown name becomes JSONException,
                // which load turns into FAILED.
                playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown mode: " + e.getMessage());
            }
            // An out-of-range value, for example 7 for a list of five tracks, is ignored and the
            // constructor's 0 stays, or -1 for an empty list.
            int index = json.optInt("currentIndex", 0);
            if (playlist.isValidIndex(index)) {
                playlist.currentIndex = index;
            }
            return playlist;
        }
    }

    /**
     * Makes a playlist from the track arrays. build() expands each entry of the expandable type
     * into the tracks its .m3u file lists; cancel() stops it.
     */
    public static class PlaylistBuilder {

        /**
         * Copied into the Playlist by build().
         */
        public String id;
        public String title;
        public String author;
        public String artworkUrl;
        public String description;
        public String genre;
        public String className;
        public CreateMode createMode = CreateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Volatile so that cancel() called on another thread stops the build loop and expand().
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * Each entry is {file, title, description, type}, in the order build() reads them.
         */
        private final List<String[]> entries = new ArrayList<String[]>();

        /**
         * Only stores the context for expand(); id and title stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
            remember(context);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The files array sets the count; missing titles, descriptions or types become "", for
         * example the third title of 3 files and 2 titles.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        public void cancel() {
            // A FINISHED or FAILED result is not relabelled as cancelled.
            if (state == PlaylistLoader.State.PENDING || state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.CANCELLED;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Returns null when cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            // A builder cancelled before build() never starts; after FINISHED it can build again
            // from the same entries.
            if (state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] entry : entries) {
                if (state == PlaylistLoader.State.CANCELLED) {
                    return null;
                }
                // Matched in any letter case, like hasExpandableTracks.
                if (TYPE_PLAYLIST.equalsIgnoreCase(entry[3])) {
                    try {
                        expand(entry, items);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A cancel that arrived during the failed read stays CANCELLED.
                        if (state == PlaylistLoader.State.RUNNING) {
                            state = PlaylistLoader.State.FAILED;
                        }
                        return null;
                    }
                } else {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], AudioItem.TrackType.fromString(entry[3])));
                }
            }
            // A cancel during the last entry ends expand() early, so this check keeps a partial
            // list from being returned.
            if (state == PlaylistLoader.State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.genre = genre;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Shuffled after every field is set; the first track, current at index 0, stays
            // current at its new place.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.FINISHED;
            }
            return playlist;
        }

        /**
         * Adds the tracks of an .m3u asset: "#EXTINF:duration,Title" lines name the path or URL
         * on the next line. Relative paths are taken from the folder of the .m3u file.
         */
        private void expand(String[] entry, List<AudioItem> items) throws IOException {
            // Null until a manager or a Context-taking builder has called remember().
            if (appContext == null) {
                throw new IOException("No context to open " + entry[0]);
            }
            String path = entry[0];
            int slash = path.lastIndexOf('/');
            // "radio/list.m3u" gives "radio/"; "list.m3u" gives "", so its tracks are looked up at
            // the asset root.
            String folder = slash >= 0 ? path.substring(0, slash + 1) : "";
            InputStream in = appContext.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String trackTitle = null;
                String line;
                // A cancel stops reading; build() then returns null rather than the partial list.
                while ((line = reader.readLine()) != null && state != PlaylistLoader.State.CANCELLED) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Artist - Song" gives "Artist - Song"; a line without a
                        // comma clears the title.
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = (line.startsWith("/") || line.indexOf(':') >= 0) ? line : folder + line;
                        if (trackTitle == null || trackTitle.length() == 0) {
                            // Without a title the file name is used: "music/a.mp3" gives "a.mp3".
                            trackTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        // Every expanded track takes the description of its playlist entry and the
                        // AUDIO type.
                        items.add(new AudioItem(uri, trackTitle, entry[2], AudioItem.TrackType.AUDIO));
                        // Cleared so that a title applies only to the path line right after it.
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }
    }
}

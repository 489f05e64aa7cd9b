/*
 * Handles playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work from the intent action. Cancel requests are caught earlier, on the main thread
 * in onStartCommand, and reach the worker through volatile fields. Results leave through local
 * broadcasts and through a static current playlist shared by every instance. Each status change is
 * also written to private shared preferences, so other components can query it through readStatus
 * and its helpers. Expanding works on the playlist set by an earlier load or by
 * setCurrentPlaylist, and it can go straight on to a save.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio567704_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix, but the extra keys do not.
     */
    private static final String ACTION_PREFIX = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.";

    /**
     * This preferences file holds only the STATUS key, which stores the enum name of the latest
     * status.
     */
    private static final String PREFS_NAME = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * It is static, so it outlives a single service instance; it is written by successful loads
     * and expansions and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * The next four fields are volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread; loader is reused for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This class never clears the flag, so once a cancel arrives it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio567704_PlaylistManager() {
        super("Audio567704_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result is reported through broadcaster, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
        Playlist.remember(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save is not cut short; pending or running
        // loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent. The cancel intent is still passed to
        // super, and onHandleIntent later ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always puts 0, which turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back; a cancelled expander left
                    // over from an earlier expand also counts.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist, which later
                            // EXPAND and SAVE requests use.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = Audio567704_PlaylistManager.currentPlaylist;
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist.
                if (oldPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String id = oldPlaylist.id;
                    // Callers must supply all four array resource ids; a missing extra becomes 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes here, but savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old id and title, and the lines below copy
                            // description, artwork, author and genre; only the tracks come from
                            // the four resource arrays.
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (this.expander != null) {
                                String[] filesArrayFromResources = resources.getStringArray(filesResId);
                                String[] titlesArrayFromResources = resources.getStringArray(titlesResId);
                                String[] descriptionsArrayFromResources = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArrayFromResources = resources.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.artworkUrl = oldPlaylist.artworkUrl;
                                expander.author = oldPlaylist.author;

                                expander.genre = oldPlaylist.genre;
                                expandedPlaylist = expander
                                        .addTracks(filesArrayFromResources, titlesArrayFromResources,
                                                descriptionsArrayFromResources, trackTypesArrayFromResources).build();
                            }
                        }
                    }
                    // The cancel check comes before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    } else {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expansion before the broadcast is sent
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // receivers see EXPANDED before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded, currentPlaylist is null and this
                // ends in ERROR_SAVING with an error broadcast.
                this.savePlaylist(Audio567704_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check; every other outcome
     * returns null with the status set. A new loader is put in the shared field first, so a cancel
     * arriving mid-load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTime - this.loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp two hours old, the
                    // age is 7,200,000, which is in range, so the result is FRESH. A timestamp in
                    // the future gives a negative age and is STALE. A max age of 0 or less accepts
                    // any age.
                    if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each call ends in one broadcast: SAVED on success, otherwise an error with ERROR_SAVING.
     * Putting a loader that wraps the playlist into the shared field, with status SAVING, keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for broadcasts and written to preferences for readStatus;
        // commit writes synchronously, so the stored value is current once this returns.
        this.status = status;
        this.writeStatus(PREF_STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is 0, so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the current field value, so callers set the status before calling
        // this; the filename and id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * Exposes the prefix shared by the action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents and reporting outcomes through local broadcasts.
 * onHandleIntent dispatches by action: LOAD runs loadPlaylist and stores the result in the static
 * currentPlaylist, EXPAND rebuilds currentPlaylist with tracks from resource string arrays and may
 * then call savePlaylist, and SAVE writes currentPlaylist to a file. Every status change goes
 * through setStatus, which keeps the volatile field and a SharedPreferences entry in step so
 * readStatus and the is... helpers can query it from other components. CANCEL is handled in
 * onStartCommand on the main thread, flagging the loader and builder so the worker notices it
 * after its current step.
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

public class Audio545671_PlaylistManager extends IntentService {

    /**
     * Prefix of every ACTION_ constant here; with its trailing dot dropped it also names the
     * SharedPreferences file that holds the status.
     */
    private static final String ACTION_BASE = "com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    //incoming actions and extras:
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less disables the staleness check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.STATUS";

    //outgoing broadcasts:
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with package code through the
     * accessors; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Read by broadcastError and the NOT_LOADED broadcast to report why an action ended, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Used for both loading and saving; it is volatile because onStartCommand and onDestroy touch
     * it from the main thread while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by CANCEL and never reset, so any later LOAD or EXPAND handled by the same instance also
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio545671_PlaylistManager() {
        super("Audio545671_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Playlist.remember(this);
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING state is the one built by savePlaylist, so it is left alone and a
        // write in progress is not flagged cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs immediately on the main thread, while
            // onHandleIntent would queue this intent behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);

                // Checked after the load returns, so a cancel that arrives mid-load discards even
                // a successfully read playlist and reports CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent bi = new Intent();
                        bi.setAction(ACTION_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(bi);
                    }
                } else {
                    final Intent bi = new Intent();
                    bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, for example STALE when the file
                    // is too old or NOT_FOUND when it is missing.
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bi);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; the local
                // copy keeps this run stable if the static is replaced.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = playlist.id;
                // All four ids are required: 0 is not a valid resource id, so getStringArray would
                // throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test but is rejected later by savePlaylist, which
                // then broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }else if (playlist != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // The builder is stored in the field before tracks are added so a CANCEL
                        // on the main thread can reach it through playlistExpander.cancel().
                        if ((playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title)) != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypesStr = res.getStringArray(trackTypesResId); //NOT trackTypes!
                            // Copies the playlist-level metadata so the expanded playlist keeps
                            // the same id, title, description, genre, author and artwork.
                            playlistExpander.description = playlist.description;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artworkUrl = playlist.artworkUrl;
                            expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypesStr).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Checked before the null test so that a build interrupted by cancel reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist changes and before the EXPANDED
                // broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent bi = new Intent();
                    bi.setAction(ACTION_PLAYLIST_EXPANDED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(bi);
                }
                // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                // SAVED or ERROR_SAVING, and a failed save sends an ERROR broadcast after the
                // success one.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //nothing to do here; the actual work is done in onStartCommand()
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, leaving the matching status
     * set; the caller tells a cancel apart by checking the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before reading, so the time spent loading does not count toward the
                // age. Example: with maxAge 86,400,000 (one day) and a file timestamp 90,000,000
                // ms before now, age exceeds maxAge and the result is STALE.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancel alone sets no status here and leaves LOADING in place for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long lastModified = playlistLoader.timestamp;
                final long age = now - lastModified;
                // A negative age, meaning a timestamp later than now, also counts as stale; maxAge
                // 0 from createLoadIntent skips the whole test.
                if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist loadedPlaylist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it and
                // broadcasts LOADED.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any rejection or IOException falls
     * through to ERROR_SAVING plus an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy sees a loader in SAVING state and does not cancel
            // it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field gives broadcasts the live value; the persisted copy lets readStatus answer from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String keyStr, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyStr, value.name());
                // commit writes synchronously on this worker thread, so a readStatus after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String keyStr = "STATUS";
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(keyStr)) {
                statusValue = PlaylistStatus.valueOf(prefs.getString(keyStr, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusValue;
    }

    /**
     * This helper and the two after it read the persisted status, not a service field, so they
     * work without a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus statusValue = readStatus(context);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 disables the staleness check, so any readable file loads regardless of its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio545671_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent bi = new Intent();
        bi.setAction(ACTION_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(bi);
    }

    /**
     * The status name is always included; filename and playlist id are added only when not null,
     * so EXPAND errors carry the id and LOAD or SAVE errors carry the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(bi);
    }
}

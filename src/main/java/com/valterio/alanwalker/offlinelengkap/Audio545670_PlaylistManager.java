/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static readStatus helpers can report
 * progress to other components without binding. A static currentPlaylist is shared across
 * instances: the broadcast helpers set it after a successful load or expand, and the expand and
 * save jobs read it, so those jobs need a prior load or a call to setCurrentPlaylist. Cancel
 * intents are intercepted in onStartCommand on the main thread, which flags the running loader or
 * builder.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio545670_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager.broadcast.ERROR";
    /**
     * Holds milliseconds. When the extra is absent, the load branch uses one day; zero or a
     * negative value turns the age check off.
     */
    private static final String EXTRA_PARAM_MAX_AGE = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILENAME = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_STATUS = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.exampledev.alanwalker.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * SharedPreferences file and key under which setStatus stores the status name, read back by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.exampledev.alanwalker.offlinelengkap.Audio545670.PlaylistManager";
    private static final String KEY_PREFS_STATUS = "STATUS";

    /**
     * Returns the prefix that every ACTION_ and broadcast string above begins with; for example,
     * ACTION_LOAD is this prefix followed by "action.LOAD". The EXTRA_ keys do not begin with it,
     * because they lack the "Audio545670" segment.
     */
    public static String getActionPrefix() {
        StringBuilder sb = new StringBuilder();
        sb.append("com.exampledev.alanwalker.offlinelengkap.Audio545670");
        sb.append(".PlaylistManager.");
        return sb.toString();
    }

    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors below. It is written on the worker thread by the broadcast helpers.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the loader for both loading and saving; onDestroy uses status SAVING to tell the two
     * apart.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set on the main thread by a cancel intent and read by the worker. It is never reset within
     * an instance.
     */
    private volatile boolean cancelled;

    public Audio545670_PlaylistManager() {
        super("Audio545670_PlaylistManager");
        // UNKNOWN is kept in memory only; nothing is persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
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

        broadcaster = LocalBroadcastManager.getInstance(this);
        Playlist.remember(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is left alone, so a save in progress is not marked
        // cancelled when the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running job at once instead of waiting behind it. The intent is still passed to
        // super below, so it also gets queued and later reaches onHandleIntent, which does nothing
        // with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before the work starts so isLoadingOrExpanding reports true
                // during the load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // createLoadIntent passes 0 here, which disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                boolean error;
                // With a null filename, broadcastError adds no filename extra. With an empty
                // filename, the empty string is sent.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    error = (loadedPlaylist == null);

                    // The cancel flags are checked only after the load returns. Any one of the
                    // three flags overrides the status left by loadPlaylist with
                    // CANCELLED_LOADING.
                    if (!cancelled && ((playlistStorage == null) || !playlistStorage.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (!error) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // goes out with this broadcast.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean error = true;

                // Takes a snapshot of the static, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null) {
                    final String oldPlaylistID = loadedPlaylist.id;
                    // A missing id extra gives 0, and getStringArray rejects it with
                    // Resources.NotFoundException, so callers must supply all four array resource
                    // ids.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it, so the
                    // status goes from EXPANDED to ERROR_SAVING and an error broadcast follows the
                    // expanded one.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                    // This return skips the branch below, so the playlistExpander field keeps
                    // whatever builder an earlier intent left there.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before addTracks runs, so a
                            // cancel from onStartCommand or onDestroy can reach it during the
                            // build.
                            playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The local keeps working on the same builder even if the volatile
                                // field is replaced while the tracks are being added.
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.author = loadedPlaylist.author;
                                expander.artworkUrl = loadedPlaylist.artworkUrl;
                                expander.description = loadedPlaylist.description;
                                expander.genre = loadedPlaylist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder discards the result, even when build returned a
                    // playlist, and the error broadcast names the old playlist id.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else {
                        error = (expandedPlaylist == null);
                        if (!error) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist. It becomes
                            // currentPlaylist in broadcastExpandedPlaylist, which runs next.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastExpandedPlaylist(expandedPlaylist);

                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread after the expand
                                // broadcast, so status moves from EXPANDED to SAVING and then to
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistID);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist goes on to reject its arguments. A null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on a cancelled or failed load, on stale data, on a missing file or on an
     * IOException. After a cancel, status stays LOADING; a failure gives ERROR_LOADING. Example:
     * with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge, so the
     * result is STALE. A timestamp in the future also counts as STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is read before load, so the duration of the load itself does not count
                // toward the playlist's age.
                final long current = System.currentTimeMillis();

                playlistStorage.load(this, filename);
                // A cancelled load that did not fail sets no status here, so the caller's cancel
                // check must replace LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = current - playlistStorage.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        loadedPlaylist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist changes, because the static
                        // is assigned later in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The only early exit is the successful return below. A null playlist, a null or empty
        // filename, or an IOException from save all fall through to ERROR_SAVING and an error
        // broadcast carrying the filename.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later cancel or onDestroy acts on this saving
            // loader, not on an earlier loading one.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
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

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The in-memory value is written first, so a broadcast sent right after setStatus carries
        // the new status name.
        persistStatus(KEY_PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call in
                // another component sees the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(KEY_PREFS_STATUS)) {
            // The default passed to getString is never used, because contains has already
            // confirmed the key is present.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Reads the stored value, so it reflects the last persisted step even after this service
        // has stopped.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent; the caller must start it with startService for the
        // ACTION_LOAD branch to run.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio545670_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE, 0L); // No age limit
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static changes only when a non-null playlist is broadcast, so a failed load
            // keeps the previous current playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers whether the cause was STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status name. The filename and playlist id are added
        // only when they are non-null, so receivers must check for those extras before reading
        // them.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}

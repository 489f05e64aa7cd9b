/*
 * Plays one playlist from a service that screens both bind to through ServiceBinder and start with
 * ACTION_* intents; they follow it through the local broadcasts it sends. A PLAY for a playlist
 * the service does not hold is parked in the pending fields and its load PendingIntent is fired.
 * The managers then report back through the static onPlaylistLoaded or onPlaylistExpanded, which
 * move to the main thread and reach the live service through instance. Each track goes play →
 * playItem → prepare → prepareAsync → onPrepared, and completions and errors feed back into
 * playItem or prepare. state and prepared are the shared flags that every action and query checks.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The player screens bind to it, send it the
 * actions below and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both a prepareAsync in flight and a paused track resumed before its prepare
     * finished; Paused can likewise hold a track that is still preparing.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.sampledev.alanwalker.offlinelengkap.";

    /**
     * Actions read by onStartCommand; START has no branch there, so an intent with it only updates
     * the player type.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * TRACK_INDEX below 0 means the playlist's current track, and PLAYER_TYPE is echoed on every
     * state broadcast.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * A track that fails is prepared again this many times before the service stops with ERROR.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Lets the managers' worker threads hand ready playlists to the main thread, so playPending
     * runs there like the lifecycle calls.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy so the static callbacks can find the running
     * service; while it is null, ready playlists are dropped.
     */
    private static volatile AudioService instance;

    /**
     * Errors met since the last reset; the screens reset it on every explicit action.
     */
    public int retryCount;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the first prepare and reused for every track; released only in onDestroy.
     */
    private MediaPlayer player;
    /**
     * True from onPrepared until the next reset or error; it guards start, seek, position and
     * duration calls on the player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * stop() leaves it set, but play() only resumes it while the state is not Stopped.
     */
    private AudioItem currentItem;
    /**
     * Last PLAYER_TYPE received; readPlayerType changes it only when an intent carries the extra.
     */
    private int playerType;

    // A PLAY request for a playlist the service does not hold waits here until that playlist is
    // loaded. autoPlay says it is still wanted: the screens clear it on every explicit action.
    private boolean autoPlay;
    /**
     * Id of the playlist a parked PLAY waits for; playPending matches ready playlists against it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Waits for the manager's PLAYLIST_SAVED broadcast; at most one is registered, because every
     * new PLAY and every outcome unregisters it first.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding also carries the player type, so a screen that only binds still sets what state
        // broadcasts report.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT and PREVIOUS call playItem directly and skip play()'s resume check, so the
                // new current track is always prepared from its start; when the playlist cannot
                // move, nothing happens.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playItem(playlist.getCurrentItem());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playItem(playlist.getCurrentItem());
                }
            }
        }
        // Not restarted after being killed; playback comes back only when a screen sends a new
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only clears the reference if no newer service has replaced it.
        if (instance == this) {
            instance = null;
        }
        unregisterManagerReceiver();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
    }

    // Actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A PLAY that names a playlist the service does not hold (PLAYLIST_ID with PLAYLIST_LOAD_INTENT)
     * sends the load intent and plays the track once the manager has loaded that playlist.
     * Otherwise it plays TRACK_INDEX of the service's playlist, or its current track.
     */
    private void handlePlay(Intent intent) {
        // The receiver of any earlier parked request goes first, so a new PLAY replaces it.
        unregisterManagerReceiver();
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // With playlist "a" held, a PLAY for "b" is parked if it has a load intent and dropped
        // without one; a PLAY with no PLAYLIST_ID always means the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                requestPlaylist(playlistId, index, title,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Only a named playlist gets the title check; an unnamed PLAY uses the raw index, with -1
        // meaning the current track.
        play(playlistId != null ? findTrack(playlist, index, title) : index);
    }

    private void requestPlaylist(String playlistId, int index, String title, String managerPrefix,
            final PendingIntent loadIntent) {
        // A newer request overwrites an older pending one, since there is only one set of pending
        // fields.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        autoPlay = true;
        // The manager's own broadcasts start with its prefix. A playlist it cannot load yet keeps
        // the request pending: once the manager has saved that playlist, it is asked again.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterManagerReceiver();
                    if (autoPlay) {
                        sendLoadIntent(loadIntent);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_SAVED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(managerReceiver, filter);
        }
        // The first send goes out at once, whether or not a receiver was registered to send again.
        sendLoadIntent(loadIntent);
    }

    private void sendLoadIntent(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot load anything, so the request is abandoned rather
            // than left pending.
            autoPlay = false;
            unregisterManagerReceiver();
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * The index the request named, unless the item there has another title than the one
     * requested and an item with that title exists.
     */
    private static int findTrack(Playlist list, int index, String title) {
        // With index 2 titled "Intro" and "Outro" requested, an item 5 titled "Outro" gives 5;
        // with no "Outro" anywhere it stays 2; a null title always keeps the index, even -1.
        AudioItem item = list.getItem(index);
        if (title == null || (item != null && title.equals(item.title))) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist has been loaded.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        onPlaylistReady(loaded);
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist has been expanded.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistReady(expanded);
    }

    private static void onPlaylistReady(final Playlist ready) {
        if (ready == null) {
            return;
        }
        // The Runnable reads instance when it runs, not when it is posted, so a service destroyed
        // in between receives nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(ready);
                }
            }
        });
    }

    private void playPending(Playlist ready) {
        // Only the playlist that a still-wanted request waits for is taken; any other leaves the
        // pending state untouched.
        if (!autoPlay || pendingPlaylistId == null || !pendingPlaylistId.equals(ready.id)) {
            return;
        }
        int index = findTrack(ready, pendingTrackIndex, pendingTitle);
        // An index the ready playlist lacks keeps the request pending, so a later load or
        // expansion of the same playlist can still play it.
        if (!ready.isValidIndex(index)) {
            return;
        }
        autoPlay = false;
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        // setPlaylist must come before play(), which reads this.playlist.
        setPlaylist(ready);
        play(index);
    }

    // Playback

    private void play(int index) {
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // An index with no item changes nothing, not even the current index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The track the player already holds goes on where it is.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            // A paused, prepared track resumes at once; one paused while still preparing goes back
            // to Preparing so that onPrepared starts it. A Playing or Preparing track is left as
            // it is.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // areSame, not identity, decides whether listeners hear of a new track; the same track
        // prepared again sends only state broadcasts.
        boolean changed = !AudioItem.areSame(item, currentItem);
        // Set before prepare(), which reads currentItem for its source.
        currentItem = item;
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcast(text);
        }
        prepare();
    }

    private void prepare() {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns the reused player to its idle state, where a new data source can be set.
        player.reset();
        prepared = false;
        // Preparing is set before prepareAsync, so onPrepared starts playback unless a pause
        // arrives in between.
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset uris are taken relative to the playlist's rootFolder when it has one:
                // rootFolder "music" and uri "a.mp3" open "music/a.mp3".
                if (playlist != null && playlist.rootFolder != null && playlist.rootFolder.length() > 0) {
                    path = playlist.rootFolder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally, so the descriptor is released even if setDataSource
                    // throws.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through onError, so they count against the same retry limit as
            // player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause that came while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track resets the retry count, so the next track gets its own retries.
        retryCount = 0;
        // ONE_TRACK keeps the index, so the same track is prepared again.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every error leaves the player unprepared, so position and duration queries return -1
        // until a prepare succeeds.
        prepared = false;
        // With retryCount at 0, the track is prepared again at counts 1, 2 and 3; the fourth error
        // stops the service and broadcasts ERROR. Without a current item it stops at once.
        if (currentItem != null && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare();
        } else {
            String message = getString(R.string.unable_to_play_track, getNowPlayingText());
            stop();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, message);
            broadcast(error);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void pause() {
        // A Preparing track turns to Paused without touching the player, which cannot be paused
        // before it is prepared; onPrepared then leaves it unstarted. In Stopped or Paused this
        // does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        // Nothing is broadcast when already stopped, so repeated STOPs do not notify listeners
        // twice.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopSelf runs on every stop, including after the last track completes or the retries run
        // out.
        stopSelf();
    }

    public void seekTo(int position) {
        // Only a prepared track that is not a live stream is seeked; otherwise the call is ignored
        // and nothing is broadcast.
        if (prepared && currentItem != null && !currentItem.type.isLiveStream()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist, so anything holding that playlist sees it
            // without asking the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every outgoing intent carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match, as the manager filter in requestPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Queries

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes over the network.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * True while the player holds a prepared track, so that position and duration are known.
     */
    public boolean hasTrack() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its uri when it has none), or "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * Milliseconds played, or -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length in milliseconds, or -1 without a prepared track.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist or no mode set.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not stored for later.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Clearing it cancels a parked PLAY, since both playPending and the manager receiver check
        // it.
        this.autoPlay = autoPlay;
    }
}

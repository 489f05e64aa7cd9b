/*
 * Shows one audio playlist in a RecyclerView with transport controls and drives playback through a
 * bound AudioService. The playlist is built from the Audio567704 string arrays or, when tracks are
 * expandable, loaded, expanded and saved by Audio567704_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into the activity's playlist. onStart binds the service and
 * registers three receivers, onStop undoes both, and serviceBound with bindingInProgress keeps
 * binds and unbinds paired. Service broadcasts update the seek bar, buttons and title, while
 * per-track context menus set ringtones after a permission chain, share, show track info or manage
 * cached downloads.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener for every control button and as the adapter's track-click and
 * track-menu listener, so onClick, onTrackClick and onCreateTrackMenu all arrive here on the main
 * thread.
 */
public class Audio567704 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one ThemeHelper is shared by every instance of this activity in the process;
     * isParentReachable asks it about the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()  {
        // Uses the same string resource that onCreate puts in the toolbar, so analytics and the
        // screen show one title.
        return getString(R.string.Audio567704_activity_title);
    }

    /**
     * The three receivers are non-null only between onStart and onStop: onStart registers one only
     * when its field is null, and onStop unregisters it and sets the field back to null, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop; while it runs, its doInBackground reads
     * this activity's playlist and both services.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * pendingPermissionRequest holds the track action (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionTrack the playlist index while the write-settings and storage permission
     * steps are in flight; both are -1 when nothing waits and are always reset together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * overwrite it.
     */
    private String statusText;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view: 0 for freshly fetched info, the saved
     * value after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, where a null or empty text hides its section; they are saved
     * in the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu choice until
     * onTrackInfoReady or a cancel clears it. A restored non-null value makes onCreate treat the
     * info as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata, asset or url load task, cancelled with interruption in onDestroy or
     * when the progress dialog is cancelled.
     */
    LoadTask trackInfoTask;
    /**
     * Uri of the last stream whose info came back empty; isNewNowPlaying refuses to fetch it
     * again. It is volatile, so a write from one thread is seen by others.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable marks a playlist that Audio567704_PlaylistManager must build; playOnLoad
     * asks for track 0 once playlist and service are both there; retainingInstance is raised by
     * onRetainCustomNonConfigurationInstance and cleared in onPause; startProgressWhenReady
     * remembers a refresh animation asked for before the menu item existed; needRefreshAction
     * keeps the refresh menu item.
     */
    private boolean playlistExpandable, playOnLoad, retainingInstance, startProgressWhenReady, needRefreshAction;
    /**
     * True while the track-info dialog is showing; the dialog's OK and cancel handlers clear it,
     * and it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Starting values only: applyToolbarColors replaces both at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only from a non-white swatch and painted behind the music controls.
     */
    private int controlsBackgroundColor;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private RequestHandle pendingRequest;
    private SeekBar seekBar;
    /**
     * Views resolved lazily by the setters and refreshPlaybackState; onStop nulls trackTitleView
     * and seekBar so the next refresh looks them up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * serviceBound is true from onServiceConnected until onStop or a lost connection;
     * bindingInProgress is raised before each bindService so onStart does not bind twice. The five
     * enabled flags gate the matching menu entries and are all true here. cacheServiceBound
     * follows the cache connection.
     */
    private boolean serviceBound = false, cacheServiceBound, bindingInProgress = false, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Visibility the next blink tick gives the current-time label: true shows it, false hides it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog work from task callbacks
     * goes through it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * -1 until onCreate asks SourceHelper; used to name the source in shared text when no track
     * text is available.
     */
    int sourceId = -1;
    /**
     * displayRotation records the display rotation at creation and stays -1 when no display is
     * found.
     */
    private int displayRotation = -1, autoPlayTrack = -1;
    /**
     * Default until onStart reads the preferred player type, which it does on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is found lazily by setCurrentTime, so ticks before it exists do nothing
            // and leave blinkState unchanged.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the change makes consecutive ticks alternate between hidden and
                // shown.
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio567704_activity_title);

        // The stub is replaced by the music_controls layout; View.NO_ID keeps the id the inflated
        // root has in its own layout instead of giving it one from the stub. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them on every
        // state change; the null guards let that method find them lazily too.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are looked up by id again whenever they are needed, so
        // they are not kept in fields.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change its own size, so it need not request
        // a full layout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or an info fetch was pending at save time; only
        // used below to pick the playlist max age.
        boolean showTrackInfo = false;
        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(this);
        }
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote, under the same keys; a missing key gives
            // false, null or 0.
            showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status text is shown at once instead of the placeholder.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means there is no track to start. It is consumed by refreshPlaylistView or by
            // onServiceConnected, whichever first has both a playlist and the bound service. A
            // recreated activity has already played it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playOnLoad = false;
        // When the manager is already loading or expanding, its own broadcast will deliver the
        // playlist, so nothing new is started; only the flags are set, and an expand in flight
        // gets the refresh animation.
        if (!Audio567704_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio567704_track_types, R.array.Audio567704_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager receives a max age of 0 while the info dialog is involved and
                // AlarmManager.INTERVAL_DAY (86,400,000 ms) otherwise; the answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : AlarmManager.INTERVAL_DAY);
            } else {
                // Non-expandable tracks are built synchronously from four parallel string arrays,
                // using the same playlist id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio567704/playlist_2";
                builder = builder.addTracks(this, R.array.Audio567704_track_files, R.array.Audio567704_track_titles, R.array.Audio567704_track_descriptions, R.array.Audio567704_track_types);
                builder.createMode = Playlist.CreateMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences through getPlaylistMode and
                // getRepeatMode.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // audioService is still null during onCreate, so refreshPlaylistView only attaches
                // the adapter here and any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags come from the resource arrays; after recreation they
                // were restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio567704_track_types, R.array.Audio567704_track_files);
            }

            if (Audio567704_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets startProgressWhenReady for
                // onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE acts as the no-swatch value, so the theme's text colors are used until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE takes the toolbar theme's primary text color as accent, keeping the previous
     * accent when the theme attribute is 0; any other value becomes the accent directly, so a
     * swatch that is exactly white counts as no swatch. The inactive color starts equal to the
     * accent and becomes the theme's secondary text color derived from it when a theme exists.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Play, pause, prev, next, both time labels and the title take the accent; the shuffle and
        // repeat indicators start inactive until updateShuffleIcon and updateRepeatIcon tint them
        // by mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // The controls background changes only for a real swatch; the body text color is then
        // passed on, and a white body text again falls back to the theme colors.
        if (swatchColor != Color.WHITE) {
            controlsBackgroundColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while an earlier bind is pending; the flag is raised
        // before bindService so a second onStart or playTrack in between does not bind twice.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.sampledev.alanwalker.offlinelengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which pairs with
        // onStop clearing the field after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the idle controls until the service connects, when onServiceConnected calls this
        // again.
        refreshPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state an expandable playlist follows the manager's saved
        // status: EXPANDED starts a new expand, SAVED reloads the file with a one-day max age, and
        // any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio567704_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll position, player state and current index are stored
        // before any later restoreListPosition reads them.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to Audio567704_playlist.json on stop, except
        // while the manager reports saving or expanding, when a save is already running or,
        // through SAVE_AFTER_EXPANDING, requested.
        if (playlistExpandable) {
            if (!Audio567704_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) also interrupts doInBackground, whose loops stop at the next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            // Unbinding here pairs with the bind in onStart, even one not yet connected. A service
            // that was also started with startService keeps running after the unbind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unregistering and clearing each field lets onStart register fresh receivers next time;
        // no service broadcast reaches this activity while it is stopped.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next refreshPlaybackState look them up again, and a null
        // trackTitleView lets it overwrite the title with the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and forgets any remembered start; a later expand
        // raises it again.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The running info fetch is cancelled and its item dropped, the service reference is
        // released, and the blink timer is stopped before the base class finishes destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining state across a configuration change; onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null item means an info fetch was pending; after recreation onCreate sees it and
        // treats the dialog as showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the dialog is up and its view exists;
        // otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track-info texts and status flags are written even when null or false, so a recreated
        // activity starts from exactly this state.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()  {
        return "Audio";
    }

    /**
     * Starts a background expansion: an empty playlist shell carrying the id, saved modes and this
     * class name is set as the manager's current playlist before the intent is sent, and the
     * intent passes the resource ids of the four track arrays plus the file to save into
     * afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567704_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio567704/playlist_2";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio567704_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567704_track_files);
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567704_track_titles);
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567704_track_descriptions);
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567704_track_types);
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME", "Audio567704_playlist.json");
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter the first time, with this activity as click and menu listener, and
     * later only swaps in the current playlist, then scrolls to the saved position. With both a
     * playlist and the service, a pending autoPlayTrack, or track 0 for playOnLoad, plays only if
     * the service is stopped or paused on another playlist. Example: autoPlayTrack 2 while the
     * service is paused on this playlist plays nothing and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567704));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so playOnLoad is left untouched.
                return;
            }
            playOnLoad = false;
        }
    }

    @Override
    public final void onTrackClick(final int trackIndex) {
        // Negative indexes from the adapter are ignored without an analytics event.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        Analytics.trackEvent("Audio", "Play", "Audio567704");
    }

    /**
     * The local current index moves even without a service. Playback starts only when the adapter
     * has an item at that index and the service is bound: the service gets this playlist, then a
     * play action with the index through startService.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every explicit play, pause, stop or rewind from this screen resets retryCount to 0
            // and turns auto-play off.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the service itself, so the intent targets whatever
            // service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes the next refresh re-resolve it and replace the title with
            // the service's text. When not bound, the same play intent is used to bind; otherwise
            // the controls are refreshed now.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sampledev.alanwalker.offlinelengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and persists the
     * name with a synchronous commit; a toast appears only for a non-empty message, so menu
     * choices, which pass null, stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist and redraws the list. The service's playlist
     * gets the new mode too and is shuffled separately only when it is a different object, so a
     * playlist shared with the service is not shuffled twice. Turning shuffle off only records
     * SEQUENTIAL and keeps the current order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshPlaylistView();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode gives a value whenever the preferences exist, defaulting to OFF, so the
     * playlist, service and OFF fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference wins, defaulting to SEQUENTIAL, and the
     * playlist, service and SEQUENTIAL fallbacks only matter without preferences.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // name; a missing key reads as OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in loadRepeatMode, a missing key reads as SEQUENTIAL and an unknown name throws
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        int listIndex = 0;
        // Reads the activity-private preferences written by saveListPosition; with nothing saved
        // it scrolls to position 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully visible, for example with an empty list or a
            // row taller than the view. It is stored as 0, so a restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are stored alongside the scroll
                    // position only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;

        // The share action is forced onto the bar, with its icon on Honeycomb and later; when
        // sharing is off the item is removed.
        if (shareMenuEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and its reference is stored
        // so startRefreshAnimation and stopRefreshAnimation can expand and collapse its action
        // view; a start requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update playlist mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on radio item; the check is
                // recomputed each time the menu is prepared.
                MenuItem radioItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        // update repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed fall to the repeat-off radio item.
                int radioId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem radioItem = submenu.findItem(radioId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go on to the base class after the local work, as the shuffle items
        // do even after their mode is set.
        int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.goto_current_track:
                // Only shows the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same place after
                // the expanded playlist replaces it.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio567704");
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String listeningTo = "";
                // With a service track the text is the now-playing text, plus the current
                // item's uri when it is remote; the no_track placeholder is never shared.
                // Without a service track, the local playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem trackDetails = audioService.getCurrentItem();
                    if (trackDetails != null && trackDetails.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += trackDetails.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Example: when the now-playing text is the no_track placeholder but the item is
                // remote, the shared text is the bare uri; when neither gives text, the source
                // name from sourceId is wrapped in listening_to.
                if (listeningTo.length() == 0) {
                        listeningTo = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the service's stop action, so nothing
                    // happens before the service is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the bound service holds the playlist shown here, as decided by
        // Playlist.isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which is how
     * onContextItemSelected recovers both. An invalid index adds nothing; a null item gets a
     * generic header and no track-info entry. The ringtone entry also needs a phone, as decided by
     * hasPhoneService.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to the base class.
        if (id != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share one flow: write-settings access
                        // is asked first when missing and the storage permission after it, with
                        // the action number doubling as the permission request code.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            // The share text comes from describeTrack, with the source name as
                            // fallback; a missing item or playlist only shows an error toast and
                            // starts no intent.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String listeningTo = describeTrack(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), whose onPrepareDialog reads
                            // it and starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Two separate codes from RequestCodeGenerator keep the play and load
                            // PendingIntents apart, since PendingIntents with the same request
                            // code and equal intents are the same one.
                            int requestCode = RequestCodeGenerator.next();
                            final Playlist cachedPlaylist = playlist;
                            final String title = audioItem.title;

                            // The play intent is not sent now; wrapped as a PendingIntent it goes
                            // to the cache service with the download request. It carries the
                            // index, player type 0, the playlist id, the manager's action prefix,
                            // the title when non-empty, and a PendingIntent that loads
                            // Audio567704_playlist.json.
                            Intent play = new Intent("com.sampledev.alanwalker.offlinelengkap.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TRACK_INDEX", id);
                            play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYER_TYPE", 0);

                            if (cachedPlaylist != null) {
                                play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYLIST_ID", cachedPlaylist.id);
                            }
                            play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio567704_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio567704_PlaylistManager.createLoadIntent(this, "Audio567704_playlist.json");
                            play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent startServicePendingIntent = PendingIntent.getService(this, requestCode, play, 0);
                            if (startServicePendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                                // pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, startServicePendingIntent);
                                } else {
                                    intent = new Intent("com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY_INTENT", startServicePendingIntent);
                                    startService(intent);
                                }

                                Analytics.trackEvent("Audio", "Play", "Audio567704");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // pre-buffer
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Pre-buffering only applies to remote items that are not live streams,
                        // and without a bound cache service it sends a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent route here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play
                case 15:
                    // Both group ids play through playTrack, which needs the bound service to
                    // start anything.
                    playTrack(id);
                    Analytics.trackEvent("Audio", "Play", "Audio567704");
                    break;

                case 16: // pause
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: // rewind to the start
                    if (audioService != null && playlist != null) {
                        // For the service's current track of this playlist, playback seeks to 0
                        // and the stored progress is reset; for any other track only the cache
                        // service's stored progress for that uri is reset. The list is redrawn
                        // only when something changed.
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletes through the bound cache service or, when it is not bound,
                            // through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                intent = new Intent("com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Records the pending action and track first, because the result arrives later in
     * onRequestPermissionsResult, which reads only these fields. With permission already held the
     * action runs at once. Example: notification on track 5 stores 2 and 5, requests with code 2,
     * and a grant calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int trackAction, final int trackIndex) {
        pendingPermissionRequest = trackAction;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms the explanation; a refusal or cancel clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio567704.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                            // default shares the negative branch, so any button other than OK
                            // clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // just request the permission again
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, trackAction);

            }
        } else {
            switch (trackAction) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after running so a later permission result cannot repeat the action.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and decides by the button code it receives; the cancel
        // listener covers a dialog dismissed without a button.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the track actions from requestStoragePermission. An empty
        // result, which an interrupted request gives, or a denial does nothing; the pending fields
        // are cleared for every code, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettings(int trackAction, final int trackIndex) {
        // Records the pending action, then explains why write access is needed; OK opens the
        // system write-settings screen for this package with request code 50, and onActivityResult
        // continues to the storage permission when access was granted.
        pendingPermissionRequest = trackAction;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant only from Android M; earlier versions report
        // true and skip that step.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from the fetch callbacks and from onPrepareDialog; the task and item are cleared at
     * once, and the dialog work is posted so it runs on the main thread after the current call
     * returns.
     */
    void onTrackInfoReady(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog rather than dismiss, so the progress dialog is built
                            // fresh the next time.
                            removeDialog(3);

                            // StationInfo.empty() is compared by reference, so only that exact
                            // value or null counts as no info.
                            if (stationInfo == null || stationInfo == StationInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String lineSeparator = System.getProperty("line.separator");
                                if (stationInfo.getSongTitle().length() > 0) {
                                    // Example: item title Radio One and song title Tune give Radio
                                    // One, two line separators, then Tune.
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + stationInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Status, current and unique listeners, peak, maximum and bitrate
                                // are joined by the platform line separator; a nonzero
                                // serverStatus reads as online.
                                trackInfoShoutcast =
                                        getString(stationInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                                getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator +
                                                getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSeparator +
                                                getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSeparator +
                                                getString(R.string.metadata_bitrate, stationInfo.bitrate);

                            }

                            // Always emptied here, so onPrepareDialog hides the artist, album and
                            // year sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;
                            // Fresh info starts at the top; showingTrackInfo makes the dialog come
                            // back after recreation.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            // A page that gave nothing is remembered, so that showing the same
                            // stream again does not fetch it anew.
                            if (stationInfo == null || stationInfo == StationInfo.empty()) {
                                lastBadHtml = item.uri;
                            }
                        }
                    }
            );
        }
    }

    /**
     * A null uri counts as not new, so such a stream gets empty info without a fetch.
     */
    private boolean isNewNowPlaying(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Managed dialogs: onCreateDialog builds each once, and onPrepareDialog refreshes it
            // every time it is shown.
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // An indeterminate spinner shown while info loads; cancelling it stops the task
                // and removes the dialog so the next request builds a new one, and with no task
                // running the cancel does nothing more.
                ProgressDialog progressDialog =  new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs every time a managed dialog is shown, including when the framework restores it
        // after recreation. For the info dialog each section is filled from its field, and a null
        // or empty field hides its heading, divider line and text together.
        if (id == 2) {
                if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text instead of hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // using trackInfoScrollY; it only runs when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for trackInfoItem, read into a local
            // so the callbacks keep this item even if the field changes.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched with MetadataTask unless its uri is the one that
                    // last gave nothing, which shows empty info at once.
                    if (isNewNowPlaying(item.uri)) {
                        trackInfoItem = item;
                        LoadTask.OnFinishCallback callback = new LoadTask.OnFinishCallback() {
                            @Override
                            public final void onFinish(final StationInfo result) {
                                // The callback shows the item it captured.
                                onTrackInfoReady(item, result);
                            }
                        };

                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoReady(item, StationInfo.empty());
                    }
                } else {
                        trackInfoItem = item;
                        LoadTask.OnFinishCallback callback = new LoadTask.OnFinishCallback() {
                            @Override
                            public final void onFinish(final StationInfo result) {
                                // The callback shows the item it captured.
                                onTrackInfoReady(item, result);
                            }
                        };

                    // Assets open through an AssetFileDescriptor, with the playlist's root folder
                    // prefixed when non-empty. Example: folder music and uri intro.mp3 open
                    // music/intro.mp3.
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.rootFolder;
                            if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset clears the fetch and posts an empty result, which
                            // still shows the dialog with the item's title.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        onTrackInfoReady(item, StationInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is fetched from its uri by UrlLoadTask.
                        UrlLoadTask task = new UrlLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the progress dialog is removed after
                // this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings; when access now
        // exists and an action is pending, the flow continues to the storage permission, otherwise
        // the pending action is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
        // phone service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(final int id, final int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live track, and
        // for ringtones a phone; each failure shows its own toast. The work goes to
        // SetRingtoneService with the item, the playlist root folder and the type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.AUDIO_FOLDER", playlist.rootFolder);
                            intent.putExtra("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or absent storage is reported as not
        // mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri when
     * remote, and wraps the result in R.string.listening_to. Example: title "Intro" with artist
     * "Band" and no album or year gives "Intro (Band)". Without a title the uri alone is used, and
     * a null item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parts are joined with commas in the order artist, album, year. Example: title
                // Intro with artist Band and year 2001 but no album gives Intro (Band, 2001).
                if (hasArtist || hasAlbum || hasYear) {
                    description = trackTitle + " (";
                    if (hasArtist) {
                        description += trackArtist;
                        if (hasAlbum) {
                            description += ", ";
                            description += trackAlbum;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += trackYear;
                        }
                    } else if (hasAlbum) {
                        description += trackAlbum;
                        if (hasYear) {
                            description += ", ";
                            description += trackYear;
                        }
                    } else if (hasYear) {
                        description += trackYear;
                    }
                    description += ")";
                } else {
                    description = trackTitle;
                }
                // The uri follows after a space for remote items, so shared text points to the
                // stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title only a non-empty uri is used; otherwise the description stays
                // empty before wrapping.
                String mediaUrl = item.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play restarts the shown playlist at its current index, or 0 without a playlist, and
            // resets retryCount; unlike playTrack it leaves the auto-play setting as it is.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio567704");
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the service's own actions, and only once it is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list is redrawn, without playing
                // anything.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * Before onCreateOptionsMenu has stored the refresh item, the request is remembered in
     * startProgressWhenReady and applied when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackState() {
        // The seek bar is looked up every time because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is absent or holds another playlist, the controls show an idle
            // state: a disabled bar at 0, the play button, zero times and no blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // A status text restored in onCreate stays until the service and the playlist are there.
                if ((audioService != null && playlist != null) || statusText == null) {
                    setTrackTitle(getString(R.string.no_track));
                }

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With a track loaded the bar's maximum is the service's duration, and a position
                // or duration of -1 shows 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text when the view was just
                    // dropped, nothing was shown yet, or only the no_track placeholder was.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressRunnable starts a one-second update loop that
                        // schedules itself again.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the time
                // label always follows the thumb; changes with fromUser false are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Shows pause while playing and play otherwise.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved playlist file with the given max age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
        // call expandPlaylist.
        Intent intent = new Intent("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.LOAD", null, this, Audio567704_PlaylistManager.class);
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME", "Audio567704_playlist.json");
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.SAVE", null, this, Audio567704_PlaylistManager.class);
        intent.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME", "Audio567704_playlist.json");
        // The playlist goes to the manager's static current playlist before the SAVE intent is
        // sent; the intent itself carries only the file name.
        Audio567704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncShared();
                // The comparison uses the field playlist, which both callers have already set to
                // newPlaylist. When the contents match, no index remapping is needed.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A service on a different playlist keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's own index still holds its current item, that index number
                    // is reused; otherwise the item is searched in the new list, first as an item
                    // and then by uri. Example: index 3 no longer holding the service's item,
                    // which sits at 5 in the new list, gives 5.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            activeIndex = newPlaylist.indexOf(serviceItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, so such a service is given the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Used for every bind in onStart and playTrack and for the unbind in onStop.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Runs on the main thread once a bind completes; the binder exposes the service
            // through serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, and a paused service on this playlist starts the
            // blink so the time label flashes.
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. When it already holds the same playlist,
                // the activity adopts the service's instance and gives it to the adapter, so both
                // work on one object. A service on another playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play track, or track 0 for playOnLoad, starts now that both sides
                // exist; autoPlayTrack wins and both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called only when the connection is lost, not after unbindService.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; audioCacheService is set here and read by the context-menu
     * download actions and CacheSyncTask.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheServiceBound = true;

            // The shared cache is made current and this activity's own cache file is merged into
            // it on every connect.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio567704_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A lost cache connection also drops the pending request handle.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Runs every 1000 ms while the service keeps playing and stops scheduling itself once playback
     * stops, the service is gone or onStop has dropped the seek bar.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // A -1 position is passed through; SeekBar clamps progress below its
                        // minimum, so the bar shows the start.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void setPlayPauseVisible(boolean visible) {
        // The pause button shows only when asked to and the service plays this playlist; when both
        // buttons exist exactly one is visible afterwards.
        final boolean doShow = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doShow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doShow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only re-tints the current drawable with the accent; every other value resets
            // the shuffle drawable and the inactive tint.
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the single-repeat drawable; ALL_TRACKS and ONE_TRACK end with the
            // accent tint, OFF and unknown values with the inactive tint.
            switch (repeat) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // One Toast is reused with its text replaced each time, so quick mode changes update the
        // message instead of queueing new toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is found on first use and cached; calls before it exists do nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so saved state and later
        // comparisons see the intended title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Only acts when the time label exists, and leaves it visible so a stop during a hidden
        // blink phase still shows the time.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise checks on disk the
        // path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's per-uri records with the files on disk and with what the
     * audio service is playing, then redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Every read in doInBackground and onPostExecute goes through this activity reference.
         */
        Audio567704 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped when cancelled; result is true only when doInBackground changed some cache
            // record.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist activityPlaylist = activity.playlist;
            boolean dirty = false;

            // Nothing happens without a playlist and a bound cache service; the connectivity
            // checks are read once for the whole pass.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                final boolean canUseCache = ConnectivityHelper.canUseCache();
                final boolean canDownload = ConnectivityHelper.canDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameMedia = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached record whose file is gone, or whose cache may not be
                                // used, loses its cached flag; a DOWNLOADED record becomes cached
                                // when its file exists and the cache is usable, and reverts to
                                // NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items start downloading when downloads
                                // are allowed; a PLAYING or STREAMING record for anything but the
                                // service's current item of this playlist becomes STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameMedia)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current item then gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isCurrentPlaylist && sameMedia) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file checks run, and playback
                    // states are left untouched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }
    }

    /**
     * Receives the two SetRingtoneService results registered in onStart; both branches are empty,
     * so the results leave the screen as it is.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one and is
     * synced to the service, a missing file leads to an expand, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or the one shown until now.
                boolean serviceUsingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio567704_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved shuffle and repeat preferences override the modes stored in the
                    // file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once, with the modes just applied.
                    savePlaylistToFile();

                    // A service that had no playlist or the previous one gets the loaded list and
                    // a reset retry count.
                    if (serviceUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expanding the track arrays.
                expandPlaylist();
            } else if ("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Same steps as a load, except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding.
                Playlist expandedPlaylist = Audio567704_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes anything, stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's local broadcasts into control updates while this activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so playback of
            // another playlist leaves these controls alone.
            if (isPlayingThisPlaylist()) {
                if ("com.sampledev.alanwalker.offlinelengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.extra.STATE");
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the pause button, the new title and a zeroed position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Playing:
                            // Playing refreshes everything, which also restarts the one-second
                            // progress loop.
                            refreshPlaybackState();
                            setPlayPauseVisible(true);
                            stopBlinking();
                            break;

                        case Stopped:
                            // Stopped zeroes the controls and blanks the title unless it is the
                            // no_track placeholder.
                            if (seekBar == null) {
                               seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setPlayPauseVisible(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Each state change redraws the list so its rows follow the new state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sampledev.alanwalker.offlinelengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.sampledev.alanwalker.offlinelengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.sampledev.alanwalker.offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped, a real title is
                    // blanked instead of replaced, as the Stopped branch does.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.sampledev.alanwalker.offlinelengkap.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.sampledev.alanwalker.offlinelengkap.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // An error message replaces the title and becomes the saved status text.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and a seek bar, and drives playback through a bound AudioService. Control flows in a
 * fixed order: onCreate builds the views and either builds the playlist from resource arrays or
 * asks Audio545671_PlaylistManager to load or expand it, onStart binds the player and registers
 * three local broadcast receivers, and onServiceConnected reconciles the activity's playlist with
 * the service's and runs any pending auto play. Later state comes back by broadcast:
 * AudioServiceReceiver updates the controls and PlaylistManagerReceiver swaps in loaded or
 * expanded playlists. Shuffle and repeat modes live in a named preference file, and the list
 * scroll position lives in the activity's own preferences. Track context menus lead to track info
 * dialogs, cache downloads and deletes, and setting a track as ringtone, notification or alarm
 * sound after a two step permission chain.
 */
package com.valterio.alanwalker.offlinelengkap;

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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and as both the row click and row context
 * menu listener of PlaylistAdapter. The inner receivers and the connection objects read and write
 * the activity's fields directly, so they are only meaningful while this instance is alive.
 */
public class Audio545671 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean firstRun = true;

    /**
     * Static, so one ThemeHelper is shared by every instance of this activity; it is only
     * consulted by isParentReachable.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates the decision to the shared helper, passing the fixed theme name the helper is
        // asked about.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so the list can change without
        // touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545671_activity_title);
    }

	/**
	 * Holds the last swatch color that was not -1; it is applied as the background of the music
	 * controls section.
	 */
	private int toolbarSwatch;

	/**
	 * Null until onServiceConnected supplies the service and set to null again in onDestroy, so
	 * callers test it before each use.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is created and registered in onStart and unregistered and nulled in
	 * onStop; a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcasts stay inside this process, so the player, ringtone and playlist manager
	 * services reach the receivers without going through the system.
	 */
	private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Filled in by cacheConnection; isCachedFile and several context menu actions fall back to
	 * starting AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True between the cache connection's onServiceConnected and onServiceDisconnected.
	 */
	private boolean cacheBound;

    /**
     * When color is -1 the accent is taken from the primary text color of the toolbar_theme
     * attribute, and if that attribute resolves to 0 the accent keeps its previous value. The
     * muted color starts equal to the accent and is replaced by the theme's secondary text color
     * when the attribute exists. Play, pause, previous, next and the two time labels and the title
     * use the accent; shuffle and repeat use the muted color, which updateShuffleIcon and
     * updateRepeatIcon switch to the accent when a mode is on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int swatchId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (swatchId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, swatchId));
            }
        } else {
            accentColor = color;
        }
        // Defaulting to the accent keeps the mode icons visible even when no toolbar theme is
        // defined.
        mutedColor = accentColor;
        int swatchId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, swatchId), accentColor);
        }
        // Each view is looked up and tinted only if present, so layouts without some of these
        // controls still work.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 means no swatch was found, so the control section keeps its background; color
     * is passed through unchanged, so -1 there makes applyThemeColors fall back to the theme
     * lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controlsSectionView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsSectionView != null) {
                controlsSectionView.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(color);
    }

    /**
     * -1 marks an unresolved source; onCreate fills it from SourceHelper and the share actions use
     * it to name the source when no track text is available.
     */
    int sourceId = -1;

    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

    }

	/**
	 * Handles state, position, text, track and error broadcasts from the player service. Every
	 * broadcast is ignored unless the service's playlist isSameAs this activity's, so playback
	 * started from another playlist cannot change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.sampledev.alanwalker.offlinelengkap.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.extra.STATE");
				// The STATE extra must carry the exact name of a PlaybackState constant, because
				// valueOf throws on any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing shows the pause button, starts the blinking time label and rewinds
                    // the seek bar and time text to zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
					break;
                    case Playing:
                        // updatePlaybackUi reads duration and position from the service and
                        // schedules progressRunnable, so Playing needs no position data from the
                        // broadcast itself.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and stops the blink timer rather than
                        // starting it as the other states do.
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Stopped:
                        // Stopped rewinds progress and clears the title, except when the title
                        // already shows the no track text, which is kept.
                        resetProgress();
                        setPlayPauseVisible(false);
                        startBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    default:
                }
                // Rows are redrawn after every state change because the adapter draws the now
                // playing state of each item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when missing; the seek bar and the time label are
            // moved together so they stay in step.
            if ("com.sampledev.alanwalker.offlinelengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sampledev.alanwalker.offlinelengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.sampledev.alanwalker.offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no track string. While the service is
                // stopped, any other text is replaced by an empty title unless the title already
                // shows the no track string.
                if ((extra == null) || (extra.length() == 0)) {
                    extra = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            extra = "";
                        }
                    }
                }
                setTitleText(extra);
                return;
            }
            // TRACK_CHANGED is consumed without any change here; the following STATE_CHANGED and
            // NOW_PLAYING_TEXT_CHANGED broadcasts update the controls.
            if ("com.sampledev.alanwalker.offlinelengkap.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.sampledev.alanwalker.offlinelengkap.broadcast.ERROR".equals(action)) {
                // The error text replaces the title only when the broadcast carries one.
                String extra = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTitleText(extra);
                }
            }
        }

    }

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
	 * Receives the results of load, expand, save and error operations requested from
	 * Audio545671_PlaylistManager; the new playlist itself is not in the intent but is fetched
	 * from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced. It is false with no service, true
				// when the service has no playlist, true when the service's playlist isSameAs the
				// current one, and false when the service plays a different playlist.
				boolean serviceUsingThisPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist));
				// The modes are read before the swap so the incoming playlist takes the modes the
				// user already chose; getRepeatMode and getShuffleMode read the preference file
				// first.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio545671_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the screen as it was.
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// adoptPlaylist gives the playlist to the service, carrying over the playing
					// index and player state, before the adapter and icons are refreshed.
					adoptPlaylist(currentPlaylist);
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager, which also records
					// it as the manager's current playlist.
					savePlaylistToFile();
					// Only a service that was already on this playlist, or had none, is handed the
					// new object, so another screen's playback is not replaced.
					if (serviceUsingThisPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// A paused service would otherwise keep the time label blinking from an
					// earlier state change.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays instead.
				expandPlaylist();
			} else if ("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here because
				// expandPlaylist already asks the manager to save after expanding.
				boolean serviceUsingThisPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio545671_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceUsingThisPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				// The refresh animation stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if ("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the name of a PlaylistStatus constant; only
				// ERROR_EXPANDING needs handling, because it is the one failure that leaves the
				// refresh animation running.
				String status = intent.getStringExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Assigned in onCreate and used directly by later methods, so onCreate must run before any of
	 * them.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh item, which happens when
	 * needRefresh is true.
	 */
	private MenuItem refreshItem;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; it decides whether the refresh item stays in the options menu
	 * and is saved across recreation.
	 */
	private boolean needRefresh;

        /**
         * Computed by Playlist.hasExpandableTracks over the track type and file arrays; it selects
         * loading or expanding through the manager instead of building the playlist directly in
         * onCreate.
         */
        private boolean playlistExpandable;

	/**
	 * True while the track info dialog is on screen; its OK button and cancel set it back to
	 * false.
	 */
	boolean trackInfoShowing;

        /**
         * The playlist shown in the list. onServiceConnected may replace it with the service's own
         * instance when the two are the same playlist, so both then share one current index.
         */
        private Playlist currentPlaylist;

        private RequestHandle cacheRequest;

        /**
         * These keys live in the activity's getPreferences file, not in the named preference file
         * used for the playback modes.
         */
        private static final String KEY_LIST_INDEX = "listIndex";
        private static final String KEY_PLAYER_STATE = "playerState";
        private static final String KEY_CURRENT_TRACK = "currentTrack";

	// Progress controls
	private SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTime and toggled visible and invisible by blinkTimer.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Now playing text
	private TextView titleView;

	// Playback controls
	private ImageButton playButton;
	/**
	 * The play and pause buttons occupy the same place; setPlayPauseVisible keeps exactly one of
	 * them visible.
	 */
	private ImageButton pauseButton;

	// Item we wish to get track info for
	AudioItem pendingItem;

	// Pending track info
	String trackInfoTitle;
	/**
	 * The trackInfo strings are the dialog contents; applyTrackInfo fills them, onPrepareDialog
	 * shows them, and they are saved in the bundle so a recreated dialog can show them again.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState, reset to 0 for
     * new info and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

        /**
         * These strings are bundle keys shared by onSaveInstanceState and onCreate; renaming one
         * on only one side loses that value on recreation.
         */
        private static final String KEY_PENDING_ITEM = "GettingTrackInfo";
        private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
        private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
        private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
        private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
        private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
        private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
        private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Current text status
	private String statusText;

	// Task used to load track info
	LoadTask loadTask;

	// Last bad HTML we received from 7
	volatile String lastBadHtml;

	// Theme colors
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Used for the shuffle and repeat icons when their mode is off; applyThemeColors replaces the
	 * initial value.
	 */
	private int mutedColor = 0xDFFFFFFF;

	// Task used to sync playback cache
	private PlaybackCacheSyncTask syncTask;

	/**
	 * Both are -1 when nothing is pending; they carry the chosen sound action and track through
	 * the permission dialogs and the system settings screen and are reset once the action runs or
	 * is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * pendingAutoPlayIndex comes from the AutoPlayTrack intent extra on fresh creation; it is
	 * consumed once, by setupPlaylistAdapter if the service is already bound or otherwise by
	 * onServiceConnected, and then reset to -1.
	 */
	private boolean pendingAutoPlay;
	private int pendingAutoPlayIndex = -1;

	private boolean configChanging;

	/**
	 * serviceBound is true between connect and disconnect, bindRequested from the bindService call
	 * until onStop; onStart checks both to avoid a second bind, and onStop checks both so a bind
	 * whose connection has not arrived yet is still unbound.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * One Toast is reused so quick repeated presses replace the text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * These flags decide which entries onCreateTrackMenu adds and are checked again in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

        // Blink timer for the current time text
        private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    private boolean blinkVisible = false;

	// Intervals
	private static final int MILLISECONDS_PER_SECOND = 1000;

	// Track info dialog view
	private View trackInfoView;

	// Codes used to identify actions that can happen after
	// obtaining a permission from the user
	private static final int SAVE_AS_RINGTONE_CODE = 0x01;
	private static final int SAVE_AS_NOTIFICATION_SOUND_CODE = 0x02;
	private static final int SAVE_AS_ALARM_SOUND_CODE = 0x03;

	// Requests
	private static final int REQUEST_WRITE_SETTINGS = 0x32;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread even when a load task callback posts them from elsewhere.
	 */
	private final Handler handler = new Handler();

	// Display rotation
	private int displayRotation = -1;

	/**
	 * Receives the player service once bindService succeeds and reconciles playlists and pending
	 * auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Code after this line tests audioService for null before using it, so a binder that
			// yields no service only skips the reconciliation.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update UI
			updatePlaybackUi();

			// Check if current playlist is playing
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}

			// Sync the current playlist with the playlist of the service
			if (currentPlaylist != null && audioService != null) {
				// A service playlist that isSameAs this one replaces the activity's copy, so
				// progress and index follow the service. An empty or missing service playlist is
				// replaced by the activity's. A different non-empty playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						// Adopt service playlist
						currentPlaylist = servicePlaylist;
						audioService.retryCount = 0;
						// Auto play is turned off on both paths, so connecting alone never starts
						// playback.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							// Update adapter
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Adopt current playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// A pending index from the launching intent is played once and then cleared, so a
				// later reconnect does not restart it.
				if (pendingAutoPlayIndex >= 0) {
					playTrack(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Update UI
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps the old reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Gives access to AudioCacheService for cache lookups, downloads and deletes from the context
	 * menu and the sync task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;

				// The shared cache is made current and this activity's own cache file is merged
				// into it on every connect.
				audioCacheService.useCache("audio_cache.dat");

				audioCacheService.mergeCache("Audio545671_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Dropping cacheRequest on disconnect keeps no request tied to a service that is
				// gone.
				cacheBound = false;
				cacheRequest = null;
			}

	};

    /**
     * Refreshes the seek bar and time label from the service once per second. It reposts itself
     * only while the service reports playing, and it stops when seekBar becomes null, which onStop
     * arranges.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label shows 0:00 instead of
                // a formatted value.
                if (pos != -1) {
                    // valid position
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // invalid position
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // update again in 1 second
                    seekBar.postDelayed(progressRunnable, MILLISECONDS_PER_SECOND);
                }
            }
        }
    };

    /**
     * Order matters here: the music controls stub must be inflated before the buttons are looked
     * up, and the RecyclerView and its layout manager must exist before setupPlaylistAdapter or
     * any list position is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545671_activity_title);

        // Initialize UI controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            // View.NO_ID lets the inflated root keep the id from the music_controls layout
            // instead of taking a new one.
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            // Inflating replaces the stub in the view tree; if nothing comes back the stub is
            // hidden so the space stays empty.
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Fields are still null on a new instance, but the lookups are guarded so a repeated call
        // would keep existing references.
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


        // Initialize list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not resize it, avoiding a full
        // layout pass on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize data
        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(Audio545671.this);
        }

        // True when the track info dialog was showing or a metadata fetch was pending; onCreate
        // then passes 0 instead of one day as the maximum age when asking the manager to load the
        // playlist.
        boolean wasShowingTrackInfo = false;
        // Restore instance state field values
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
            trackInfoShowing = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restoring statusText through setTitleText keeps both the field and the visible
            // title; updatePlaybackUi later keeps this text until a service and playlist are
            // available.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
        	startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
        	needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
		playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Get extras from Intent if available. A recreated activity has already played them.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Auto play without an index is off for every creation path; only an explicit
        // AutoPlayTrack index triggers playback.
        pendingAutoPlay = false;

		// initialize playlist
		if (Audio545671_PlaylistManager.isLoadingOrExpanding(this)) {
			// A recreated activity keeps the expandable and refresh flags restored from the
			// bundle; only a fresh one computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio545671_track_types, R.array.Audio545671_track_files);
				needRefresh = playlistExpandable;
			}

            // Playlist manager already expanding
            if (Audio545671_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
		playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio545671_track_types, R.array.Audio545671_track_files);
		if (playlistExpandable) {
			needRefresh = true;
			// The maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 milliseconds, in the normal
			// case and 0 when track info was showing before recreation.
			long maxAgeMillis = ((!trackInfoShowing && !wasShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
                        loadPlaylistFromFile(maxAgeMillis);
		} else {
			// Non-expandable tracks are built synchronously from the four resource arrays under
			// the same playlist id that expandPlaylist uses, so the two paths produce playlists
			// with one identity.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.id = "Audio545671/playlist_1";
			builder = builder.addTracks(this, R.array.Audio545671_track_files, R.array.Audio545671_track_titles, R.array.Audio545671_track_descriptions, R.array.Audio545671_track_types);
			builder.createMode = Playlist.CreateMode.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.className = getClass().getName();
			// The playlist is complete here, so the adapter is set up right away; with no service
			// bound yet, auto play waits for onServiceConnected.
			currentPlaylist = builder.build();
			setupPlaylistAdapter();
                }
        }

        // Get volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current display rotation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (d != null) {
            // Stored for later use; a missing default display leaves the value at -1.
            displayRotation = d.getRotation();
        }
		// -1 makes applyThemeColors take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
    }

    /**
     * Binding and receiver registration live in onStart so that onStop can undo them symmetrically
     * each time the activity leaves the screen.
     */
    @Override
    public void onStart() {
        super.onStart();

		// Update player type in case it was changed in preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind service
		if (!serviceBound && !bindRequested) {
			// bindRequested is set before bindService so a second onStart before the connection
			// arrives does not bind twice.
			bindRequested = true;
			// The START action and player type extra travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent serviceIntent = new Intent("com.sampledev.alanwalker.offlinelengkap.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if (audioServiceReceiver == null) {
			// The filter lists every action AudioServiceReceiver branches on; an action left out
			// here would never reach the receiver.
			IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.broadcast.ERROR");
			// An IntentFilter accepts an intent whose categories are all in the filter, so
			// broadcasts with no category and ones with the default category both match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        // Register set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		// Register playlist manager receiver
		if (playlistManagerReceiver == null) {
			// These five actions match the branches in PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update UI
		updatePlaybackUi();
	}


	/**
	 * Runs only when an earlier onStop left the activity in the background, so the playlist may
	 * have changed meanwhile.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
		}

		// Update playlist
		if (playlistExpandable) {
			// An EXPANDED status starts a new expansion and a SAVED status reloads the file with a
			// one day maximum age; any other status changes nothing.
			PlaylistStatus playlistStatus = Audio545671_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload playlist
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
        }


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


        /**
         * The list position is saved on every pause, so restoreListPosition finds the latest
         * position after any return.
         */
        @Override
        public void onPause() {
		super.onPause();

			saveListPosition();

                // configChanging is set by onRetainCustomNonConfigurationInstance and reset here
                // on the next pause.
                configChanging = false;
	}


        @Override
        public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
			AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

    /**
     * Teardown mirrors onStart: save the playlist, stop the sync task, unbind, unregister
     * receivers and drop view references.
     */
    @Override
    public void onStop() {
            super.onStop();

		// Save playlist before going to background
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding, because an expansion already saves
			// its result and a second save would overlap.
			if (!Audio545671_PlaylistManager.isSavingOrExpanding(this)) {

				// Save playlist
				savePlaylistToFile();
			}
		}

		// Stop sync task
		if (syncTask != null) {
			// cancel(true) also interrupts the background thread; doInBackground checks
			// isCancelled between playlist items.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind player service, also while its binding is still pending
		if (serviceBound || bindRequested) {
			// Unbinding while the bind is still pending also cancels that pending connection.
			unbindService(playerConnection);
				serviceBound = false;
				bindRequested = false;
		}

		// Unregister audio service receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister set ringtone receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

                // Unregister playlist manager receiver
                if (playlistManagerReceiver != null) {
                    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
                    playlistManagerReceiver = null;
                }

		// Release references to views

		// Now playing text
		titleView = null;

		// Progress controls
		seekBar = null;

		// Stop progress animation
		stopRefreshAnimation();

	}


	/**
	 * A running metadata task is cancelled before super so it cannot deliver results to a
	 * destroyed activity.
	 */
	@Override
	public void onDestroy() {
		// Cancel loadTask if it still exists
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is recreated for a configuration change, so configChanging
		// marks that case until onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The saved fields let onCreate restore the track info dialog, a pending metadata fetch, the
	 * refresh flags and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save states of any pending operations
		if (pendingItem != null) {
			// Saved only when a fetch is in progress; onCreate treats a restored pendingItem as a
			// sign that track info was being shown.
			outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
		}

		// Save last bad html received
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

		// Save flag indicating if we are showing track info
		outState.putBoolean(KEY_TRACK_INFO_SHOWING, trackInfoShowing);

		// Save fields needed by track info dialog
		if (trackInfoShowing) {
			// The scroll offset is stored only while the dialog is showing and its view exists;
			// otherwise the key is absent and onCreate reads the default 0.
			if (trackInfoView != null) {

				// Capture current scroll position of track info
				// dialog so we can restore it
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
							trackInfoScrollY);
				}
			}
		}
            // The track info strings are saved whether or not the dialog is showing.
            outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
            outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
            outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
            outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
            outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
            outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save whether we need to start progress animation when refresh
		// action becomes available
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				startProgressWhenReady);

		// Save whether we need to create refresh action
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);

		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save status text
		outState.putString(KEY_STATUS_TEXT, statusText);
	}


	/**
	 * All restoring happens in onCreate; this override adds nothing to the base behavior.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	// Plays a track specified by a playlist index
	private void playTrack(int trackIndex) {
		// The index is set on the activity's playlist before the adapter lookup, so an out of
		// range index still moves the selection even though nothing plays.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// With no adapter or no item at that index the method returns before contacting the
		// service.
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item == null) {
			return;
		}

		// Have service play pending track
		if (audioService != null) {
			// The service gets the activity's playlist, a reset retry count and auto play turned
			// off before the play intent is sent, so the index in the intent refers to this
			// playlist.
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// The play action comes from the service itself, and the track index travels as an
			// intent extra.
			Intent play = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TRACK_INDEX", trackIndex);
			startService(play);

			// Reset title
			titleView = null;

			// Bind to service if needed
			if (!serviceBound) {
				// If the connection is gone, the same play intent is reused to bind again;
				// otherwise the UI is refreshed immediately.
				bindRequested = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns false without a cache service or with a null or empty name; otherwise it checks
	 * whether a file exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFile(String fileName) {
		if (audioCacheService == null) {
			return false;
		}
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		File file = new File(audioCacheService.getPath(fileName));
		return file.exists();
	}

	/**
	 * Applies the mode to the service, the playlist, the icon and the preferences in that order.
	 * The toastMessage is skipped when null or empty. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Update playback mode of audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Update playback mode of playlist
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		// Update icon that indicates playback mode
		updateRepeatIcon(repeatMode);

		// Save playback mode
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored, and readSavedRepeatMode turns it back with valueOf.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		// Show message
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist and redraws the list. The service's
	 * playlist is reshuffled only when its order differs from the activity's, so a playlist
	 * already reordered above is not shuffled a second time when the service holds the same order.
	 * Switching to SEQUENTIAL only changes the mode fields; no reordering happens here. The mode
	 * is then saved and the icon updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Update playback mode of playlist
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Update playback mode of audio service
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist != null) {
					if (!servicePlaylist.hasSameOrder(currentPlaylist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update icon that indicates playback mode
		updateShuffleIcon(shuffleMode);

		// Save playback mode
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The key name PLAYLIST_MODE holds the shuffle mode, and readSavedShuffleMode
				// reads the same key.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		// Show message
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * The saved value wins; the preference read supplies OFF as default, so the fallbacks to the
	 * playlist, the service and finally OFF run only when prefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = readSavedRepeatMode();
		if (repeat == null) {
			if (currentPlaylist != null) {
				repeat = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}


	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the preference default and the final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = readSavedShuffleMode();
		if (shuffle == null) {
			if (currentPlaylist != null) {
				shuffle = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}


	/**
	 * valueOf throws if the stored text is not the name of a RepeatMode constant; setRepeatMode
	 * writes only names.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = prefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}


	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = prefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}


	/**
	 * A named file, unlike getPreferences, can be read under the same name from other activities
	 * and services in the app.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences("com.sampledev.alanwalker.offlinelengkap.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * With nothing saved the index defaults to 0, which scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	/**
	 * Without a layout manager nothing is saved. Otherwise the first completely visible row is
	 * stored, together with the playlist's player state name and current index when a playlist
	 * exists.
	 */
	private void saveListPosition() {
		// Get top visible item index
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example in an empty list. It is stored
			// as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);

					// Save player state and current track
					if (currentPlaylist != null) {
						editor.putString(KEY_PLAYER_STATE,
								currentPlaylist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK,
								currentPlaylist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is on disk before the pause
					// completes.
					editor.commit();
				}
			}
		}
	}

    /**
     * Creates the adapter once, with this activity as both the click and the menu listener, and on
     * later calls only swaps its playlist. After restoring the list position it runs pending auto
     * play if the service is bound. Playback starts when the service is stopped, or when it is
     * paused on a different playlist; a playing service is never interrupted. For example, a
     * service paused on this same playlist keeps its state and the pending index is simply
     * dropped.
     */
    private void setupPlaylistAdapter() {
        // Add items to list adapter
        if (recyclerView == null) {
            // Called before onCreate finished its view setup, there is nothing to attach to.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio545671));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restore saved list position
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped();
                if (!shouldPlay && audioService.isPaused()) {
                    if (!samePlaylist) {
                        shouldPlay = true;
                    }
                }
                if (shouldPlay) {
                    playTrack(pendingAutoPlayIndex);
                }
                // The pending request is cleared whether or not it played, so it never fires
                // later.
                pendingAutoPlayIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped();
                if (!shouldPlay && audioService.isPaused()) {
                    if (!samePlaylist) {
                        shouldPlay = true;
                    }
                }
                if (shouldPlay) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon; when sharing is not shown it
		// is removed entirely.
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a refresh requested before
		// the menu existed starts animating now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items of the shuffle and repeat submenus are checked from the current modes
		// each time the menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the
		// off item.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeat) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items marked handled stop here; the rest, including both shuffle items, also go to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// This entry always answers with the no current track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved before expanding, so the list returns to the same place once
			// the new playlist is set up.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio545671");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat changes need a playlist; without one the item is passed to the base class.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			// With a service holding a track, the text is the listening to format around the now
			// playing text, followed by a space and the item's uri for a remote item. Otherwise
			// the current playlist item is described, and when all of that is empty the source
			// name is used.
			String share = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (share.length() > 0) {
						share = share + " ";
					}
					share = share + currentItem.uri;
				}
			} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				share = describeTrack(currentPlaylist.getCurrentItem());
			}
			String shareText = share.length() == 0
					? getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId)) : share;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		// After changing the mode these report not handled, so the base class also sees the
		// selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			// Stopping goes through a service intent rather than a direct call, the same way as
			// the other transport actions.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True whenever the service's playlist isSameAs this one, whether the service is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && currentPlaylist != null
				&& currentPlaylist.isSameAs(audioService.getPlaylist()));
	}


	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indices such as RecyclerView.NO_POSITION are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		// Run media type Event Tracking
		Analytics.trackEvent("Audio", "Play",
				"Audio545671");
	}


	/**
	 * Every entry uses the track index as its item id and an action as its group id, which is how
	 * onContextItemSelected recovers both. Nothing is added for an invalid index. A null item gets
	 * the generic header and no track info entry, and the ringtone entry is offered only on
	 * devices with telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// Show the pop-up menu
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(trackIndex)) {
				AudioItem item = currentPlaylist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(
							MENU_GROUP_TRACK_INFO,
							trackIndex,
							0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex,
							0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(MENU_GROUP_SHARE_SHORTCUT, trackIndex, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}


	/**
	 * The item id is the track index set in onCreateTrackMenu and the group id selects the action;
	 * an id of -1 is handed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Storing the item and showing the progress dialog is all that happens here;
		// onPrepareDialog starts the actual metadata load.
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist
						.getItem(menuItemIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_GET_METADATA);
				}
			}
			return true;
		}
		switch (groupId) {
        case MENU_GROUP_RINGTONE:
            // Setting a sound needs permission to write system settings and then storage
            // permission; when the first is missing the user is sent to the system settings screen
            // first.
            if (ringtoneAllowed) {
                // Save selected item as ringtone if we may
                // modify system settings
                if (canWriteSettings()) {
                    requestPermissionForAction(
                            SAVE_AS_RINGTONE_CODE, menuItemIndex);
                } else {
                    // Request permission
                    requestWriteSettingsPermission(
                            SAVE_AS_RINGTONE_CODE, menuItemIndex);
                }
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationAllowed) {
                // Save selected item as notification sound if
                // we may modify system settings
                if (canWriteSettings()) {
                    requestPermissionForAction(
                            SAVE_AS_NOTIFICATION_SOUND_CODE, menuItemIndex);
                } else {
                    // Request permission
                    requestWriteSettingsPermission(
                            SAVE_AS_NOTIFICATION_SOUND_CODE, menuItemIndex);
                }
            }
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (alarmAllowed) {
                // Save selected item as alarm sound if
                // we may modify system settings
                if (canWriteSettings()) {
                    requestPermissionForAction(
                            SAVE_AS_ALARM_SOUND_CODE, menuItemIndex);
                } else {
                    // Request permission
                    requestWriteSettingsPermission(
                            SAVE_AS_ALARM_SOUND_CODE, menuItemIndex);
                }
            }
            break;
        // Builds the same kind of text as the share menu item, from the selected track instead of
        // the playing one.
        case MENU_GROUP_SHARE_SHORTCUT:
            if (shareAllowed) {
                // Share selected item with other apps
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        String share = describeTrack(audioItem);
                        if (share.length() == 0) {
                            share = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(Audio545671.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(Audio545671.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
		// Only non-live audio files qualify. The play intent carries the track index, player type,
		// playlist id, manager action prefix, title and a PendingIntent that reloads the saved
		// playlist file, so the service can rebuild the playlist when the download finishes. Fresh
		// request codes keep each PendingIntent separate, since the system reuses a PendingIntent
		// with the same request code and an equal intent even when the extras differ.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
				if (audioItem != null && audioItem.isAudioFile() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodeGenerator.next();
					Playlist playlist = currentPlaylist;
					String title = audioItem.title;

					// Intent that plays the item once it is downloaded
					Intent play = new Intent("com.sampledev.alanwalker.offlinelengkap.audio.action.PLAY",
							null, this, AudioService.class);
					play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TRACK_INDEX",
							menuItemIndex);
					play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYER_TYPE",
							0);
					if (playlist != null) {
						play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYLIST_ID",
								playlist.id);
					}
					play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio545671_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TITLE",
								title);
					}
					Intent load = Audio545671_PlaylistManager.createLoadIntent(this,
							"Audio545671_playlist.json");
					play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), load, 0));
					PendingIntent startServicePendingIntent = PendingIntent.getService(this, requestCode, play, 0);
					if (startServicePendingIntent != null) {
						// A bound cache service gets the download directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the uri and the auto
						// play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, startServicePendingIntent);
						} else {
							Intent download = new Intent("com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI",
									audioItem.uri);
							download.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY",
									true);
							download.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY_INTENT",
									startServicePendingIntent);
							startService(download);
						}

						// Run media type Event Tracking
						Analytics.trackEvent("Audio", "Play", "Audio545671");
					} else {
						// A null PendingIntent means nothing could be scheduled, so the user is
						// told instead.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Live streams and non-audio items are skipped without a message; a bound cache service is
		// called directly, otherwise it is started with a DOWNLOAD intent that has auto play off.
		case MENU_GROUP_DOWNLOAD:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
				if (audioItem != null) {
					if (audioItem.isAudioFile() && !audioItem.type.isLiveStream()) {
						// Get URI of item
						String fromUri = audioItem.uri;

						// Download item to cache
						if (audioCacheService != null) {
							audioCacheService.download(fromUri);
						} else {
							// Start AudioCacheService to process queue
							Intent download = new Intent(
									"com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							download.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI",
									fromUri);
							download.putExtra(
									"com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
			}
			break;
		case MENU_GROUP_CACHE_DELETE:
			// Works only while the cache service is bound; otherwise the selection does nothing.
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioCacheService.delete(audioItem.uri);
				}
			}
			break;
		case MENU_GROUP_PLAY: {
					playTrack(menuItemIndex);

					// Run media type Event Tracking
					Analytics.trackEvent("Audio", "Play",
							"Audio545671");
			break;
		}
		case MENU_GROUP_PLAY_ON_CLICK: {
					playTrack(menuItemIndex);

					// Run media type Event Tracking
					Analytics.trackEvent("Audio", "Play",
							"Audio545671");
			break;
		}
		// Applies only when this playlist is the service's and the selected track is its current
		// one; auto play is disabled first and then a pause is sent.
		case MENU_GROUP_PREVENT_AUTO_PLAY: {
			boolean preventAutoplay = false;
			if (audioService != null && currentPlaylist != null) {
				if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
					// Current playlist is playing
					if (currentPlaylist.isCurrentIndex(menuItemIndex)) {
						// Selected item is playing
						preventAutoplay = true;
					}
				}
			}

			if (preventAutoplay) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent pausePlayback = new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(pausePlayback);
			}
			break;
		}
		// Same check as above, but ends with a stop instead of a pause.
		case MENU_GROUP_STOP_PLAYBACK_NOW: {
			boolean stopPlayback = false;
			if (audioService != null && currentPlaylist != null) {
				if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
					// Current playlist is playing
					if (currentPlaylist.isCurrentIndex(menuItemIndex)) {
						// Selected item is playing
						stopPlayback = true;
					}
				}
			}

			if (stopPlayback) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				// Stop playback now
				Intent stop = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stop);
			}
			break;
		}
		// Needs a bound player service even for tracks that are not playing. The current track of
		// the service's playlist is rewound to 0 and its cache progress reset; any other track
		// only has its cache progress reset, which needs the cache service. The list is redrawn
		// when something changed.
		case MENU_GROUP_REMOVE_CACHED_COPY: {
			if (audioService != null && currentPlaylist != null) {
				boolean removedCachedCopy = false;
				if (currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(menuItemIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					// Rewind the playing track
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(menuItemIndex), 0);
					}
					removedCachedCopy = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(currentPlaylist.getUri(menuItemIndex), 0);
					removedCachedCopy = true;
				}

				if (removedCachedCopy) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Deletes directly through a bound cache service or otherwise starts it with a DELETE
		// intent for the item's uri.
		case MENU_GROUP_OFFLINE_DELETE: {
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.delete(audioItem.uri);
					} else {
						// Start AudioCacheService to process queue
						Intent deleteIntent = new Intent(
								"com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		}
		default:
				return super.onContextItemSelected(item);
		}
		// Every handled group ends here; unknown groups already returned through the default
		// branch.
		return true;
	}

    /**
     * The pending fields are set first because the permission dialog and the result callback both
     * read them later. If storage permission is missing, a rationale dialog or a direct request
     * follows and the result arrives in onRequestPermissionsResult. If it is already granted, the
     * sound is set at once for the stored track and the pending fields are cleared.
     */
    private void requestPermissionForAction(int requestCode, int trackIndex) {
        // Verify that the required permissions have been granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode at click time,
                                // so the result callback gets the same code that was stored.
                                ActivityCompat.requestPermissions(
                                        Audio545671.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending action,
                                // so a later result cannot apply it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Start action
            switch (requestCode) {
                case SAVE_AS_RINGTONE_CODE:
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_AS_NOTIFICATION_SOUND_CODE:
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_AS_ALARM_SOUND_CODE:
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Release pending action
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(Audio545671.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dlg.show();
	}


	/**
	 * Only the first result is checked because a single permission is requested. The pending
	 * fields are cleared afterwards for every code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case SAVE_AS_RINGTONE_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SAVE_AS_NOTIFICATION_SOUND_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SAVE_AS_ALARM_SOUND_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The pending action is stored before the dialog so it survives the trip to the system
	 * settings screen; the positive button opens the write settings screen for this app and the
	 * answer comes back in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Get permission from user
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Explain why we are requesting permission
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package scheme makes the settings screen open directly on this app's
					// entry.
					intent.setData(Uri.parse("package:com.sampledev.alanwalker.offlinelengkap"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}


	/**
	 * Returning from the settings screen does not report a usable result code, so permission is
	 * checked again; if writing is now allowed the storage permission step follows for the stored
	 * action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: // came back from permission screen
			if (canWriteSettings()) {
				// Permission has been granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Request permission for pending action
					requestPermissionForAction(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Permission was not granted; clear pending data
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		// The base class sees every result, including the settings screen return.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Returns whether the app may modify system settings;
	// an explicit permission is needed on Android 6.0 and above
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Shows track info on UI thread
	// @param audioItem - item being shown
	// @param stationInfo - metadata of item
	void showTrackInfo(final AudioItem audioItem,
			final StationInfo stationInfo) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_METADATA);
					applyTrackInfo(audioItem, stationInfo);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}


        /**
         * A null uri counts as not new. A uri equal to lastBadHtml counts as not new, so the
         * stream is not fetched again and empty station info is shown instead.
         */
        private boolean isNewHtml(String uri) {
            boolean result = false;
            if (uri != null) {
                result = !uri.equals(lastBadHtml);
            }
            return result;
	}


	/**
	 * These are managed dialogs, so the activity keeps each one after creation and calls
	 * onPrepareDialog before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:

			// Inflate a layout for the dialog
			LayoutInflater factory = LayoutInflater.from(Audio545671.this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			// Create and return a dialog using the layout
			dialog = new AlertDialog.Builder(
					Audio545671.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// Closing the dialog either way clears trackInfoShowing so it
									// is not saved as showing.
									trackInfoShowing = false;
								}
                            })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}
					)
					.create();
			break;
		case DIALOG_GET_METADATA:

			// Create a progress dialog
			ProgressDialog progressDialog = new ProgressDialog(Audio545671.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running load task and removes the dialog so
			// the next request gets a fresh one.
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel any pending get metadata operation
							if (loadTask != null) {
								loadTask.cancel(true);
								loadTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GET_METADATA);
							}
						}
					}
					);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	/**
	 * The track info branch fills the dialog on each showing. Each optional field has a heading, a
	 * divider and a text that are all shown for non-empty text and all set to GONE otherwise, so
	 * empty fields take no space. The title falls back to the no title string.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:

			// Show info for current track
			if (trackInfoShowing) {
				if (trackInfoView != null) {

	        // Title text
	        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	        if (titleText != null) {
	            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	                titleText.setText(trackInfoTitle);
	            } else {
	                titleText.setText(getString(R.string.track_has_no_title));
	            }
	        }

	        // Artist heading
	        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            if (artistHeading != null) {
	                artistHeading.setVisibility(View.VISIBLE);
	            }
	            if (artistLine != null) {
	                artistLine.setVisibility(View.VISIBLE);
	            }
	            if (artistText != null) {
	                artistText.setText(trackInfoArtist);
	                artistText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (artistHeading != null) {
	                artistHeading.setVisibility(View.GONE);
	            }
	            if (artistLine != null) {
	                artistLine.setVisibility(View.GONE);
	            }
	            if (artistText != null) {
	                artistText.setVisibility(View.GONE);
	            }
	        }

	        // Album heading
	        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        View albumLine = trackInfoView.findViewById(R.id.album_line);
	        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            if (albumHeading != null) {
	                albumHeading.setVisibility(View.VISIBLE);
	            }
	            if (albumLine != null) {
	                albumLine.setVisibility(View.VISIBLE);
	            }
	            if (albumText != null) {
	                albumText.setText(trackInfoAlbum);
	                albumText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (albumHeading != null) {
	                albumHeading.setVisibility(View.GONE);
	            }
	            if (albumLine != null) {
	                albumLine.setVisibility(View.GONE);
	            }
	            if (albumText != null) {
	                albumText.setVisibility(View.GONE);
	            }
	        }

	        // Year heading
	        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        View yearLine = trackInfoView.findViewById(R.id.year_line);
	        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            if (yearHeading != null) {
	                yearHeading.setVisibility(View.VISIBLE);
	            }
	            if (yearLine != null) {
	                yearLine.setVisibility(View.VISIBLE);
	            }
	            if (yearText != null) {
	                yearText.setText(trackInfoYear);
	                yearText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (yearHeading != null) {
	                yearHeading.setVisibility(View.GONE);
	            }
	            if (yearLine != null) {
	                yearLine.setVisibility(View.GONE);
	            }
	            if (yearText != null) {
	                yearText.setVisibility(View.GONE);
	            }
	        }

	        // Shoutcast heading
	        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            if (shoutcastHeading != null) {
	                shoutcastHeading.setVisibility(View.VISIBLE);
	            }
	            if (shoutcastLine != null) {
	                shoutcastLine.setVisibility(View.VISIBLE);
	            }
	            if (shoutcastText != null) {
	                shoutcastText.setText(trackInfoShoutcast);
	                shoutcastText.setVisibility(View.VISIBLE);
	            }
	        } else {
	            if (shoutcastHeading != null) {
	                shoutcastHeading.setVisibility(View.GONE);
	            }
	            if (shoutcastLine != null) {
	                shoutcastLine.setVisibility(View.GONE);
	            }
	            if (shoutcastText != null) {
	                shoutcastText.setVisibility(View.GONE);
	            }
	        }

	        // Description heading
	        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (descriptionHeading != null) {
	                    descriptionHeading.setVisibility(View.VISIBLE);
	                }
	                if (descriptionLine != null) {
	                    descriptionLine.setVisibility(View.VISIBLE);
	                }
	                if (descriptionText != null) {
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(View.VISIBLE);

	                    // Restore saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
	                }
	        } else {
	            if (descriptionHeading != null) {
	                descriptionHeading.setVisibility(View.GONE);
	            }
	            if (descriptionLine != null) {
	                descriptionLine.setVisibility(View.GONE);
	            }
	            if (descriptionText != null) {
	                descriptionText.setVisibility(View.GONE);
	            }
	        }
				}
			}
			break;

		// The metadata branch starts the load for pendingItem. Live streams use MetadataTask
		// unless isNewHtml says the uri matched lastBadHtml, in which case empty station info is
		// shown at once. Other items use AssetLoadTask for assets and UrlLoadTask otherwise, and
		// every task reports through showTrackInfo.
		case DIALOG_GET_METADATA:
			// Get metadata for pending track
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// Item is a stream so get metadata from 7
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final LoadTask.OnFinishCallback callback = new LoadTask.OnFinishCallback() {
				                    @Override
				                    public final void onFinish(StationInfo stationInfo) {
				                        showTrackInfo(item, stationInfo);
				                    }
				                };
				                MetadataTask metadataTask = new MetadataTask(callback);
				                loadTask = metadataTask;
                		metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, StationInfo.empty());
					}
				} else {
					// Item is not a stream
					pendingItem = item;
	                final LoadTask.OnFinishCallback callback = new LoadTask.OnFinishCallback() {
	                    @Override
	                    public final void onFinish(StationInfo stationInfo) {
	                        showTrackInfo(item, stationInfo);
	                    }
	                };
					// An asset path gets the playlist root folder prepended when one is set; with
					// root folder music and uri a.mp3 the task opens music/a.mp3.
					if (item.isAsset()) {
						// Item is in the assets directory
	                    AssetLoadTask assetTask = new AssetLoadTask(callback);
	                    loadTask = assetTask;
						try {
		                    String fromUri = item.uri;
		                    String rootFolder = currentPlaylist.rootFolder;
		                    if (rootFolder != null && !"".equals(rootFolder)) {
		                        fromUri = rootFolder + "/" + fromUri;
		                    }
							assetTask.execute(getAssets().openFd(fromUri));
						} catch (IOException e) {
							// When the asset cannot be opened the pending state is cleared and the
							// progress dialog removal is posted, since removing a dialog inside
							// its own prepare call is avoided.
							e.printStackTrace();

							// Clear pending info
							loadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_METADATA);
									}

								});
							}
						}
					} else {
						// Item is not an asset
	                    UrlLoadTask urlTask = new UrlLoadTask(callback);
	                    loadTask = urlTask;
                		urlTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example after the fetch was cancelled, the progress
				// dialog is removed on the next main loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GET_METADATA);
							}
						}
					);
				}
			}
			break;
		}
	}

	// Returns true if device has telephony capability
	// Returns false for Wifi devices
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
		// counts as a device without telephony.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	// Sets the audio item specified by trackIndex
	// as the default ringtone, notification sound, or alarm sound
	private void setAsSound(int trackIndex, int type) {
		// Check that we have external storage available
		if (!isExternalStorageMounted()) {
			// We do not have external storage
			Toast.makeText(
					Audio545671.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Check that we have a playlist
		if (currentPlaylist == null) {
			// We do not have a playlist
			Toast.makeText(Audio545671.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Check that we got a valid item
		AudioItem item = null;
		if (currentPlaylist.isValidIndex(trackIndex)) {
			item = currentPlaylist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(
				Audio545671.this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {

			// Selected item is a live stream
			Toast.makeText(
					Audio545671.this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone cannot be set on a device without telephony
		if (!hasTelephony()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
						Audio545671.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra(
				"com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra(
				"com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.AUDIO_FOLDER",
				currentPlaylist.rootFolder);
		i.putExtra(
				"com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.RINGTONE_TYPE", type);
		startService(i);
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(type));
		}
		return result;
	}

	// Determine whether external storage is mounted as read/write
	private static boolean isExternalStorageMounted() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = true;
		} else {
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * Builds the title with the non-empty extra fields in parentheses, adds a space and the uri
	 * for remote items, and wraps the result in the listening to format. For a title T with album
	 * A and artist B the name is T (A, B); with only the artist it is T (B); with no extra fields
	 * it stays T. Without a title the uri alone is used.
	 */
	private String describeTrack(AudioItem audioItem) {
		String name = "";
		if (audioItem != null) {

			// Use track name if it exists
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {

				// Include additional fields to generate description
                String album = audioItem.album;
                String artist = audioItem.artist;
				String shoutcast = audioItem.shoutcast;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

				if (hasAlbum || hasArtist || hasShoutcast) {

					// Create expanded name that includes the fields
					trackTitle += " (";

					if (hasAlbum) {
						trackTitle += album;

						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasShoutcast) {
							trackTitle += ", " + shoutcast;
						}
					} else {

						if (hasArtist) {
							trackTitle += artist;

							if (hasShoutcast) {
								trackTitle += ", " + shoutcast;
							}
						} else {

							if (hasShoutcast) {
								trackTitle += shoutcast;
							}
						}
					}

					// Close off grouping
					trackTitle += ")";
				}

				// For a remote file, include its URL
                if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}

				// Use name
				name = trackTitle;

			} else {

				// Name is not available; use file name
				String fileName = audioItem.uri;
				if (fileName != null
						&& fileName.length() > 0) {
					name = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Play current track
					audioService
							.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;

					Intent play = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					// Get track index
					int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.TRACK_INDEX", index);

					play.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.PLAYER_TYPE",
							0);

					startService(play);

					// Run media type Event Tracking
					Analytics.trackEvent("Audio",
							"Play",
							"Audio545671");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go through the service;
				// otherwise only the activity's playlist selection moves and the list is redrawn,
				// without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast for
				// the new mode.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Switch to the next repeat mode
				Playlist.RepeatMode repeat = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeat) {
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
	 * Without a menu item yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu calls this again once the item exists.
	 */
	private void startRefreshAnimation() {
		// Start refresh item view animation
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	private void stopRefreshAnimation() {
		// Stop refresh item view animation
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The flag is cleared even without a menu item, so a stopped refresh is not started later
		// by onCreateOptionsMenu.
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call because onStop drops it. With this playlist on the
	 * service the bar is enabled and, if there is a track, its max, position, times and title come
	 * from the service and the progress timer starts while playing. Otherwise the bar is disabled,
	 * the times reset to 0:00 and the title shows the no track text.
	 */
	private void updatePlaybackUi() {

		// Get seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// Show progress
				seekBar.setEnabled(true);

				// Update UI based on what service is doing

				if (audioService.hasTrack()) {

					// Get maximum value
					seekBar.setMax(audioService.getDuration());

					// Update now playing text
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when no title view is known yet or the
						// current text is missing or the no track string, so an error or status
						// message stays.
						setTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// If we are playing, kick off a progress update timer
						seekBar.postDelayed(
								progressRunnable, MILLISECONDS_PER_SECOND);
					}
				} else {

					// Reset progress
					seekBar.setProgress(0);
				}

				// Listen for users dragging the seekbar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							if (fromUser && audioService != null) {

								// Seek to this position
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {}
					}
				);

				// Update play/pause icon
				setPlayPauseVisible(audioService.isPlaying());
			} else {

				// Disable progress controls
				seekBar.setEnabled(false);

				// Reset progress
				seekBar.setProgress(0);

				// Hide pause, show play button since playback stopped
				setPlayPauseVisible(false);

				// Update times
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// A status text restored in onCreate stays until the service and the playlist are there.
				if ((audioService != null && currentPlaylist != null) || statusText == null) {
					setTitleText(getString(R.string.no_track));
				}
				startBlinking();

				// Update list adapter so item views that are
				// caching now playing state can update their appearance
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager is started with the playlist file name and the maximum age; its answer is
	 * handled by PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent load = new Intent("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.action.LOAD", null,
				this, Audio545671_PlaylistManager.class);
		load.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME", "Audio545671_playlist.json");
        load.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(load);
	}

	private void savePlaylistToFile() {
		Intent save = new Intent("com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.action.SAVE",
				null, this, Audio545671_PlaylistManager.class);
		save.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME", "Audio545671_playlist.json");
		// The playlist is handed over through the manager's static setter before the save request
		// is sent, because startService runs the request later and the manager reads the playlist
		// from there.
		Audio545671_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(save);
	}

	/**
	 * Registers an empty playlist with the fixed id and the current modes with the manager, then
	 * asks it to fill that playlist from the four resource arrays and save it to the playlist
	 * file. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
	 * animation runs until then.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent(
				"com.sampledev.alanwalker.offlinelengkap.Audio545671.PlaylistManager.action.EXPAND", null,
		getApplicationContext(), Audio545671_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio545671/playlist_1";
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist playlist = builder.build();
		Audio545671_PlaylistManager.setCurrentPlaylist(playlist);
		expand.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio545671_track_files);
		expand.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio545671_track_titles);
		expand.putExtra(
				"com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio545671_track_descriptions);
		expand.putExtra(
				"com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545671_track_types);
		expand.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME", "Audio545671_playlist.json");
		expand.putExtra("com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expand);
		startRefreshAnimation();
	}

	private void setPlayPauseVisible(boolean visible) {
		// The pause button shows only when both the caller asks for it and this playlist is on the
		// service; a service playing another playlist leaves the play button showing.
		boolean showPause = visible && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; every other mode sets the
	 * plain shuffle drawable with the muted tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat one drawable and ALL_TRACKS the plain repeat drawable, both with
	 * the accent; OFF and any other mode use the plain drawable with the muted tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				// The next setColorFilter call replaces this one, so the accent color is what ends
				// up on the icon.
				repeatButton.setColorFilter(
					ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	/**
	 * Null or empty messages are dropped; otherwise the shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio545671.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; a layout without it makes this a no op.
	 */
	private void setTotalTime(String time) {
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

	private void setTitleText(String text) {
		// statusText is stored even when the view is missing, because it is saved in the bundle
		// and compared against the no track string elsewhere.
		statusText = text;

		// Set title text
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Blinking starts only after setCurrentTime has found the time label, and the label is made
	 * visible when the timer starts.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Updates UI with track info field values
	private void applyTrackInfo(AudioItem audioItem, StationInfo stationInfo) {
		if (stationInfo != null && stationInfo != StationInfo.empty()) {
			// Use name received from station server
			String separator = System.getProperty("line.separator");
			if (stationInfo.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + separator + separator
						+ stationInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}

			// Status
			trackInfoShoutcast = getString(stationInfo.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator;

			// Listeners
			trackInfoShoutcast += getString(
					R.string.metadata_current_listeners, stationInfo.currentListeners,
					stationInfo.uniqueListeners) + separator;

			// Peak listeners
			trackInfoShoutcast += getString(
					R.string.metadata_peak_listeners, stationInfo.peakListeners)
					+ separator;

			// Maximum listeners
			trackInfoShoutcast += getString(
					R.string.metadata_max_listeners, stationInfo.maxListeners)
					+ separator;

			// Bitrate
			trackInfoShoutcast += getString(R.string.metadata_bitrate,
					stationInfo.bitrate);
		} else {

			// Use name of the item
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist
		trackInfoArtist = "";

		// Album
		trackInfoAlbum = "";

		// Year
		trackInfoYear = "";

		// Description
		trackInfoDescription = audioItem.description;
	}


	// Resets seek position to starting position
	private void resetProgress() {
		// Reset seek bar
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Update elapsed time text
		setCurrentTime("0:00");
	}

	// Adopts existing playlist for use with current activity
	private void adoptPlaylist(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
		    Playlist.syncShared();

		    if (!servicePlaylist.contentEquals(currentPlaylist)) {
		    	// A service playing a different playlist keeps it, and the method returns without
		    	// handing anything over.
		    	if (!servicePlaylist.isSameAs(playlist)) {
		    		return;
		    	}
				int activeIndex = servicePlaylist.getCurrentIndex();
				// The service's index is kept only if its item is the one the service reports as
				// current; otherwise the current item is searched in the new playlist, first as an
				// item and then by uri, and -1 means no match.
				if (activeIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
					// Match the playing item by item or by URI
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						activeIndex = playlist.indexOf(audioItem);
						if (activeIndex == -1) {
							activeIndex = playlist.indexOfUri(audioItem.uri);
						}
					} else {
						activeIndex = -1;
					}
				}
				// An index that is still -1 or out of range leaves the new playlist's own current
				// index unchanged.
				if (playlist.isValidIndex(activeIndex)) {
					playlist.setCurrentIndex(activeIndex);
				}
		    }

			// The next playlist gets the player state of the last playlist
			playlist.playerState = audioService.getState();
		}

		// Adopt playlist
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Reconciles the cache service's per item flags with the files on disk and with what the
     * player is doing, off the main thread. It reads the activity's fields through activity, which
     * has to be assigned before execute, and returns true when any flag changed so onPostExecute
     * redraws the list.
     */
    final class PlaybackCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio545671 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
		boolean result = false;
		AudioCacheService cacheService = activity.audioCacheService;

		if (activity.currentPlaylist != null &&
				cacheService != null) {

			// Get preferences
			boolean allowStreamingToCache = ConnectivityHelper.canUseCache();
			boolean allowQueue = ConnectivityHelper.canDownload();

			if (activity.audioService != null) {

				// Get current playlist
				boolean isPlayingCurrentPlaylist = activity.currentPlaylist.isSameAs(
						activity.audioService.getPlaylist());

				// Get AudioItem that is playing
				AudioItem serviceItem = (isPlayingCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty());

				// Get the number of audio items to match against cache items
				int numItems = activity.currentPlaylist.size();

				// Check each item in playlist
				for (int i = 0; i < numItems && !isCancelled(); i++) {

					// Get playlist item
					AudioItem playlistItem = activity.currentPlaylist.getItem(i);
					if (playlistItem == null) {
						continue;
					}

					// Get URI of playlist item
					String fromUri = playlistItem.uri;

					boolean isServiceItem = playlistItem.isSameAs(serviceItem);

					if (cacheService.contains(fromUri)) {

						// Get cache item corresponding to playlist item
						CacheItem cacheItem = cacheService.getItem(fromUri);

						// Cached entries lose their cached flag when the file is gone or streaming
						// to cache is not allowed.
						if (cacheItem.cached) {

							// Inspect file represented by cacheItem
							if (!(allowStreamingToCache && activity.isCachedFile(cacheItem.fileName))) {

								// Cached copy is missing; remove from cache
								cacheService.setCached(fromUri, false);

								// Cache item state changed
								result = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

							// Inspect file represented by cacheItem
							if (allowStreamingToCache && activity.isCachedFile(cacheItem.fileName)) {

								// Item is still in cache
								cacheService.setCached(fromUri, true);
							} else {

								// Item has been removed from cache
								cacheService.setState(fromUri, CacheItem.CacheState.NONE);
							}
							result = true;
						}

						// Restart item in queue
						CacheItem.CacheState state = cacheItem.state;
						// Queued entries are restarted only when downloads are allowed and the
						// item is a non-live audio file; PLAYING or STREAMING entries that are not
						// the service's current item are set to STOPPED.
						if (allowQueue && state == CacheItem.CacheState.QUEUED) {
							if (playlistItem.isAudioFile() && !playlistItem.type.isLiveStream()) {
								cacheService.download(playlistItem.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
								(!isPlayingCurrentPlaylist || !isServiceItem)) {
							// Reset progress indicator of an item that is no longer playing
							cacheService.setState(fromUri,
									CacheItem.CacheState.STOPPED);
							result = true;
						}
					}


					// Show progress bar if item is playing
					if (isPlayingCurrentPlaylist && isServiceItem) {

						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								cacheService.setState(fromUri,
										CacheItem.CacheState.STREAMING);
							} else {
								cacheService.setState(fromUri,
										CacheItem.CacheState.PLAYING);
							}
							result = true;
						} else if (activity.audioService.isPaused()) {
							// Playlist item is paused
							cacheService.setState(fromUri,
									CacheItem.CacheState.PAUSED);
							result = true;
						}
					}

				}
			} else {

				// Get the number of items to check
				int numItems = activity.currentPlaylist.size();

				for (int i = 0; i < numItems && !isCancelled(); i++) {

					// Get playlist item
					AudioItem playlistItem = activity.currentPlaylist.getItem(i);
					if (playlistItem == null) {
						continue;
					}

					// Get URI of playlist item
					String fromUri = playlistItem.uri;

					// Figure out if there is a cached file corresponding to this playlist item
					if (cacheService.contains(fromUri)) {

						// Obtain a cache item representing the cache file
						CacheItem cacheItem = cacheService.getItem(fromUri);

						// Without a service, a cached entry whose file still exists is skipped,
						// and only DOWNLOADED non-cached entries are examined further.
						if (cacheItem.cached) {
							if (allowStreamingToCache && activity.isCachedFile(cacheItem.fileName)) {
								continue;
							}

							// Cached copy is missing; remove from cache
							cacheService.setCached(fromUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (allowStreamingToCache && activity.isCachedFile(cacheItem.fileName)) {
								// Item is still in cache
								cacheService.setCached(fromUri, true);
							} else {

								// Item has been removed from cache
								cacheService.setState(fromUri, CacheItem.CacheState.NONE);
							}
						}
						result = true;
					}

				}
			}
		}

		return result;
	}

		@Override
		protected final void onCancelled() {
		}

        @Override
        protected final void onPostExecute(Boolean result) {
		// Runs on the main thread; the list is redrawn only when the task was not cancelled and
		// reported a change.
		if (!isCancelled() && result && activity.recyclerView != null) {

			// Refresh list
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

    }

	// Dialog IDs

	// Progress dialog shown while getting metadata
	static final int DIALOG_GET_METADATA = 3;

	// Dialog that shows the results of a Get Metadata operation
	static final int DIALOG_TRACK_INFO = 2;

	// Context Menu group IDs
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_SHORTCUT = 4;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_DELETE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ON_CLICK = 15;
	private static final int MENU_GROUP_PREVENT_AUTO_PLAY = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK_NOW = 17;
	private static final int MENU_GROUP_REMOVE_CACHED_COPY = 18;
	private static final int MENU_GROUP_OFFLINE_DELETE = 19;

	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

}

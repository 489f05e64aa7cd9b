/*
 * Android service that holds one in-memory AudioCacheMap of audio items keyed by source URI,
 * downloads items into it, and persists whole maps under a cache name. Commands arrive through
 * onStartCommand or bound calls. Downloads go to FileDownloader, and its local broadcasts drive
 * item state, a foreground notification and an active-download count. Named maps are handed to and
 * from AudioCacheSaver and AudioCacheLoader through the static cacheMaps table. savingFilename,
 * loadingFilename and pendingFilename track operations in flight, and lastChangedTime versus
 * lastSavedTime decides when to autosave. Results reach other components as LocalBroadcastManager
 * broadcasts.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements RequestHandle {
	/**
	 * Command actions dispatched by onStartCommand; each must be the exact intent action, since
	 * the dispatch compares with equals.
	 */
	public static final String ACTION_START = "com.sampledev.alanwalker.offlinelengkap.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.sampledev.alanwalker.offlinelengkap.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SAVE_CACHE = "com.sampledev.alanwalker.offlinelengkap.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.sampledev.alanwalker.offlinelengkap.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE = "com.sampledev.alanwalker.offlinelengkap.AudioCache.action.DELETE";

	/**
	 * Actions of the local broadcasts this service sends, delivered only within the app process
	 * through LocalBroadcastManager, each carrying category DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADED = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_SAVED = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.sampledev.alanwalker.offlinelengkap.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys, shared by incoming commands, outgoing broadcasts and the intents exchanged with
	 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
	 */
	public static final String EXTRA_OVERWRITE = "com.sampledev.alanwalker.offlinelengkap.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.sampledev.alanwalker.offlinelengkap.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_FILENAME = "com.sampledev.alanwalker.offlinelengkap.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.sampledev.alanwalker.offlinelengkap.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.alanwalker.offlinelengkap.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ERROR_MESSAGE = "com.sampledev.alanwalker.offlinelengkap.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.sampledev.alanwalker.offlinelengkap.extra.FILE";
	public static final String EXTRA_STATUS = "com.sampledev.alanwalker.offlinelengkap.extra.STATUS";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampledev.alanwalker.offlinelengkap.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_FROM_URI = "com.sampledev.alanwalker.offlinelengkap.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.sampledev.alanwalker.offlinelengkap.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.sampledev.alanwalker.offlinelengkap.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.sampledev.alanwalker.offlinelengkap.extra.TOTAL_BYTES";
	public static final String EXTRA_KEY = "com.sampledev.alanwalker.offlinelengkap.extra.KEY";
	public static final String EXTRA_PATH = "com.sampledev.alanwalker.offlinelengkap.extra.PATH";
	public static final String EXTRA_TIMESTAMP = "com.sampledev.alanwalker.offlinelengkap.extra.TIMESTAMP";

	/**
	 * Also returned by getMaxCacheItems so other classes build maps of the same size.
	 */
	private static final int MAX_IN_MEM_CACHE_ITEMS = 1024; // capacity given to each AudioCacheMap

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the persistent cache the in-memory map belongs to. While empty, saves are skipped
	 * and the first useCache merges existing items into the named cache.
	 */
	private String currentFilename = "";

	/**
	 * Each receiver is kept in a field so onDestroy can unregister that same instance; null means
	 * not registered.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private FileDownloaderReceiver downloaderReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioCacheSaverReceiver saverReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioCacheLoaderReceiver loaderReceiver;
	@SuppressWarnings("FieldCanBeLocal")
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * hasUnsavedChanges compares these two times. Status changes and completed loads set
	 * lastChangedTime; only a SAVED result for the tracked save sets lastSavedTime.
	 */
	private long lastSavedTime;
	private long lastChangedTime;
	/**
	 * Name of the save in progress, or "" when idle; it blocks a second save of the same name and
	 * filters saver broadcasts.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress, or "" when idle; used the same way for loader broadcasts.
	 */
	private String loadingFilename;
	/**
	 * Cache name to load once the current save finishes, cancels or fails; "" means nothing
	 * queued.
	 */
	private String pendingFilename = "";

	/**
	 * Static table mapping cache names to maps, so AudioCacheSaver and AudioCacheLoader can reach
	 * a map by name through getCacheMap and putCacheMap. It is created on first put and outlives
	 * any single service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Converts a map's per-file delete result into a DELETED broadcast or an ERROR broadcast
	 * naming the path; attached to each map that becomes current.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onItemDeleted(String key, String path, boolean success) {
			if (success)
				AudioCacheService.this.broadcastDeleted(key, path);
			else
				AudioCacheService.this.broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Current in-memory map, built at construction so it exists before onCreate. onDestroy sets it
	 * to null, which is why the public accessors below check for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(MAX_IN_MEM_CACHE_ITEMS, deleteCallback);

	/**
	 * Every item status change marks the cache as changed, broadcasts STATUS_CHANGE and is
	 * forwarded to externalListener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangedTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(key, status);
			if (externalListener != null) externalListener.onStatusChanged(key, status);
		}
	};

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the foreground notification: raised in
	 * startForegroundNotification, lowered on finish, cancel or error, and clamped at 0. Reaching
	 * 0 autosaves and leaves the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Source URIs of downloads in flight; reset to null once the last one is removed, so every use
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;
	private StatusListener externalListener;

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Each bind hands out a new ServiceBinder wrapping this instance, so bound clients call the
	 * public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Order matters: broadcastManager is set first because every receiver registration below goes
	 * through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityHelper.init(this);
		AudioCacheMap.init(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification must name an existing channel; "audio_cache" is created here
		// with low importance, hidden on the lock screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the AudioCacheMap.EMPTY instance, then attaches statusListener
		// so later changes count as unsaved.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(MAX_IN_MEM_CACHE_ITEMS, deleteCallback);
		cache.statusListener = statusListener;

		// Each receiver is registered only if not already registered and listens to one worker's
		// local broadcasts; the filters include category DEFAULT, which those broadcasts carry.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any stale save name so the first SAVED result is matched correctly.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reset for the load name.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with a non-null action. Returns START_NOT_STICKY, so the system
	 * does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename falls back to currentFilename; if both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With EXTRA_ONLY_IF_CHANGED true the save runs only when hasUnsavedChanges; without
			// it, it always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// A cache loaded under another name becomes the current one.
			if (filename != null && !filename.equals(currentFilename)) {
				useCache(filename);
			} else {
				// The same name, or null, reloads from disk into the current cache; loadCache
				// ignores null or empty names.
				loadCache(filename);
			}
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			// The boolean result of startDownload is dropped; outcomes reach callers only as
			// broadcasts.
			startDownload(
					intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

		} else if (action.equals(ACTION_DELETE)) {
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Each call counts one more active download. startForeground always uses the same id, so
	 * repeated calls update a single notification instead of adding new ones.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Receivers are unregistered first so no worker result acts on the half-torn-down state.
	 * saveIfChanged must run before cache is set to null, because startSaver needs the map and
	 * publishes it in cacheMaps where the saver can still reach it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			// The map may stay in the static cacheMaps table, so its callbacks are detached to
			// stop it calling into this destroyed instance.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Saves under currentFilename only when something changed since the last successful save; an
	 * empty name makes startSaver do nothing.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache); // autosave if needed
		}
	}

	/**
	 * Acts only on results whose filename equals savingFilename; results for other names are
	 * ignored. Every handled outcome frees savingFilename and then starts any queued
	 * pendingFilename load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (key != null && key.equals(savingFilename)) {
					// Only a successful save updates lastSavedTime, so after a cancelled or failed
					// save the changes still count as unsaved and will be saved again later.
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, key);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename); // load any cache queued to load now
						pendingFilename = "";
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (key != null && key.equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(key);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename); // load any cache queued to load now
						pendingFilename = "";
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if (key != null && key.equals(savingFilename)) {
					// Sends the generic error broadcast, with an empty EXTRA_FILE and no message.
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename); // load any cache queued to load now
						pendingFilename = "";
					}
				}
			}
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Does nothing for an empty name, a null map, or a name already being saved. The map is
	 * published in cacheMaps before AudioCacheSaver starts, so the saver can fetch it by name
	 * through getCacheMap.
	 */
	private void startSaver(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0) {
			if (audioCache != null) {
				if (!filename.equals(savingFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					putCacheMap(filename, audioCache);
					intent.putExtra(EXTRA_FILENAME, filename);
					savingFilename = filename;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Skips a name that is already loading; loadingFilename is set before the loader starts so its
	 * result broadcasts can be matched.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) { // clear any pending load commands if they were the same as us
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * A null map removes the name's entry and an empty name is ignored. Entries are overwritten,
	 * so the last map stored under a name wins.
	 */
	public static void putCacheMap(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (audioCache != null) cacheMaps.put(filename, audioCache);
				else cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first put, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Asks the loader to read another named cache so its contents can be merged into the current
	 * one and its file deleted. Skipped for a name already marked not found or equal to
	 * currentFilename; filename must not be null.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}

	/**
	 * Handles loader results in two modes chosen by EXTRA_MERGE_AND_DELETE: a merge of another
	 * cache file into the current cache, or a normal load of the current cache name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (key != null && key.length() > 0) {
					// Merge path: the map the loader stored under key absorbs the current items,
					// becomes the current map under currentFilename, its file is deleted, and key
					// is marked not found so mergeCache will not process it again.
					if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
						if (!key.equals(currentFilename)) {
							AudioCacheMap audioCache = AudioCacheService.getCacheMap(key);
							if (audioCache != null) {
								audioCache.deleteCallback = AudioCacheService.this.deleteCallback;
								audioCache.statusListener = AudioCacheService.this.statusListener;
								// The current map's items are merged into the loaded map, then the
								// loaded map replaces the current one; the merge is skipped when
								// both are the same object.
								if (audioCache != cache && cache != null) audioCache.merge(cache);
								cache = audioCache;
								AudioCacheService.putCacheMap(currentFilename, cache);
								File file = getFileStreamPath(key);
								final String path = file.getAbsolutePath();
								if (file.exists()) { // delete local cache file
									// The delete result is not acted on; key is marked not found
									// below whether or not the file was removed.
									@SuppressLint("StaticFieldLeak") FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public void onFileDeleted(boolean success) {
										}
									});
									deleteTask.execute(path);
								}
								AudioCacheService.markNotFound(AudioCacheService.this, key);
								// Drops the entry under the merged name, since its map now lives
								// under currentFilename.
								if (key != null && key.length() > 0 && cacheMaps != null) cacheMaps.remove(key);
								lastChangedTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(key);
							}
						}
					} else if (key.equals(currentFilename)) { // normal case
						// switchCache finds the map registered under key, merges the items held in
						// memory into it and makes it current.
						switchCache(key, true); // merge the current items into the loaded cache
						if (key.equals(pendingFilename)) { // clear any pending load commands if they were the same as us
							pendingFilename = "";
						}
						lastChangedTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(key);
						loadingFilename = "";
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// A cancel is reported only for the load that is being tracked.
				if (key != null && key.equals(loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(key);
					loadingFilename = "";
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is recorded so later mergeCache calls skip that
				// name; no error is broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, key);
				} else if (key != null && key.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				// Errors in merge mode are silent; only the tracked normal load reports one.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (key != null && key.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * When no map is registered under filename, a new empty map is registered and a load from disk
	 * is requested; otherwise the registered map is reused, callbacks are reattached and, if merge
	 * is set, the current items are merged into it. currentFilename is updated either way.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap audioCache = getCacheMap(filename);
		if (audioCache == null) {
			cache = new AudioCacheMap(MAX_IN_MEM_CACHE_ITEMS, deleteCallback);
			cache.statusListener = statusListener;
			AudioCacheService.putCacheMap(filename, cache);
			loadCache(filename); // load from last saved persistently cached file on disk
		} else {
			audioCache.deleteCallback = deleteCallback;
			audioCache.statusListener = statusListener;
			if (merge && cache != null && audioCache != cache) audioCache.merge(cache);
			cache = audioCache;
		}
		currentFilename = filename;
	}

	/**
	 * Same name: nothing happens. No current name: switches with merge, so items added before any
	 * name was set carry over. Otherwise the current cache is registered and saved, then replaced
	 * without merge. Example: current "a", useCache("b") saves "a" and loads or reuses "b".
	 * filename must not be null.
	 */
	public final void useCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) { // already being serviced!
					return;
				} else if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				storeCurrentCache();
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Registers the current map under its name, then starts a save of it, so switching away leaves
	 * both a table entry and a file.
	 */
	private void storeCurrentCache() {
		putCacheMap(currentFilename, cache);
		saveCache(currentFilename); // save currentFilename persistent cache to disk
	}

	/**
	 * Strictly greater, so a change made in the same millisecond as the last save counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangedTime > lastSavedTime);
	}

	private void broadcastStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string, not as the enum value.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles results from AudioCacheUpdater, which this service starts for downloads that
	 * finished for a cache other than the current one; keys come from EXTRA_KEY rather than
	 * EXTRA_FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) { // signal "caching done" to player
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// send throws CanceledException if the PendingIntent was
								// cancelled; autoplay is then skipped without error.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) { // ignored
							}
						}
					}
					// DOWNLOADED is broadcast in both branches, but only a download this service
					// tracked lowers activeDownloads.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						// Clamping at 0 keeps unmatched results from driving the count negative;
						// reaching 0 autosaves and removes the notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else AudioCacheService.this.broadcastDownloaded(key, path);
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error results only release tracking for a tracked download; no
				// broadcast is sent for them.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tracks downloads reported by FileDownloader. isForeground is true when the download was
	 * started for the cache that is current now. Events for other caches are still applied when
	 * their URI exists in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheKey = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			String cacheLabel = AudioCacheService.this.currentFilename;
			// Example: a download started while "a" was current reports "a"; if "b" is current
			// now, isForeground is false.
			boolean isForeground = (audioCacheKey != null && audioCacheKey.equals(cacheLabel));
			if ("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isForeground || cache.contains(key)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setState(key, CacheItem.CacheState.DOWNLOADING);
						// Marks the download as tracked so a later finish, cancel or error lowers
						// activeDownloads.
						addPendingDownload(key);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, key);
						downloadingIntent.putExtra(EXTRA_TO_PATH, path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isForeground || cache.contains(key)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is marked cached before its state becomes DOWNLOADED, so
						// listeners reacting to the status change already see it as cached.
						cache.setCached(key, true);
						cache.setState(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) { // signal "caching done" to player
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) { // ignored
								}
							}
						}
						// Computed before the key is removed from pendingDownloads; after removal
						// isPendingDownload would return false and the count would not drop.
						boolean updateDownload = (isForeground || isPendingDownload(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						if (updateDownload) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download started under another cache name, the original extras plus
					// cache name, key and path go to AudioCacheUpdater so the result is recorded
					// in that cache; this needs all three values non-empty.
					if (!isForeground) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheKey != null && !audioCacheKey.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent serviceIntent = new Intent("com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheKey);
							serviceIntent.putExtra(EXTRA_KEY, key);
							serviceIntent.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isForeground || cache.contains(key)) {
						// Both byte counts default to 0 when absent and are cast to int for the
						// progress bar, so values above Integer.MAX_VALUE wrap.
						long current = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

						// Shows the file name after the last '/', or else after the last '\\'.
						// Example: "/data/cache/song.mp3" gives "song.mp3"; a path with no
						// separator is shown whole; a missing path gives "".
						String name = "";
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (toPath != null) {
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) pos = toPath.lastIndexOf('\\');
							if (pos >= 0) name = toPath.substring(pos + 1);
							else name = toPath;
						}
						// Reuses the shared builder and the foreground notification id, so
						// progress updates replace the existing notification.
						Notification notification = AudioCacheService.this.getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) total, (int) current, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isForeground || cache.contains(key)) {
						// The item always becomes CANCELLED, but the count drops only for a
						// download that is current or tracked.
						cache.setState(key, CacheItem.CacheState.CANCELLED);
						if (isForeground || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.sampledev.alanwalker.offlinelengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (isForeground || cache.contains(key)) {
						cache.setState(key, CacheItem.CacheState.ERROR);
						// A non-empty message produces an ERROR broadcast with the message and the
						// URI; otherwise the generic error with an empty EXTRA_FILE is sent.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							errorIntent.putExtra(EXTRA_FILE, key);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else AudioCacheService.this.broadcastError();
						if (isForeground || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The set is created on first use; adding a URI that is already present changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * False for a null URI or while no downloads are tracked.
	 */
	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Built once and reused for every download notification; it uses the "audio_cache" channel
	 * created in onCreate, is ongoing and alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;

	}

	@SuppressWarnings("UnusedDeclaration")
	public final boolean download(String location) {
		// Same as startDownload with no overwrite, no autoplay and no autoplay intent.
		return startDownload(location, false, false, null);
	}

	/**
	 * Returns true when the URI is already in flight, already cached with its file present, or a
	 * download was started. Returns false with no cache, an empty URI or no connectivity.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) return true;

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// An item marked cached whose file is gone falls through and downloads again;
			// overwrite skips this check entirely.
			if (!overwrite && cache.isCached(fromUri)) {
				String path = cache.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					cache.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, path); // already in cache
					return true;
				}
			}
			if (ConnectivityHelper.isConnected()) {
				// Enters the foreground and counts the download before starting the worker.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setState(fromUri, CacheItem.CacheState.QUEUED);
				new File(cache.getDirectory()).mkdirs(); // ensure cache folder exists
				// The target path is stored on the item before the intent is built, so the next
				// getPath returns it.
				String toPath = cache.createPath(fromUri);
				cache.setPath(fromUri, toPath);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);

				downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				downloaderIntent.putExtra("com.sampledev.alanwalker.offlinelengkap.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current cache name travels with the download so FileDownloaderReceiver can
				// later tell whether it still belongs to the current cache.
				downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.sampledev.alanwalker.offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloaderIntent);
				// A URI already added by the DOWNLOADING broadcast is not stored twice, since the
				// set ignores duplicates.
				addPendingDownload(fromUri); // mark that this is a foreground download
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The item state and counters change later,
	 * when FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getState(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Context context = getApplicationContext();
				Intent downloaderIntent = new Intent("com.sampledev.alanwalker.offlinelengkap.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
				downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(downloaderIntent);
			}
		}
	}

	/**
	 * Returns true whenever the item is marked cached, even though deleting the file finishes
	 * later and the result arrives as a broadcast. A missing file is just unmarked, and no
	 * broadcast is sent.
	 */
	public final boolean delete(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						@SuppressLint("StaticFieldLeak") FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onFileDeleted(boolean success) {
								// Runs after the background delete and uses whatever map cache
								// holds at that moment.
								if (success) {
									cache.setCached(fromUri, false);
									cache.setState(fromUri, CacheItem.CacheState.READY);
									AudioCacheService.this.broadcastDeleted(fromUri, path);
								} else broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteTask.execute(path);
					} else {
						cache.setCached(fromUri, false);
						cache.setState(fromUri, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each accessor below falls back to a neutral value ("" , false, an empty item) or does
	 * nothing while cache is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	public final String getPath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	public final void setCached(String key, boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}

	public final void setItemCount(String key, int itemCount) {
		if (cache != null) {
			cache.setItemCount(key, itemCount);
		}

	}

	public final void setState(String key, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setState(key, status);
		}

	}

	public final void setItemState(String key, int position, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemState(key, position, status);
		}
	}

	/**
	 * Stores the item's playback position in its cache entry.
	 */
	public final void setProgress(String key, int position) {
		if (cache != null) {
			cache.setProgress(key, position);
		}
	}

	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastFileError, carries no message and an empty EXTRA_FILE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores "notfound_" + key as true in the private "AudioCacheService" preferences file; apply
	 * writes in the background, and this class never clears the flag.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEdit = prefs.edit();
				if (prefEdit != null) {
					prefEdit.putBoolean("notfound_" + key, true);
					prefEdit.apply();
				}
			}
		}
	}

	/**
	 * False for a null or empty key and for any name never marked.
	 */
	private static boolean isNotFound(Context context, String key) {
		boolean notFound = false;
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) notFound = prefs.getBoolean("notfound_" + key, false);
		}
		return notFound;
	}

	static int getMaxCacheItems() {
		return MAX_IN_MEM_CACHE_ITEMS;
	}

}

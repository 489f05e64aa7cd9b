/*
 * Drives the three playlist manager services through their action intents, and the Audio567704
 * screen through the same managers, checking the exact order of status values each manager stores
 * in its own preferences file and of the local broadcasts it sends. setUp clears every manager's
 * static current playlist. It then hooks one preferences listener and one broadcast receiver per
 * manager into a shared log, which assertLog compares as a single space-joined string and then
 * empties. Intents, extras and preference names are all built from a manager's package prefix and
 * simple name, so the same steps run unchanged against each of the three.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist managers' LOAD, EXPAND, SAVE and CANCEL, and the screen that goes through them (Audio567704). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<?>[] MANAGERS = {Audio545670_PlaylistManager.class, Audio545671_PlaylistManager.class, Audio567704_PlaylistManager.class};
    private final AppHost host = new AppHost();
    /** The statuses that the managers store and the broadcasts they send (with their status extra), in order. */
    private final List<String> log = new ArrayList<>();
    /**
     * Logs the value now stored under the changed key, not the key itself, so a status write shows
     * as, for example, LOADING.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statuses = (prefs, key) -> log.add(prefs.getString(key, null));

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : MANAGERS) {
            // The current playlist is static, so it is cleared before every test; otherwise a
            // playlist left by another test would let SAVE succeed and leave CANCEL with a
            // non-null current.
            setCurrent(type, null);
            // name(type, "") is the manager's preferences file, for example
            // com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager for the third
            // manager.
            host.app.getSharedPreferences(name(type, ""), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statuses);
            IntentFilter filter = new IntentFilter();
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(name(type, ".broadcast." + b));
            }
            // An intent matches only when the filter holds every category the intent names, so
            // this lets broadcasts that carry the default category reach the receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(extra(type, "STATUS"));
                    // Keeps the last dot-separated segment of the action and appends the status
                    // extra if there is one, so PLAYLIST_NOT_LOADED with status NOT_FOUND is
                    // logged as PLAYLIST_NOT_LOADED NOT_FOUND.
                    log.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
                }
            }, filter);
        }
    }

    @Test
    public void screenExpandsSavesLoadsAndRefreshes() throws Exception {
        ActivityController<Audio567704> screen = Robolectric.buildActivity(Audio567704.class).setup();
        // Runs the services the screen started, so the manager finishes its LOAD and everything
        // that follows before the log is read.
        host.runStartedServices();
        // With no saved file the load reports NOT_FOUND, and the log then shows an expansion
        // followed by a save; their status writes come before the two broadcasts.
        assertLog("LOADING NOT_FOUND PLAYLIST_NOT_LOADED NOT_FOUND EXPANDING EXPANDED SAVING SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Tone G4", "Tone B4", "Tone D5", "Tone F5"), rows(screen.get()));
        // Leaving the foreground makes the screen save the playlist once more, as the next log
        // shows.
        screen.pause().stop();
        host.runStartedServices();
        assertLog("SAVING SAVED PLAYLIST_SAVED");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads back the file the manager wrote; index 2 is the third track, so its URI ends in
        // track_3.wav.
        loader.load(host.app, "Audio567704_playlist.json");
        assertEquals("Audio567704/track_3.wav", loader.toPlaylist(host.app).getUri(2));
        screen.destroy();

        screen = Robolectric.buildActivity(Audio567704.class).setup();
        host.runStartedServices();
        // This time the file exists and is young enough, so the load reports FRESH and
        // PLAYLIST_LOADED; a save still follows.
        assertLog("LOADING FRESH PLAYLIST_LOADED SAVING SAVED PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Tone G4", "Tone B4", "Tone D5", "Tone F5"), rows(screen.get()));
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        screen.get().onOptionsItemSelected(refresh);
        // While the expansion is pending, the Refresh item shows its action view; the view
        // collapses only after the services have run.
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertLog("EXPANDING EXPANDED SAVING SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED");
    }

    /** For each manager through its own intents: no playlist to save, expand and save, a stale file, no filename. */
    @Test
    public void managersSaveExpandAndRejectWhatTheyCannotUse() throws Exception {
        for (Class<?> type : MANAGERS) {
            // setUp left the current playlist null, so this SAVE has nothing to write: the status
            // is ERROR_SAVING, and an ERROR broadcast carries the same status.
            host.run(intent(type, "SAVE", "t.json"));
            assertLog("SAVING ERROR_SAVING ERROR ERROR_SAVING");

            // The playlist's id is the manager's class name, which is the same id the play intent
            // below names.
            setCurrent(type, new Playlist.PlaylistBuilder(type.getName(), "P").build());
            // The service waits for a track that only the expanded playlist holds.
            host.run(new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, type.getName()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(host.app, 0, new Intent("load"), 0)));
            // Expands into the four tracks of the Audio567704 resource arrays and, because of the
            // flag, saves the result to t.json in the same run.
            Intent expand = intent(type, "EXPAND", "t.json").putExtra(extra(type, "SAVE_AFTER_EXPANDING"), true)
                    .putExtra(extra(type, "FILES_RES_ID"), R.array.Audio567704_track_files)
                    .putExtra(extra(type, "TITLES_RES_ID"), R.array.Audio567704_track_titles)
                    .putExtra(extra(type, "DESCRIPTIONS_RES_ID"), R.array.Audio567704_track_descriptions)
                    .putExtra(extra(type, "TRACK_TYPES_RES_ID"), R.array.Audio567704_track_types);
            host.run(expand);
            assertLog("EXPANDING EXPANDED SAVING SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED");
            assertEquals(4, current(type).size());
            // The waiting service is handed the expanded playlist itself and moves to the track
            // index 2 it was asked for.
            assertEquals(current(type), host.audioService.getPlaylist());
            assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());

            // Sleeping 10 ms makes t.json older than the 5 ms allowed below, so LOAD rejects it as
            // STALE instead of FRESH.
            Thread.sleep(10);
            host.run(intent(type, "LOAD", "t.json").putExtra(extra(type, "MAX_AGE_MILLISECS"), 5L));
            assertLog("LOADING STALE PLAYLIST_NOT_LOADED STALE");

            // An empty filename makes the load fail outright, with ERROR_LOADING and an ERROR
            // broadcast.
            host.run(intent(type, "LOAD", ""));
            assertLog("LOADING ERROR_LOADING ERROR ERROR_LOADING");
        }
    }

    /** A CANCEL that reaches onStartCommand while the worker thread is in load(). */
    @Test
    public void cancelWhileLoadingPublishesNothing() throws Exception {
        for (Class<?> type : MANAGERS) {
            // Writes t.json first, so the load has a real file to open and would otherwise
            // succeed.
            new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("p", "P").build()).save(host.app, "t.json");
            // Drops whatever the save above or an earlier loop pass has logged.
            log.clear();
            // The manager is created directly rather than started, so onHandleIntent runs
            // synchronously on the test thread and a CANCEL can be fed in mid-load.
            final android.app.IntentService manager = (android.app.IntentService) type.newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            // The base context is replaced by a wrapper whose getFilesDir delivers CANCEL through
            // onStartCommand, with start id 2, at the moment load() reaches the file.
            attach.invoke(manager, new ContextWrapper(host.app.getBaseContext()) {
                @Override
                public File getFilesDir() {
                    // load() opens the file under this directory once it runs.
                    manager.onStartCommand(intent(type, "CANCEL", null), 0, 2);
                    return super.getFilesDir();
                }
            });
            // onCreate runs only after attaching, because it needs the base context.
            manager.onCreate();
            Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Runs LOAD to completion on this thread; the CANCEL arrives from inside it.
            handle.invoke(manager, intent(type, "LOAD", "t.json"));
            // Delivers the broadcasts the manager posted before the log is checked.
            AppHost.idle();
            // The load ends as CANCELLED_LOADING, and the playlist it read never becomes the
            // current one.
            assertLog("LOADING CANCELLED_LOADING ERROR CANCELLED_LOADING");
            assertNull(current(type));
            manager.onDestroy();
        }
    }

    /**
     * Compares the whole log at once, so an extra, missing or reordered entry fails; clearing lets
     * each step assert only its own entries.
     */
    private void assertLog(String expected) {
        assertEquals(expected, String.join(" ", log));
        log.clear();
    }

    private static List<String> rows(Audio567704 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measures and lays out the list tall enough that every adapter position has a bound view
        // holder; findViewHolderForAdapterPosition returns null for a row that was not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The manager's own names: Audio545670_PlaylistManager keeps the com.exampledev ones. */
    private static String name(Class<?> type, String suffix) {
        // Turns the underscore of the simple name into a dot: Audio567704_PlaylistManager with
        // suffix .action.LOAD gives
        // com.sampledev.alanwalker.offlinelengkap.Audio567704.PlaylistManager.action.LOAD.
        return base(type) + type.getSimpleName().replace('_', '.') + suffix;
    }

    private static String base(Class<?> type) {
        return (type == Audio545670_PlaylistManager.class ? "com.exampledev" : "com.sampledev") + ".alanwalker.offlinelengkap.";
    }

    private static String extra(Class<?> type, String extra) {
        // Extra names depend only on the prefix, not on the class, for example
        // com.sampledev.alanwalker.offlinelengkap.PlaylistManager.extra.FILENAME.
        return base(type) + "PlaylistManager.extra." + extra;
    }

    private Intent intent(Class<?> type, String action, String filename) {
        // Builds an explicit intent to the manager class; a null filename still adds the FILENAME
        // extra, with a null value.
        return new Intent(name(type, ".action." + action), null, host.app, type).putExtra(extra(type, "FILENAME"), filename);
    }

    private static void setCurrent(Class<?> type, Playlist playlist) throws Exception {
        // setCurrentPlaylist is static, hence the null receiver; getDeclaredMethod finds it only
        // when the class itself declares it.
        type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static Playlist current(Class<?> type) throws Exception {
        return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }
}

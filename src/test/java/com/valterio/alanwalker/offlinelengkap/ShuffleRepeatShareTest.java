/*
 * Checks shuffle and repeat, sharing and activity recreation on both player screens, running each
 * scenario through shared helpers on a screen opened by open(). Media is faked through
 * ShadowMediaPlayer so that only the second row's clip can be prepared, and the recreation
 * scenario relies on the third row failing. Options are picked through the toolbar menu, and every
 * click or pick is followed by AppHost.idle() before anything is asserted. Both screens keep their
 * modes in the one preferences file that prefs() reads.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shuffle and repeat, share, and recreation on both player screens. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatShareTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // AudioService plays an asset through its file descriptor, told apart here by its offset
        // in the package. Only the second row of each screen has media; other clips fail to play.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String clip : new String[] {"Audio545671/track_2.wav", "Audio567704/track_2.wav"}) {
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(clip)) {
                // Registers a 1000 ms clip with no preparation delay under the same asset@offset
                // key that the transform produces when that asset is opened.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
    }

    @Test
    public void shuffleAndRepeatOnSongs() throws Exception {
        shuffleAndRepeat(open(Audio545671.class).get());
    }

    @Test
    public void shuffleAndRepeatOnMoreSongs() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio567704.class).setup().get();
        // Until the manager has delivered the playlist, a repeat choice has none to apply to.
        select(screen, R.id.repeat_mode_single);
        assertFalse(prefs(screen).contains("REPEAT_MODE"));
        // Now the manager delivers the playlist, and the shared scenario runs on a loaded screen.
        host.runStartedServices();
        shuffleAndRepeat(screen);
    }

    @Test
    public void shareOnSongs() throws Exception {
        share(open(Audio545671.class).get());
    }

    @Test
    public void shareOnMoreSongs() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio567704.class).setup().get();
        // No current track before the manager has delivered the playlist: the share names the app.
        select(screen, R.id.share);
        // With no current track, the text is the listening_to string filled with the app name.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText(screen));
        host.runStartedServices();
        share(screen);
    }

    @Test
    public void recreatedSongsKeepsStatusAndPosition() throws Exception {
        recreation(Audio545671.class);
    }

    @Test
    public void recreatedMoreSongsKeepsStatusAndPosition() throws Exception {
        recreation(Audio567704.class);
    }

    private void shuffleAndRepeat(Activity screen) throws Exception {
        // Records the laid-out order before shuffling, for comparison.
        List<String> order = rows(screen);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));
        // Every choice of shuffle reorders anew, so a few of them give another order.
        for (int i = 0; i < 10 && rows(screen).equals(order); i++) {
            select(screen, R.id.shuffle_mode_on);
        }
        // After at most ten reshuffles the order must differ; the loop stops at the first one that
        // does.
        assertNotEquals(order, rows(screen));
        // A tap on the repeat indicator moves it to ONE_TRACK; ALL_TRACKS is then picked from the
        // menu.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs(screen).getString("REPEAT_MODE", null));
        select(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs(screen).getString("REPEAT_MODE", null));
        assertTrue(lit(screen, R.id.indicator_shuffle) && lit(screen, R.id.indicator_repeat));

        // A fresh instance of the same screen reads the stored modes back: both menu items are
        // checked and both indicators lit.
        Activity next = open(screen.getClass()).get();
        assertTrue(checked(next, R.id.shuffle_mode_on) && checked(next, R.id.repeat_mode_all));
        assertTrue(lit(next, R.id.indicator_shuffle) && lit(next, R.id.indicator_repeat));
        select(next, R.id.shuffle_mode_off);
        select(next, R.id.repeat_mode_off);
        // Turning both modes off stores SEQUENTIAL and OFF, and neither indicator keeps the play
        // button's colour filter.
        assertEquals("SEQUENTIAL", prefs(next).getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs(next).getString("REPEAT_MODE", null));
        assertFalse(lit(next, R.id.indicator_shuffle) || lit(next, R.id.indicator_repeat));
    }

    private void share(Activity screen) throws Exception {
        // Row 1 is the only clip with media, so playing it makes it the current track that the
        // share names.
        list(screen).getChildAt(1).performClick();
        host.runStartedServices();
        select(screen, R.id.share);
        assertEquals("Listening to " + rows(screen).get(1), sharedText(screen));

        // The row menu shares row 2 whatever is playing.
        AppHost.chooseFromRowMenu(list(screen), 2, "Share");
        assertEquals("Listening to " + rows(screen).get(2), sharedText(screen));
        // A share (group 4 of the row menu) for an index that names no track only says so.
        RoboMenuItem stale = new RoboMenuItem(99);
        stale.setGroupId(4);
        screen.onContextItemSelected(stale);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // No share intent is sent for it.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private void recreation(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> controller = open(type);
        // The third row's clip has no media: the service gives up and the status text says so.
        list(controller.get()).getChildAt(2).performClick();
        host.runStartedServices();
        // The expected status is unable_to_play_track filled with the third row's title.
        String status = controller.get().getString(R.string.unable_to_play_track, rows(controller.get()).get(2));
        assertEquals(status, text(controller.get(), R.id.track_title));

        // recreate() builds a new activity instance; the status text must survive it, and play
        // must resend index 2 rather than start over.
        controller.recreate();
        host.runStartedServices();
        assertEquals(status, text(controller.get(), R.id.track_title));
        click(controller.get(), R.id.play);
        assertEquals(2, shadowOf(host.app).getNextStartedService().getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        // Runs the started services, so a screen fed by a playlist manager has its rows before the
        // test goes on.
        host.runStartedServices();
        return controller;
    }

    private static SharedPreferences prefs(Activity screen) {
        // One preferences file for both screens, so modes set on one instance are the ones the
        // next instance opens with.
        return screen.getSharedPreferences("com.sampledev.alanwalker.offlinelengkap.AudioActivity", 0);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Lets the work the click set off finish before the caller asserts.
        AppHost.idle();
    }

    /** Picks an item of the options menu, as a tap in the toolbar does. */
    private static void select(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Lets the work the pick set off finish before the caller asserts.
        AppHost.idle();
    }

    private static boolean checked(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    /** A mode that is on takes the accent colour of the play button. */
    private static boolean lit(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter().equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so rows outside the laid-out area are missing.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String sharedText(Activity screen) {
        // Takes the next started activity, so each call uses up one share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}

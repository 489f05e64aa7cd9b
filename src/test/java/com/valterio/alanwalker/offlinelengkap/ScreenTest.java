/*
 * Opens each player screen in turn and checks its toolbar title, the titles of its laid-out rows,
 * the player controls, the empty track title and the options menu, then taps the second row and
 * expects a play request for index 1. Both screens share one helper; only the expected title, menu
 * items and rows differ.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each player screen opens with its playlist, its controls and its options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class ScreenTest {

    @Test
    public void songsOpensWithTheTracksOfItsArrays() throws Exception {
        opens(Audio545671.class, "Songs", Arrays.asList("Share", "Go to current track", "Stop", "Shuffle", "Repeat"),
                "Tone A4", "Tone C5", "Tone E5", "Remote tone", "Live stream");
    }

    @Test
    public void moreSongsOpensWithItsBundledMixExpanded() throws Exception {
        // The bundled mix is an expandable entry: the playlist manager lists its tracks instead,
        // and the menu offers Refresh.
        opens(Audio567704.class, "More Songs", Arrays.asList("Share", "Refresh", "Go to current track", "Stop", "Shuffle", "Repeat"),
                "Tone G4", "Tone B4", "Tone D5", "Tone F5");
    }

    /**
     * Rows are read from the list's attached children, which is why the class asks for a tall
     * screen.
     */
    private static void opens(Class<? extends Activity> type, String title, List<String> menuItems, String... rows) throws Exception {
        AppHost host = new AppHost();
        Activity screen = Robolectric.buildActivity(type).setup().get();
        // Lets the playlist manager deliver Audio567704's expanded playlist before the rows are
        // read.
        host.runStartedServices();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList(rows), shown);

        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Nothing is playing yet, so play is shown and pause is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Menu menu = toolbar.getMenu();
        List<String> items = new ArrayList<>();
        // Titles are compared in menu order, so a change of order fails the test.
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(menuItems, items);

        // A tap on a row reaches onTrackClick, which asks the service to play that track.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }
}

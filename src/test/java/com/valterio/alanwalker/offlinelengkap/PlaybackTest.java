/*
 * Launches the playlist screens under Robolectric with an AppHost, taps rows and controls, and
 * checks AudioService's state, the shadow MediaPlayer and the screen's labels and buttons against
 * each other. setUp maps every asset file descriptor to one fake data source TRACK_MS long and
 * records each new MediaPlayer in player, so assertions always look at the latest one. Every
 * interaction is followed by runStartedServices, so the intents a screen starts reach the services
 * before anything is asserted.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService plays the screens' playlists, driven through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * endTrack advances the clock by the same amount, which brings a clip to its end.
     */
    private static final int TRACK_MS = 60000;
    /** Row 3 of Audio545671's track arrays. */
    private static final String REMOTE = "http://127.0.0.1:8080/Audio545671/remote.wav";
    private AppHost host;
    /**
     * Replaced whenever any MediaPlayer is created, so it always holds the newest player.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        host = new AppHost();
        // The service plays an asset through its file descriptor; each shipped clip is given one
        // minute here, so that a seek shows in the time label.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible; started services
        // are run afterwards.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.runStartedServices();
        return activity;
    }

    private void tapRow(Activity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An explicit layout gives the list a size so its row view holders exist; without it the
        // lookup below returns null.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.runStartedServices();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void endTrack() throws Exception {
        // Advancing the main looper by one track length lets the shadow player reach completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the service, the player and the screen agree that the given title is playing.
     */
    private void assertPlaying(Activity screen, String title) {
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertTrue(player.isPlaying());
        assertEquals(title, text(screen, R.id.track_title));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        Audio545671 screen = launch(Audio545671.class, null);
        tapRow(screen, 1);
        assertPlaying(screen, "Tone C5");
    }

    @Test
    public void controlsReachTheServiceAndTheScreenFollows() throws Exception {
        Audio545671 screen = launch(Audio545671.class, null);
        tapRow(screen, 0);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(screen, R.id.next);
        assertPlaying(screen, "Tone C5");
        click(screen, R.id.prev);
        assertPlaying(screen, "Tone A4");

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms then shows as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        // Stop is a menu item rather than a button, so it is clicked through the shadow activity.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void aTrackEndMovesOnPerRepeatMode() throws Exception {
        Audio567704 screen = launch(Audio567704.class, null);
        // Steps through three repeat modes: the first track end stops, after one tap on the repeat
        // indicator the same track restarts, and after a second tap the next track, Tone G4,
        // starts.
        tapRow(screen, 3);
        assertPlaying(screen, "Tone F5");
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

        click(screen, R.id.indicator_repeat);
        // Tapped again because playback had stopped.
        tapRow(screen, 3);
        endTrack();
        assertPlaying(screen, "Tone F5");

        click(screen, R.id.indicator_repeat);
        endTrack();
        assertPlaying(screen, "Tone G4");
    }

    /** The PLAY request that the download-and-play handler (group 11) hands the cache service to send once downloaded. */
    private PendingIntent downloadAndPlay(Activity screen, int row) {
        // The menu item's id carries the row; group 11 selects the download-and-play handler.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        // Returns the pending intent the screen put on the cache intent it started, without
        // running the download.
        return shadowOf(host.app).getNextStartedService().getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItAndPlaysTheTrack() throws Exception {
        // Another screen starts playback first and is then paused and stopped, so the service
        // holds a playlist other than the new screen's.
        ActivityController<Audio567704> other = Robolectric.buildActivity(Audio567704.class).setup();
        host.runStartedServices();
        tapRow(other.get(), 0);
        other.pause().stop();
        Audio545671 screen = launch(Audio545671.class, null);
        // No saved playlist yet: the request waits while the screen expands its playlist and
        // saves it, then the service loads it and plays the track.
        // Only a remote file can be downloaded: row 3. Its download is not run here, so the
        // service plays it from its URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // send() queues the PLAY start, and runStartedServices delivers it along with the screen's
        // follow-up intents.
        downloadAndPlay(screen, 3).send();
        host.runStartedServices();
        assertEquals("Audio545671/playlist_1", host.audioService.getPlaylist().id);
        assertPlaying(screen, "Remote tone");
    }

    @Test
    public void aLaunchWithAutoPlayTrackPlaysThatTrack() throws Exception {
        // AutoPlayTrack 2 picks row 2, Tone E5.
        Intent intent = new Intent().putExtra("AutoPlayTrack", 2);
        ActivityController<Audio545671> screen = Robolectric.buildActivity(Audio545671.class, intent).setup();
        host.runStartedServices();
        assertPlaying(screen.get(), "Tone E5");
        // A rotation after a pause does not play the launch's track again.
        click(screen.get(), R.id.pause);
        // recreate keeps the same launch intent, so the AutoPlayTrack extra is still present when
        // the new instance starts.
        screen.recreate();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAsTitle() throws Exception {
        // Makes setDataSource fail for the remote uri, so row 3 ends Stopped and the title shows
        // unable_to_play_track formatted with the track's name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no server"));
        Audio545671 screen = launch(Audio545671.class, null);
        tapRow(screen, 3);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(screen.getString(R.string.unable_to_play_track, "Remote tone"), text(screen, R.id.track_title));
    }
}

/*
 * Drives each audio screen in SCREENS through its playback controls under Robolectric and checks
 * both the visible widgets and the AudioService state. Every test loops over the screens. openEach
 * clears the saved mode preferences and calls open. open tears down the previous activity and its
 * service, then binds a fresh service and opens the next screen. After each tap, click or menu
 * pick, the helpers run the started services so the service has acted before assertions read it.
 * play advances the main looper's clock so playback progresses. The media-info provider set in
 * setUp makes every source a 5000 ms track, which fixes expected times such as 0:05.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.LocalWebServer;

import java.time.Duration;

/** Issue 6: the playback jobs on each audio screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    /**
     * Title string resources of the three screens; tests index it in order, and openEach(i) opens
     * SCREENS[i].
     */
    private static final int[] SCREENS = {R.string.Audio143655_activity_title,
            R.string.Audio143680_activity_title, R.string.Audio51974_activity_title};
    /**
     * Duration the shadow player reports for every source; tests advance 100 ms past it to reach a
     * track's end.
     */
    private static final int TRACK_MS = 5000;

    /**
     * Controller of the screen open now; it is null before the first open, which is how open knows
     * there is nothing to tear down.
     */
    private ActivityController<Activity> controller;
    private Activity screen;
    /**
     * Service bound for the current screen; it is replaced on every open, after the old one's
     * onDestroy has been called.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        LocalWebServer.start();
        // The device's decoder: every data source is a 5 s track, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    /** Leaves the screen shown before (its service ends with it) and opens one from the home screen. */
    private void open(int title) throws Exception {
        // The old activity goes through pause, stop and destroy before its service's onDestroy is
        // called by hand, so each open starts from a newly bound service.
        if (controller != null) {
            controller.pause().stop().destroy();
            service.onDestroy();
        }
        // Order matters: the service is bound first, then the screen opens, then queued service
        // starts run, so requests the screen sends while starting reach the service before a test
        // acts.
        service = AudioHost.bindAudioService();
        controller = AudioHost.openFromHome(title);
        screen = controller.get();
        AudioHost.runStartedServices();
    }

    /** Opens each screen in turn with the modes at their defaults. */
    private void openEach(int index) throws Exception {
        // Clearing the activity's preference file resets shuffle and repeat to their defaults, so
        // a mode set in an earlier iteration cannot carry into the next screen.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.mivorio.dev180329.app414528.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
        open(SCREENS[index]);
    }

    /**
     * Advances the main looper's fake clock by ms, which moves the shadow player's position too,
     * then runs any services started meanwhile; play(0) only drains pending work.
     */
    private void play(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AudioHost.runStartedServices();
    }

    /**
     * Rows are the children of the recycler's first child, not of the recycler itself.
     */
    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The title the list shows in a row. */
    private String title(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Each UI action here and in click and menu is followed by runStartedServices, so the service
     * has handled the request before assertions read it.
     */
    private void tapRow(int row) throws Exception {
        rows().getChildAt(row).performClick();
        AudioHost.runStartedServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AudioHost.runStartedServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        AudioHost.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    @Test
    public void aTapOnARowPlaysThatTrack() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(1);
            assertTrue(service.isPlaying());
            assertEquals(title(1), text(R.id.track_title));
            assertTrue(shown(R.id.pause));
            assertFalse(shown(R.id.play));
            // 0:05 follows from TRACK_MS of 5000 ms shown as minutes and seconds.
            assertEquals("0:05", text(R.id.time_total));
            // After 2500 ms the clock shows 0:02, so seconds are truncated. The bar is only
            // bounded below at 2000, so its exact update step does not matter.
            play(2500);
            assertEquals("0:02", text(R.id.time_current));
            assertTrue("progress " + seekBar().getProgress(), seekBar().getProgress() >= 2000);
        }
    }

    @Test
    public void pausePausesAndTheTimeBlinks() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(0);
            click(R.id.pause);
            assertTrue(service.isPaused());
            assertTrue(shown(R.id.play));
            // The position taken at pause must not move over the four 500 ms ticks (two seconds).
            // The current-time view must be hidden in at least one tick for the blink to count.
            int position = service.getPosition();
            boolean hidden = false;
            for (int tick = 0; tick < 4; tick++) {
                play(500);
                hidden |= !shown(R.id.time_current);
            }
            assertTrue(hidden);
            assertEquals(position, service.getPosition());
        }
    }

    @Test
    public void playResumesThePausedTrack() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(2);
            // A second of play before pausing means a resumed position of at least 1000 shows play
            // went on from there rather than restarting at zero.
            play(1000);
            click(R.id.pause);
            click(R.id.play);
            assertTrue(service.isPlaying());
            assertEquals(title(2), text(R.id.track_title));
            assertTrue(shown(R.id.pause));
            assertTrue(shown(R.id.time_current));
            assertTrue(service.getPosition() >= 1000);
        }
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbourTracks() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(1);
            // From row 1, next goes to row 2; the two prev clicks then go back through row 1 to
            // row 0.
            click(R.id.next);
            assertEquals(title(2), text(R.id.track_title));
            click(R.id.prev);
            click(R.id.prev);
            assertEquals(title(0), text(R.id.track_title));
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(0);
            SeekBar bar = seekBar();
            float y = bar.getHeight() / 2f;
            // The touch lands at 70% of the bar's width inside its padding, so the seek target is
            // about 0.7 × 5000 = 3500 ms. The check allows 3300 to 3700, and 3500 ms shows as
            // 0:03.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f;
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point 50 ms apart form a tap on the bar.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            AudioHost.runStartedServices();
            int position = service.getPosition();
            assertTrue("position " + position, position >= 3300 && position <= 3700);
            assertEquals("0:03", text(R.id.time_current));
        }
    }

    @Test
    public void stopInTheMenuStops() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(0);
            play(1000);
            // Stop after a second of play must reset both the clock text and the bar to zero, not
            // just pause.
            menu(R.id.stop);
            assertTrue(service.isStopped());
            assertTrue(shown(R.id.play));
            assertEquals("0:00", text(R.id.time_current));
            assertEquals(0, seekBar().getProgress());
        }
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            // Index of the last row, used for the wrap back to row 0 and for the stop at the end.
            int last = rows().getChildCount() - 1;
            tapRow(0);
            // With the default repeat mode (the preferences were cleared), a track's end moves on
            // to the next row.
            play(TRACK_MS + 100);
            assertEquals(title(1), text(R.id.track_title));

            // Repeating one track keeps row 1 after its end, and the service keeps playing.
            menu(R.id.repeat_mode_single);
            play(TRACK_MS + 100);
            assertEquals(title(1), text(R.id.track_title));
            assertTrue(service.isPlaying());

            // Repeating all tracks wraps from the last row back to row 0.
            menu(R.id.repeat_mode_all);
            tapRow(last);
            play(TRACK_MS + 100);
            assertEquals(title(0), text(R.id.track_title));

            // With repeat off, the end of the last row stops the service instead of wrapping.
            menu(R.id.repeat_mode_off);
            tapRow(last);
            play(TRACK_MS + 100);
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void withShuffleOnNextFollowsTheShuffledOrder() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            // The first click turns shuffle on.
            click(R.id.indicator_shuffle);
            // An order that is the list order turned round would not tell shuffle from sequence
            while (followsListOrder(service.getPlaylist().shuffle)) {
                // Two clicks turn shuffle off and back on; the loop only ends once the order drawn
                // is not a rotation of the list.
                click(R.id.indicator_shuffle);
                click(R.id.indicator_shuffle);
            }
            tapRow(0);
            // order holds row indices in play order, and at is where row 0 sits in it. Each next
            // must show the following entry, wrapping with %, so the full cycle back to row 0 is
            // checked. For example, with order {0,2,1}, at is 0 and next shows rows 2, 1, 0.
            int[] order = service.getPlaylist().shuffle;
            int at = 0;
            while (order[at] != 0) {
                at++;
            }
            for (int step = 1; step <= order.length; step++) {
                click(R.id.next);
                assertEquals(title(order[(at + step) % order.length]), text(R.id.track_title));
            }
        }
    }

    /**
     * True when each entry is followed by its successor mod the length, so any rotation of 0..n-1
     * passes. For example, {1,2,0} passes, while {0,2,1} fails at its first pair because 2 is not
     * (0+1) % 3.
     */
    private static boolean followsListOrder(int[] order) {
        for (int k = 0; k < order.length; k++) {
            if (order[(k + 1) % order.length] != (order[k] + 1) % order.length) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theModeButtonsAndMenuChangeTheModesWhichOutliveTheScreen() throws Exception {
        // Modes set on a screen must show as checked menu items and as service modes after open()
        // closes that screen and opens it anew. open is used instead of openEach here because
        // openEach would clear the stored modes.
        Context app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            click(R.id.indicator_shuffle);
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            // One tap on the repeat indicator from the default mode goes to repeating the current
            // track, which both the toast and the service report.
            click(R.id.indicator_repeat);
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            menu(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

            open(SCREENS[i]);
            Menu menu = shadowOf(screen).getOptionsMenu();
            // onPrepareOptionsMenu is called by hand so the checked states reflect the restored
            // modes before they are read.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            menu(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        }
    }

    @Test
    public void aRotationLeavesTheTrackPlayingThatFollowedTheOnePlayedOnLaunch() throws Exception {
        // The screen is built directly with AUTO_PLAY_TRACK 1 rather than from home. recreate
        // keeps the launch intent, so after next has moved to row 2 the check is that row 1 is not
        // auto-played again.
        service = AudioHost.bindAudioService();
        ActivityController<Audio143655> launched = Robolectric.buildActivity(Audio143655.class, new Intent(
                RuntimeEnvironment.getApplication(), Audio143655.class).putExtra(Audio143655.AUTO_PLAY_TRACK, 1)).setup();
        screen = launched.get();
        play(0);
        // From the launch's row 1 on to row 2; a rotation must not go back to row 1
        click(R.id.next);
        String playing = title(2);
        launched.recreate();
        play(0);
        assertEquals(playing, service.getCurrentItem().title);
    }

    @Test
    public void aTrackThatFailsStopsAndShowsTheError() throws Exception {
        // Every source now reports MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO one second in;
        // the 1500 ms of play below passes that point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        for (int i = 0; i < SCREENS.length; i++) {
            openEach(i);
            tapRow(1);
            play(1500);
            assertTrue(service.isStopped());
            // The expected track-title text is audio_error_playing formatted with the what and
            // extra codes.
            assertEquals(screen.getString(R.string.audio_error_playing, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    MediaPlayer.MEDIA_ERROR_IO), text(R.id.track_title));
            assertTrue(shown(R.id.play));
        }
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        // Audio51974 keeps sharing switched off (AudioListTest sees it offer none)
        String[] uris = {"", " http://localhost:18080/Audio143680/talk1.wav"};
        // uris[i] is what the share text appends after the listening-to line: nothing for the
        // first screen, and a space and the track's address for the second.
        for (int i = 0; i < uris.length; i++) {
            openEach(i);
            tapRow(1);
            String expected = screen.getString(R.string.listening_to, title(1)) + uris[i];
            menu(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT));

            // Sharing from the row's context menu must produce the same text as sharing from the
            // options menu.
            AudioHost.pickFromRowMenu(screen, 1, R.string.audio_context_menu_share);
            share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(expected, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}

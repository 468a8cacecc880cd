package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The playback jobs of issue 6 on the audio screens, each from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    private static final int TRACK_MS = 5000;

    private Application app;
    private ServiceController<AudioService> service;
    private Activity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's decoder: every data source is a 5 s track, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.get().onBind(null));
    }

    /** Opens the screen from the home screen's list. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type, int title) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(title).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, opened).setup();
        screen = controller.get();
        pump();
        return controller;
    }

    private void openSpeeches() {
        open(Audio143655.class, R.string.Audio143655_activity_title);
    }

    /** Runs the main thread and hands the screen's requests to the service, as the system does. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private void tapRow(int position) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(position).performClick();
        pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String title(int index) {
        return service.get().getPlaylist().getItem(index).title;
    }

    @Test
    public void aTapOnARowPlaysThatTrack() {
        openSpeeches();
        tapRow(1);
        assertTrue(service.get().isPlaying());
        assertEquals("The Middle", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
        assertEquals("0:05", text(R.id.time_total));
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void pausePausesAndTheTimeBlinks() {
        openSpeeches();
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.get().isPaused());
        assertTrue(shown(R.id.play));
        int position = service.get().getPosition();
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            play(500);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);
        assertEquals(position, service.get().getPosition());
    }

    @Test
    public void playResumesThePausedTrack() {
        openSpeeches();
        tapRow(2);
        play(1000);
        click(R.id.pause);
        click(R.id.play);
        assertTrue(service.get().isPlaying());
        assertEquals("Closing", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        assertTrue(service.get().getPosition() >= 1000);
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbourTracks() {
        openSpeeches();
        tapRow(1);
        click(R.id.next);
        assertEquals("Closing", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Opening", text(R.id.track_title));
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        openSpeeches();
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump();
        int position = service.get().getPosition();
        assertTrue("position " + position, position >= 2800 && position <= 3200);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void stopInTheMenuStops() {
        openSpeeches();
        tapRow(0);
        menu(R.id.stop);
        assertTrue(service.get().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        openSpeeches();
        tapRow(0);
        play(TRACK_MS + 100);
        assertEquals("The Middle", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        play(TRACK_MS + 100);
        assertEquals("The Middle", text(R.id.track_title));
        assertTrue(service.get().isPlaying());

        menu(R.id.repeat_mode_all);
        play(TRACK_MS + 100);
        assertEquals("Closing", text(R.id.track_title));
        play(TRACK_MS + 100);
        assertEquals("Opening", text(R.id.track_title));

        menu(R.id.repeat_mode_off);
        tapRow(2);
        play(TRACK_MS + 100);
        assertTrue(service.get().isStopped());
    }

    @Test
    public void withShuffleOnNextFollowsTheShuffledOrder() {
        openSpeeches();
        click(R.id.indicator_shuffle);
        tapRow(0);
        int[] order = service.get().getPlaylist().shuffle;
        int at = 0;
        while (order[at] != 0) {
            at++;
        }
        for (int step = 1; step <= 3; step++) {
            click(R.id.next);
            assertEquals(title(order[(at + step) % order.length]), text(R.id.track_title));
        }
    }

    @Test
    public void theModeButtonsAndMenuChangeTheModesWhichOutliveTheScreen() {
        ActivityController<? extends Activity> first = open(Audio143655.class, R.string.Audio143655_activity_title);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.get().getRepeatMode());
        first.pause().stop().destroy();

        openSpeeches();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.get().getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        openSpeeches();
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "The Middle"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Checks what the three audio screens show once opened from the home screen: their track rows, the
 * shuffle and repeat indicators restored from saved settings, the options menu, a row's context
 * menu, and that leaving and reopening a screen keeps its rows and scroll position. Each open
 * first binds fresh AudioService and AudioCacheService instances through AudioHost, and it
 * delivers the services the screen started before the test reads its views. Rows are compared as
 * "title / description" strings and menus as title lists, with checked items starred and each
 * submenu inlined.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.LocalWebServer;

import java.util.ArrayList;
import java.util.List;

/** Issue 5: each audio screen opens from the home screen with its track list. */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    /**
     * The order matters: index 2 is Audio51974, which shares nothing and whose options menu has
     * Refresh in place of Share.
     */
    private static final int[] SCREENS = {R.string.Audio143655_activity_title,
            R.string.Audio143680_activity_title, R.string.Audio51974_activity_title};

    @Before
    public void startServer() throws Exception {
        // Started before each test, because the screens load their tracks from this server.
        LocalWebServer.start();
    }

    /** Taps the home screen's entry with the title and starts the screen it opens. */
    private static ActivityController<Activity> openFromHome(int titleRes) throws Exception {
        // Binding before the open makes the screen's bindService reach new instances; running the
        // started services afterwards handles what the screen asked for while opening.
        AudioHost.bindAudioService();
        ActivityController<Activity> screen = AudioHost.openFromHome(titleRes);
        AudioHost.runStartedServices();
        return screen;
    }

    private static ViewGroup rowsOf(Activity screen) {
        // Track rows are the children of the recycler's first child view, not of the recycler
        // itself.
        return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowsOf(screen).getChildCount(); i++) {
            View row = rowsOf(screen).getChildAt(i);
            // Each row reads as its title, " / ", then its description.
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A checked item gets "*", and a submenu's titles follow its item as one bracketed
            // element, as in "Shuffle, [On, Off*]".
            titles.add(item.getTitle() + (item.isChecked() ? "*" : ""));
            if (item.hasSubMenu()) {
                titles.add(titles(item.getSubMenu()).toString());
            }
        }
        return titles;
    }

    @Test
    public void eachScreenListsItsTracks() throws Exception {
        assertEquals("[Opening / How to open a speech, The Middle / Holding the room, "
                + "Closing / Ending on a strong note]",
                rows(openFromHome(SCREENS[0]).get()).toString());
        assertEquals("[Welcome / A short welcome, First Talk / Finding your voice, "
                + "Second Talk / Using pauses, Speech Radio / Live talks around the clock]",
                rows(openFromHome(SCREENS[1]).get()).toString());
        assertEquals("[Introduction / About this podcast, Episode 2: Stage Fright / Calm nerves before a talk, "
                + "Episode 1: Know Your Audience / Speak to the people in the room]",
                rows(openFromHome(SCREENS[2]).get()).toString());
    }

    @Test
    public void indicatorsShowTheSavedModes() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The settings are written before any screen opens; commit writes them synchronously, so
        // the screens read SHUFFLE and ONE_TRACK on creation.
        app.getSharedPreferences("com.mivorio.dev180329.app414528.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        for (int title : SCREENS) {
            Activity screen = openFromHome(title).get();
            ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = screen.findViewById(R.id.indicator_repeat);
            // On: drawn in the active colour of the controls (as the prev button); off is dimmed.
            ColorFilter active = ((ImageView) screen.findViewById(R.id.prev)).getColorFilter();
            assertEquals(active, shuffle.getColorFilter());
            assertEquals(active, repeat.getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void optionsMenuShowsItsItems() throws Exception {
        // This test saves no modes, so Off is the checked item under both Shuffle and Repeat.
        String modes = ", Shuffle, [On, Off*], Repeat, [Off*, Current track, All tracks], Go to current track, Stop]";
        assertEquals("[Share" + modes, titles(shadowOf(openFromHome(SCREENS[0]).get()).getOptionsMenu()).toString());
        assertEquals("[Share" + modes, titles(shadowOf(openFromHome(SCREENS[1]).get()).getOptionsMenu()).toString());
        // Audio51974 shares nothing, and its playlist expands, so it can be refreshed.
        assertEquals("[Refresh" + modes, titles(shadowOf(openFromHome(SCREENS[2]).get()).getOptionsMenu()).toString());
    }

    @Test
    public void longPressOnARowOpensItsContextMenu() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = openFromHome(SCREENS[i]).get();
            // Long-presses the first row; its menu's entries are read from the dialog's adapter.
            assertTrue(rowsOf(screen).getChildAt(0).performLongClick());
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            List<String> titles = new ArrayList<>();
            for (int n = 0; n < menu.getListView().getAdapter().getCount(); n++) {
                titles.add(String.valueOf(menu.getListView().getAdapter().getItem(n)));
            }
            // Only the screen at index 2 lacks Share.
            assertEquals(i != 2, titles.contains("Share")); // Audio51974 shares nothing
            assertTrue(titles.toString(), titles.contains("Track info"));
            // The menu's title is the row's title, the part before " / ".
            assertEquals(rows(screen).get(0).split(" / ")[0], shadowOf(menu).getTitle().toString());
        }
    }

    @Test
    public void leavingAndReopeningKeepsTheListAndItsPosition() throws Exception {
        // Only screens 0 and 2 are checked here.
        for (int title : new int[]{SCREENS[0], SCREENS[2]}) {
            ActivityController<Activity> screen = openFromHome(title);
            List<String> rows = rows(screen.get());
            // Scrolled so that the second row is the first one wholly shown.
            ((RecyclerView) screen.get().findViewById(R.id.recycler)).scrollTo(0, rowsOf(screen.get()).getChildAt(1).getTop());
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
            // Leaving can start services, and they are delivered before the reopen.
            AudioHost.runStartedServices();

            Activity again = openFromHome(title).get();
            assertEquals(rows, rows(again));
            // The reopened screen has the same rows and shows the second row first.
            assertEquals(1, firstWhollyShown((RecyclerView) again.findViewById(R.id.recycler)));
        }
    }

    /**
     * Returns the index among the row views of the first row lying wholly within the scrolled
     * window, from scrollY to scrollY plus height; -1 when no row fits.
     */
    private static int firstWhollyShown(RecyclerView recycler) {
        ViewGroup items = (ViewGroup) recycler.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (row.getTop() >= recycler.getScrollY() && row.getBottom() <= recycler.getScrollY() + recycler.getHeight()) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Exercises the podcast screen's playlist lifecycle. The first open queues a load and then an
 * expansion of the feed, which writes a JSON file. Later opens list that file unless its savedAt
 * is more than a day old. Tests watch the action strings of queued service starts, which AudioHost
 * hands back as it runs them, and treat the refresh item's expanded action view as the spinner.
 * open() only queues requests, so each test chooses when they run and can check state in between.
 * Tests that replace the default ProxySelector rely on tearDown to put the original back.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.LocalWebServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 8: the podcast screen (Audio51974) expands its feed, saves, reloads and refreshes it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistExpandTest {
    /**
     * Prefix of the service actions; appending LOAD or EXPAND gives the full action string the
     * tests match.
     */
    private static final String PREFIX = "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.";
    /**
     * Row titles after a successful expansion in list order, compared against the output of
     * List.toString.
     */
    private static final String EXPANDED = "[Introduction, Episode 2: Stage Fright, Episode 1: Know Your Audience]";

    /**
     * The default selector captured when this test instance is made, restored in tearDown.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private ActivityController<Audio51974> screen;

    @Before
    public void setUp() throws Exception {
        LocalWebServer.start();
        AudioHost.bindAudioService();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
    }

    /** Opens the podcast screen from the home screen; its requests to services wait to be run. */
    private void open() throws Exception {
        screen = AudioHost.openFromHome(R.string.Audio51974_activity_title);
    }

    /**
     * Back press, full teardown, then the queued services, so whatever the screen started on the
     * way out has run before the next open.
     */
    private void leave() throws Exception {
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        AudioHost.runStartedServices();
    }

    private List<String> titles() {
        ViewGroup rows = (ViewGroup) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The refresh item's action view being expanded is what the tests call spinning.
     */
    private boolean spinning() {
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        return refresh.isActionViewExpanded();
    }

    private static File savedPlaylist() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("Audio51974_playlist.json");
    }

    @Test
    public void firstOpeningExpandsTheFeedAndSavesThePlaylist() throws Exception {
        open();
        // runNextStartedService runs only LOAD, so the spinner is checked while EXPAND is still
        // queued. After the rest run, the spinner must stop and the file must exist.
        assertEquals(PREFIX + "LOAD", AudioHost.runNextStartedService().getAction());
        assertTrue(spinning());
        assertTrue(AudioHost.runStartedServices().contains(PREFIX + "EXPAND"));
        assertFalse(spinning());
        assertEquals(EXPANDED, titles().toString());
        assertTrue(savedPlaylist().exists());
    }

    @Test
    public void nextOpeningListsTheSavedPlaylistWithoutFetchingTheFeed() throws Exception {
        open();
        AudioHost.runStartedServices();
        leave();
        open();
        List<String> actions = AudioHost.runStartedServices();
        // The second open must not queue EXPAND, yet the same titles appear, so they come from the
        // saved file.
        assertFalse(actions.toString(), actions.contains(PREFIX + "EXPAND"));
        assertEquals(EXPANDED, titles().toString());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        open();
        AudioHost.runStartedServices();
        leave();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedPlaylist().toPath()), "UTF-8"));
        // savedAt is moved 25 hours back (25 × 60 × 60 × 1000 = 90,000,000 ms), an hour past the
        // one-day limit, so the next open expands again.
        saved.put("savedAt", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(savedPlaylist().toPath(), saved.toString().getBytes("UTF-8"));
        open();
        assertTrue(AudioHost.runStartedServices().contains(PREFIX + "EXPAND"));
        assertEquals(EXPANDED, titles().toString());
    }

    @Test
    public void refreshExpandsAgainAndStopsTheSpinner() throws Exception {
        open();
        AudioHost.runStartedServices();
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        assertTrue(spinning());
        assertEquals(PREFIX + "EXPAND", AudioHost.runNextStartedService().getAction());
        assertFalse(spinning());
        assertEquals(EXPANDED, titles().toString());
    }

    @Test
    public void aFeedThatCannotBeFetchedStopsTheSpinnerAndKeepsTheScreenUsable() throws Exception {
        // The feed's server is down: every connection goes through a proxy that refuses it
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Every URI is sent through an HTTP proxy at that closed port, so fetching the feed fails
        // while the screen opens.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        open();
        AudioHost.runStartedServices();
        // After the failed expansion the spinner is off and the list is empty rather than stuck.
        assertFalse(spinning());
        assertEquals("[]", titles().toString());
        // Back up: Refresh works again
        ProxySelector.setDefault(proxies);
        // With the original selector back, a refresh expands the feed as a first open would.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        AudioHost.runStartedServices();
        assertEquals(EXPANDED, titles().toString());
    }

    @Test
    public void downloadAndPlayOfAnEpisodePlaysThatEpisodeOfTheExpandedFeed() throws Exception {
        // Every source is a 5000 ms track prepared at once, so the episode can start as soon as
        // play is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        open();
        AudioHost.runStartedServices();
        AudioHost.pickFromRowMenu(screen.get(), 2, R.string.audio_context_menu_download_and_play);
        // Left before the download ends: the player service, only bound by the screen, ends too
        screen.pause().stop().destroy();
        AudioService player = AudioHost.restartAudioService();
        // The download, then the play that it asks for once it has ended
        AudioHost.runStartedServices();
        // Row 2 is the third title of EXPANDED, which is the episode the player must be on.
        assertTrue(player.isPlaying());
        assertEquals("Episode 1: Know Your Audience", player.getCurrentItem().title);
    }
}

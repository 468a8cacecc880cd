/*
 * Checks the track-info dialog that the audio screens show from a row's context menu. Cases cover
 * asset and remote-file metadata, a live stream's server status, failed and cancelled lookups, and
 * recreation. Each test opens a screen, picks the item, then waits with await, which polls while
 * idling the main looper so a lookup ending on a background thread can post its result. rows
 * flattens the dialog into one bar-separated string with '-' for each hidden field, so each test
 * compares a single expected line. setUp maps every asset file descriptor to one data source named
 * "asset", so metadata added for it applies to whichever asset a screen reads.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.LocalWebServer;

/** The track-info dialog of issue 7 on the audio screens, each job from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackInfoTest {

    /**
     * The wildcard type lets the field hold whichever screen class was opened.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        AudioHost.bindAudioService();
        // The device reads an asset's metadata from its file descriptor: here every asset is one source
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        LocalWebServer.start();
    }

    private void open(int title) throws Exception {
        controller = AudioHost.openFromHome(title);
        screen = controller.get();
        AudioHost.runStartedServices();
    }

    /** Long-presses the row and picks "Track info" from its context menu (which starts any lookup). */
    private void trackInfo(int position) {
        AudioHost.pickFromRowMenu(screen, position, R.string.audio_context_menu_track_info);
    }

    private AudioItem item(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return ((TrackListAdapter) recycler.getAdapter()).getItem(position);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper after
     * each sleep so posted results are delivered. The final assert fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The shown track-info dialog, once the lookup is done. */
    private Dialog infoDialog() throws InterruptedException {
        // Only the support AlertDialog counts as the info dialog, so a ProgressDialog still
        // showing during the lookup does not satisfy the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog's shown rows: title, artist, album, year, status, description. */
    private static String rows(Dialog dialog) {
        // For example, a dialog showing only title T and description D gives "T|-|-|-|-|D|"; a bar
        // follows every field, including the last.
        StringBuilder rows = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            rows.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        return rows.toString();
    }

    /**
     * Builds the expected status text: the online or offline line, then current and unique
     * listeners, peak, max and bitrate, joined by the platform line separator. Any nonzero online
     * value counts as online.
     */
    private String status(int online, int current, int unique, int peak, int max, int bitrate) {
        String nl = System.getProperty("line.separator");
        return screen.getString(online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + screen.getString(R.string.metadata_current_listeners, current, unique) + nl
                + screen.getString(R.string.metadata_peak_listeners, peak) + nl
                + screen.getString(R.string.metadata_max_listeners, max) + nl
                + screen.getString(R.string.metadata_bitrate, bitrate);
    }

    private static void assetMetadata(String artist, String album, String year) {
        // Metadata is registered on the shared "asset" source, so whichever asset descriptor a
        // screen reads returns these values.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void anAssetTrackShowsItsMetadata() throws Exception {
        assetMetadata("Ann Speaker", "Talks", "2019");
        open(R.string.Audio143655_activity_title);
        trackInfo(0);
        assertEquals("Opening|Ann Speaker|Talks|2019|-|How to open a speech|", rows(infoDialog()));
    }

    @Test
    public void aRemoteFileShowsItsMetadata() throws Exception {
        String talk = "http://localhost:18080/Audio143680/talk1.wav";
        // Metadata is keyed by the remote address string. No year is added, so the year row stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(talk, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo Voice");
        ShadowMediaMetadataRetriever.addMetadata(talk, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pauses");
        open(R.string.Audio143680_activity_title);
        trackInfo(1);
        assertEquals("First Talk|Bo Voice|Pauses|-|-|Finding your voice|", rows(infoDialog()));
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() throws Exception {
        open(R.string.Audio143680_activity_title);
        trackInfo(3);
        String nl = System.getProperty("line.separator");
        // The expected title row holds the stream's title, a blank line and the server's own
        // title. The status row is built with online 1, 12 current, 8 unique, 25 peak, 100 max and
        // bitrate 128.
        assertEquals("Speech Radio" + nl + nl + "Speech Radio live|-|-|-|" + status(1, 12, 8, 25, 100, 128)
                + "|Live talks around the clock|", rows(infoDialog()));
    }

    @Test
    public void aFailedLookupShowsTitleAndDescriptionAlone() throws Exception {
        open(R.string.Audio143680_activity_title);
        // The live stream's server is down
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AudioItem live = item(3);
        live.uri = "http://localhost:" + closed.getLocalPort() + "/radio/";
        trackInfo(3);
        assertEquals("Speech Radio|-|-|-|-|Live talks around the clock|", rows(infoDialog()));
        // The address is remembered as bad: the next request shows the same at once, with no lookup
        assertEquals(live.uri, ((Audio143680) screen).lastHtml);
        // infoTask staying null on the second request is how the test knows no new lookup started,
        // even though the dialog shows again.
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(3);
        assertNull(((Audio143680) screen).infoTask);
        assertEquals("Speech Radio|-|-|-|-|Live talks around the clock|", rows(infoDialog()));
    }

    @Test
    public void unreadableMetadataOrNoTrackShowsLessOrAToast() throws Exception {
        // Every read of the shared asset source throws, so the dialog falls back to title and
        // description alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        open(R.string.Audio51974_activity_title);
        trackInfo(0);
        assertEquals("Introduction|-|-|-|-|About this podcast|", rows(infoDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // The progress dialog with no track to look up (as after a recreation that lost it)
        screen.showDialog(3);
        // The idle lets any toast posted while showing the dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLookupRestoredWhileThePlaylistLoadsShowsTheTrack() throws Exception {
        open(R.string.Audio51974_activity_title);
        trackInfo(0);
        // Recreated before the lookup ends; the new screen loads its playlist again, asynchronously
        controller.recreate();
        // The framework's re-showing of the managed progress dialog, as in theDialogSurvivesARotation
        ShadowDialog.reset();
        // The new activity's dialog must still end with row 0's details once its reloaded playlist
        // arrives.
        controller.get().showDialog(3);
        assertEquals("Introduction|-|-|-|-|About this podcast|", rows(infoDialog()));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        open(R.string.Audio143680_activity_title);
        // A stream server that takes the request and never answers
        TrackInfoTask<?> lookup;
        // The socket stays open for the try block, accepting connections but never answering, so
        // the lookup is still in progress when the dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            item(3).uri = "http://localhost:" + silent.getLocalPort() + "/radio/";
            trackInfo(3);
            lookup = ((Audio143680) screen).infoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // Cancelling the progress dialog must cancel the task, not just hide the dialog.
            assertTrue(lookup.isCancelled());
            assertFalse(progress.isShowing());
        }
        // Once the socket closes, the task can end. The test expects no info dialog to have
        // replaced the progress one, and lastHtml to stay null, so a cancelled lookup is not
        // remembered as a bad address.
        await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(((Audio143680) screen).lastHtml);
    }

    @Test
    public void theDialogSurvivesARotation() throws Exception {
        assetMetadata("Ann Speaker", "Talks", "2019");
        open(R.string.Audio143655_activity_title);
        trackInfo(2);
        assertEquals("Closing|Ann Speaker|Talks|2019|-|Ending on a strong note|", rows(infoDialog()));
        // recreate must yield a new activity instance; the idle lets its start-up work run first.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get() != screen);
        // Robolectric's showDialog keeps no managed-dialog state, so the framework's re-showing of
        // the managed dialog in the new activity is done here
        ShadowDialog.reset();
        // Dialog id 2 shown on the new activity must carry the same rows as before the recreation.
        controller.get().showDialog(2);
        assertEquals("Closing|Ann Speaker|Talks|2019|-|Ending on a strong note|", rows(infoDialog()));
    }
}

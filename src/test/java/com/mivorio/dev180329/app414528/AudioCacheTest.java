/*
 * Tests the download cache behind the Audio143680 screen under Robolectric by doing by hand what
 * the system would do. Most tests open the screen from the home screen and pick items from a row's
 * context menu. pump then hands each started intent to the bound AudioService, the bound
 * AudioCacheService or the FileDownloader, and drainDownloader first runs the downloader's own
 * looper. holdServerReplies installs a process-wide ResponseCache that blocks each HTTP fetch on
 * the release latch, so a test can act while a download is in progress. Results are read from the
 * cache service, the cached files and the download notification.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.LocalWebServer;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Issue 9: the download cache, each job from the home screen's "Talks and Radio" screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The URLs of the tracks in rows 1 and 2 of the screen, served by LocalWebServer on port
     * 18080; cached(...) turns each into its cache file.
     */
    private static final String TALK1 = "http://localhost:18080/Audio143680/talk1.wav";
    private static final String TALK2 = "http://localhost:18080/Audio143680/talk2.wav";

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private FileDownloader downloader;
    private ActivityController<Audio143680> screen;
    /**
     * Actions of the FileDownloader's local cancelled and error broadcasts, collected in arrival
     * order by the receiver registered in setUp.
     */
    private final List<String> downloaderReplies = new ArrayList<>();
    /**
     * Counted down by the first fetch that reaches the held ResponseCache, so it shows that a
     * download has reached its connection; its count of 1 makes later fetches irrelevant.
     */
    private final CountDownLatch connecting = new CountDownLatch(1);
    /**
     * Not final: the test with two downloads swaps in a new latch, so the second fetch waits on it
     * while the first one's old latch is released.
     */
    private CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // The server must run before any screen or downloader fetches a track or a playlist.
        LocalWebServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 5000 ms duration and no preparation delay, so AudioService
        // can prepare and play any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A new process: no cache map is left in the registry
        AudioCacheService.registerCache(Audio143655.CACHE_FILE, null);
        // Binding to the AudioService component hands the screens this instance's binder; pump
        // delivers that service's started intents to the same instance.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        startCacheService();
        // The downloader is created but never bound: pump passes its started intents to
        // onStartCommand, and its work then waits on the looper in mServiceLooper until
        // drainDownloader idles that looper.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // An intent's categories must all be in the filter for it to match, so DEFAULT lets
        // broadcasts that carry it through; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaderReplies.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any download worker still blocked in ResponseCache.get, and removes the
        // process-wide cache so that later tests fetch directly.
        release.countDown();
        ResponseCache.setDefault(null);
    }

    private void startCacheService() {
        // Builds a fresh service and binds it for exactly the intent the screens bind with; a test
        // calls this again to model a restarted process.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    private void open() throws Exception {
        // Opens the screen with that title through the home screen, then delivers the services it
        // started.
        screen = AudioHost.openFromHome(R.string.Audio143680_activity_title);
        pump();
    }

    /** Hands each started service its intent as the system does; downloads run on the downloader's thread. */
    private void pump() throws Exception {
        // Idling first runs the main-thread work that issues startService calls, so the loop below
        // sees those calls.
        shadowOf(Looper.getMainLooper()).idle();
        // Each delivery can start more services, so the loop runs until the list of started
        // intents is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the screens' bind intent (no action) here too
                if (intent.getAction() != null) {
                    cache.get().onStartCommand(intent, 0, 1);
                }
            } else if (type.equals(FileDownloader.class.getName())) {
                downloader.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is built fresh with its intent and has onHandleIntent run on
                // this thread; asSubclass throws ClassCastException for a class that is not an
                // IntentService.
                IntentService service = (IntentService) Robolectric.buildService(
                        Class.forName(type).asSubclass(IntentService.class), intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            // Idles after each intent so that replies posted to the main thread are handled before
            // the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls for at most 500 rounds of 10 ms, about 5 s, pumping between rounds; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the downloader's thread has handled every intent given to it. */
    private void drainDownloader() throws Exception {
        // Runs every download queued on the downloader's looper on this thread, then pump delivers
        // what those downloads started or posted.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        pump();
    }

    /** Long-presses the row; returns its context menu's titles, and picks the one given (if any). */
    private List<String> rowMenu(int position, int pick) throws Exception {
        // Rows are the children of the recycler's first child view, so position indexes laid-out
        // row views.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(position).performLongClick());
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        // A pick of 0 only reads the titles; the dialog is dismissed so that the next long-press's
        // dialog is the latest one.
        if (pick != 0) {
            int index = titles.indexOf(app.getString(pick));
            // On failure, the message lists the titles the menu did offer.
            assertTrue(titles + " lacks " + app.getString(pick), index >= 0);
            shadowOf(items).performItemClick(index);
            pump();
        } else {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        return titles;
    }

    /** Holds the stand-in server's replies back until the latch that release holds when asked is counted down. */
    private void holdServerReplies() {
        // An HTTP fetch asks the default ResponseCache first. Blocking here holds the fetch on the
        // downloader's thread, and returning null means nothing is cached, so the real fetch goes
        // on once released.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                connecting.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag, and the fetch goes on without waiting further.
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing, so no response is ever served from this cache.
                return null;
            }
        });
    }

    private Notification downloadNotification() {
        // Null when no download notification is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private File cached(String uri) {
        return new File(cache.get().getCachePath(uri));
    }

    private void goOffline() {
        // With no active network, code that asks ConnectivityManager sees the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void download(int position, String uri) throws Exception {
        rowMenu(position, R.string.audio_context_menu_download);
        drainDownloader();
        // The cache file exists only when the download ran to its end during drainDownloader.
        assertTrue(cached(uri).isFile());
    }

    @Test
    public void downloadFetchesTheFileWithProgressThenPlaysItFromTheCache() throws Exception {
        holdServerReplies();
        open();
        // The fetch is held, so nothing is written until release is counted down.
        rowMenu(1, R.string.audio_context_menu_download);
        release.countDown();
        // Runs the whole download on this thread; its progress replies stay queued on the main
        // looper.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        // The downloader's replies wait on the main thread: the notification shows the progress
        for (int i = 0; i < 20 && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The first progress value that is not zero equals the maximum of 8044, and the cached
        // file's length is checked against the same number below.
        assertEquals(8044, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(8044, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Delivers the end of the download, which removes the notification.
        pump();
        assertNull(downloadNotification());
        assertEquals(8044, cached(TALK1).length());

        // Once the track is cached, the menu offers to delete it and no longer offers a download;
        // Play then plays from the file rather than streaming.
        List<String> menu = rowMenu(1, R.string.audio_context_menu_play);
        assertTrue(menu.contains(app.getString(R.string.audio_context_menu_delete_cached_file)));
        assertFalse(menu.contains(app.getString(R.string.audio_context_menu_download)));
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        open();
        rowMenu(2, R.string.audio_context_menu_download_and_play);
        drainDownloader();
        // Played from the downloaded file, which exists only once the download has ended
        assertTrue(audio.get().isPlaying());
        assertEquals("Second Talk", audio.get().getCurrentItem().title);
        assertFalse(audio.get().isStreaming());
        // Asked again for the track now in the cache, it plays at once and leaves no notification
        audio.get().onStartCommand(new Intent(audio.get().getStopAction()), 0, 1);
        Intent play = new Intent(audio.get().getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", 2);
        // A second download request for a track that is already cached, with a play PendingIntent
        // (request code 7): the track plays after one pump, with no download notification.
        cache.get().download(TALK2, false, true, PendingIntent.getService(app, 7, play, 0));
        pump();
        assertTrue(audio.get().isPlaying());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // The stand-in server's reply is held back until the user has cancelled
        holdServerReplies();
        open();
        rowMenu(1, R.string.audio_context_menu_download);
        // Waits until the fetch is blocked and the item shows DOWNLOADING, so the cancel hits a
        // download that is running.
        await(() -> connecting.getCount() == 0 && cache.get().getCacheItem(TALK1).state == CacheItem.CacheState.DOWNLOADING);
        rowMenu(1, R.string.audio_context_menu_cancel_download);
        // Released only after the cancel, so the worker returns from its fetch with the cancel
        // already made.
        release.countDown();
        drainDownloader();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getCacheItem(TALK1).state);
        assertFalse(cache.get().isAvailable(TALK1));
        assertFalse(cached(TALK1).exists());
        // A cancel must not be reported as a download error.
        assertFalse(downloaderReplies.contains(FileDownloader.BROADCAST_ERROR));
        assertNull(downloadNotification());
        // The row offers Download again after the cancel.
        assertTrue(rowMenu(1, 0).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void deleteCachedFileRemovesTheFile() throws Exception {
        open();
        download(1, TALK1);
        File file = cached(TALK1);
        rowMenu(1, R.string.audio_context_menu_delete_cached_file);
        // Deletion is awaited, so it may finish after the menu pick returns.
        await(() -> !file.exists() && !cache.get().isAvailable(TALK1));
        assertTrue(rowMenu(1, 0).contains(app.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void theCacheRecordSurvivesARestartOfTheCacheService() throws Exception {
        open();
        download(1, TALK1);
        // The cache record is written to a file in the app's files directory.
        assertTrue(app.getFileStreamPath(Audio143655.CACHE_FILE).isFile());
        // Ends the screen and the cache service, then clears the in-memory map, as a process end
        // would; the new service can only learn of the download from the file.
        screen.pause().stop().destroy();
        cache.destroy();
        pump();
        // The process ends: the map is gone from memory, only the cache file is left
        AudioCacheService.registerCache(Audio143655.CACHE_FILE, null);
        startCacheService();
        open();
        assertTrue(cache.get().isAvailable(TALK1));
        assertTrue(rowMenu(1, 0).contains(app.getString(R.string.audio_context_menu_delete_cached_file)));
    }

    @Test
    public void offlineADownloadedTrackStillPlaysFromTheCache() throws Exception {
        open();
        download(1, TALK1);
        screen.pause().stop().destroy();
        goOffline();
        // The screen is reopened with no network.
        open();
        // The screen's cache sync has checked the rows against the files
        await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen.get(), "cacheTask")).getStatus()
                == AsyncTask.Status.FINISHED);
        List<String> menu = rowMenu(1, 0);
        // On failure, the message shows the whole menu.
        assertTrue(menu.toString(), menu.contains(app.getString(R.string.audio_context_menu_play)));
        assertTrue(menu.contains(app.getString(R.string.audio_context_menu_delete_cached_file)));
        assertTrue(cache.get().isAvailable(TALK1));
    }

    @Test
    public void offlineDeleteCachedFileStillRemovesTheFile() throws Exception {
        open();
        download(1, TALK1);
        // Deleting needs no network.
        goOffline();
        File file = cached(TALK1);
        rowMenu(1, R.string.audio_context_menu_delete_cached_file);
        await(() -> !file.exists() && !cache.get().isAvailable(TALK1));
    }

    @Test
    public void aCancelledDownloadEndsOnlyItselfAndTheNextOneStaysInTheForeground() throws Exception {
        holdServerReplies();
        open();
        rowMenu(1, R.string.audio_context_menu_download);
        await(() -> connecting.getCount() == 0 && cache.get().getCacheItem(TALK1).state == CacheItem.CacheState.DOWNLOADING);
        rowMenu(1, R.string.audio_context_menu_cancel_download);
        // The cancelled downloader stopped itself: the system starts a new one for the next
        // download, whose reply is held back while the first one's worker returns
        FileDownloader first = downloader;
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        CountDownLatch firstReply = release;
        // The first fetch waits on the old latch object, so counting down firstReply frees only
        // that fetch; the second fetch blocks on the new latch.
        release = new CountDownLatch(1);
        rowMenu(2, R.string.audio_context_menu_download);
        firstReply.countDown();
        // Runs the cancelled worker's return on the first downloader's looper.
        shadowOf((Looper) ReflectionHelpers.getField(first, "mServiceLooper")).idle();
        pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getCacheItem(TALK1).state);
        assertFalse(cached(TALK1).exists());
        // The notification stays while the second download runs.
        assertNotNull(downloadNotification());
        release.countDown();
        drainDownloader();
        assertTrue(cached(TALK2).isFile());
        assertNull(downloadNotification());
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedWhenTheServiceEnds() throws Exception {
        // Selects the cache file, then starts a save, whose intent goes to an AudioCacheSaver
        // built here.
        cache.get().select(Audio143655.CACHE_FILE);
        pump();
        cache.get().onStartCommand(new Intent("com.mivorio.dev180329.app414528.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver writes the record; before its reply arrives, a track's status changes
        Intent save = shadowOf(app).getNextStartedService();
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(AudioCacheSaver.class, save).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, save));
        Thread.sleep(2);
        // The saver's reply has not been delivered yet, because the main looper is only idled
        // after this change.
        cache.get().setItemState(TALK1, CacheItem.CacheState.ERROR);
        pump();
        // The service ends with the process: only the cache file is left
        cache.destroy();
        pump();
        AudioCacheService.registerCache(Audio143655.CACHE_FILE, null);
        startCacheService();
        cache.get().select(Audio143655.CACHE_FILE);
        pump();
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getCacheItem(TALK1).state);
    }

    @Test
    public void aFailedDownloadStartedBeforeACacheSwitchLeavesTheForeground() throws Exception {
        // A track that the server lacks is asked for, then another cache is selected
        cache.get().select(Audio143655.CACHE_FILE);
        // A URL the server lacks, so the download fails; true means the request was taken.
        assertTrue(cache.get().download("http://localhost:18080/Audio143680/missing.wav", false, false, null));
        // The other cache is selected before any pump, so the failure arrives after the switch;
        // the error must still be broadcast and the notification removed.
        cache.get().select("other_cache.dat");
        pump();
        drainDownloader();
        assertTrue(downloaderReplies.contains(FileDownloader.BROADCAST_ERROR));
        assertNull(downloadNotification());
    }
}

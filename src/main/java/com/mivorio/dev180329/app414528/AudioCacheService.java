/*
 * Keeps one audio cache map selected at a time, identified by a cache file name, and coordinates
 * four helper services: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * Requests arrive as onStartCommand intents or as CacheController calls through the binder. Work
 * goes out to the helpers as intents, and their results come back as local broadcasts handled by
 * four inner receivers registered in onCreate. A static registry shares maps by file name.
 * savingFileName and loadingFileName drop a repeated save or load of the same file while one is in
 * flight, and a pending set and counter track downloads for foreground mode. Each status change is
 * broadcast locally and forwarded to an optional listener.
 */
package com.mivorio.dev180329.app414528;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Size passed to every new AudioCacheMap built here, read through getDefaultCacheSize.
     */
    private static int DEFAULT_CACHE_SIZE_MB = 1024;
    /**
     * Process-wide registry from cache file name to its map. registerCache creates it lazily as a
     * ConcurrentHashMap, so it is null until the first registration and readers check for null.
     * Being static, it outlives one service instance, so a later instance can reuse a map that is
     * already registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose map is currentCache, or empty until select picks one. It tags each
     * download request so that results can be matched back to the selected file.
     */
    private String currentFileName = "";
    /**
     * Cleared by startLoader and the loader receiver. When it is non-empty after a save ends, the
     * saver receiver starts a load for it.
     */
    private String queuedFileName = "";
    /**
     * Name of the file being saved, or empty. saveCache refuses a second save of the same name,
     * and saver broadcasts naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded normally, or empty. startLoader refuses to start the same name
     * twice until a loader broadcast clears this field.
     */
    private String loadingFileName;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receives each status change after it has been broadcast, and may be null.
     */
    private CacheController.StatusListener statusListener;
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Wall-clock start of the save in flight. It is copied into lastSaveTime only when that save's
     * SAVED broadcast arrives.
     */
    private long saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs with a download in flight. The set is created on the first add and set back to null
     * when it empties, so null means none are pending. download returns early for a URI in this
     * set, so a second request for it is not queued.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;
    /**
     * Given to every map this service adopts, so the map's own file deletions are reported as
     * DELETED broadcasts, or as ERROR with a message naming the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the service object is constructed, before onCreate. It must stay below
     * deleteListener, because field initializers run in order and an earlier placement would hand
     * the map a null callback. It has no statusListener until onCreate or setCurrentCache attaches
     * one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Attached to the current map as its statusListener. Each change stamps lastUpdateTime, which
     * makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE and forwards the change to
     * statusListener if one is set.
     */
    private CacheController.StatusListener cacheListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * One id is used by startForeground and by every progress update, so all downloads share a
     * single ongoing notification.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Prefix of the preference keys that flag a cache file as missing. The full key is this prefix
     * followed by the file name.
     */
    private static final String NOTFOUND_KEY = "notfound_";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE_MB;
    }

    private void startForegroundWith(Notification notification) {
        // Each call raises the counter by one, and finishDownload lowers it by one. Foreground
        // mode ends only when the counter falls back to zero.
        activeDownloads++;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Asks AudioCacheUpdater to record key as downloaded at path inside the cache file
     * cacheFileName, which is not the selected file. Nothing happens unless all three strings are
     * non-empty. The downloader intent's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT
     * travel with the request. The three explicit extras are put afterwards, so they override any
     * extras of the same name.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent downloadIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.mivorio.dev180329.app414528.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                updaterIntent.putExtras(downloadIntent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev180329.app414528.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.mivorio.dev180329.app414528.extra.KEY", key);
            updaterIntent.putExtra("com.mivorio.dev180329.app414528.extra.PATH", path);
            // startForegroundService obliges the started service to enter foreground mode shortly
            // after it starts on Android O and later.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Stores cache under fileName, replacing any earlier map, or removes the entry when cache is
     * null. A null or empty name is ignored. For example, registerCache with name a and a null map
     * drops a from the registry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Persists a flag in private preferences so that mergeCache skips this file from then on.
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * isNotFound sees the flag straight away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_KEY + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. It is false for a null or empty name or for a name
     * that was never flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOTFOUND_KEY + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Makes the map for fileName current. With no registered map, it creates an empty one,
     * registers it at once and starts the loader. The loader's LOADED broadcast then calls this
     * method again with merge true. With a registered map, it reattaches this service's listeners
     * and, if merge is true, merges the previous current map into it before switching.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            // Skipped when the registered map already is the current one, so a map is never merged
            // into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches. The loader receiver applies a plain LOADED broadcast only when its
        // file name equals this one.
        currentFileName = fileName;
    }

    /**
     * Handles a merge-and-delete load of another file. The map registered under fileName absorbs
     * the current map's items, becomes current, and is registered under the current file name. The
     * other file is then deleted in the background, flagged as not found, and removed from the
     * registry. Returns false and changes nothing for an empty name, for the current file itself,
     * or when no map is registered under fileName.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = cacheListener;
                if (cache != currentCache && currentCache != null) {
                    cache.merge(currentCache);
                }
                currentCache = cache;
                // The merged map now stands for the current file, so it replaces that file's
                // registry entry. The entry under the merged file's own name is removed below.
                registerCache(currentFileName, currentCache);
                File fileData = getFileStreamPath(fileName);
                if (fileData.exists()) {
                    // The outcome of the delete is not reported. The not-found flag set below
                    // keeps this file out of later merges either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    });
                    task.execute(fileData.getAbsolutePath());
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    private void saveCacheFor(String fileName) {
        saveCache(fileName, currentCache);
    }

    private void saveCurrent() {
        // saveCache also registers the map under the name, so both places store the same pair.
        registerCache(currentFileName, currentCache);
        saveCacheFor(currentFileName);
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is empty or that same name is already
     * loading. loadingFileName is set before the service starts, so a repeated call is dropped
     * until a loader broadcast clears it. A queued request for the same name is cleared because
     * this load satisfies it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Starts AudioCacheSaver for fileName unless the name is empty, the map is null, or a save of
     * the same name is still running. The intent carries only the file name, so the map is
     * registered under that name first. saveStartTime is stamped before the start, so the matching
     * SAVED broadcast can move lastSaveTime to it.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0
                && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Both are wall-clock milliseconds. lastUpdateTime is set on each status change or load, and
     * lastSaveTime, when the matching SAVED broadcast arrives, to the time that save started. A
     * save still in flight, and a change made while it was in flight, therefore still count as
     * unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves the selected file only when hasUnsavedChanges is true. It is called when the last
     * active download finishes and in onDestroy.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            saveCacheFor(currentFileName);
        }
    }

    /**
     * Local broadcasts reach only receivers in this app's process. DOWNLOADED carries the source
     * URI and the path the file was written to.
     */
    final void broadcastDownloaded(String sourceUri, String path) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for cases where no message or
     * item is known.
     */
    final void broadcastError() {
        // Notify listeners
        sendBroadcast("com.mivorio.dev180329.app414528.AudioCache.broadcast.ERROR", "");
    }

    /**
     * The first argument goes into FILE. Callers pass either a cache key or a source URI there.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        // Notify listeners
        sendBroadcast("com.mivorio.dev180329.app414528.AudioCache.broadcast.ERROR", errorMessage, fileName);
    }

    /**
     * Unlike broadcastErrorMessage, this overload takes the message before the file name.
     */
    private void sendBroadcast(String action, String errorMessage, String fileName) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action, String fileName) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String sourceUri, String path) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * name() is called on status, so status must be non-null. FILE holds the item key the change
     * belongs to.
     */
    final void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the item is already marked downloaded and its file exists.
     */
    private void broadcastAlreadyInCache(String sourceUri, String path) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Notify listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app414528.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the text after the last forward slash. The last backslash is used only when there is
     * no forward slash, and null gives an empty string. For example, a/b\c.mp3 yields b\c.mp3,
     * c:\x\y.mp3 yields y.mp3, and a path ending in a slash yields an empty string.
     */
    private static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        } else {
            int pos = uri.lastIndexOf('/');
            if (pos < 0) {
                pos = uri.lastIndexOf('\\');
            }
            if (pos >= 0) {
                return uri.substring(pos + 1);
            } else {
                return uri;
            }
        }
    }

    /**
     * Built once and reused, so every download and progress update edits the same notification on
     * the download channel. setOnlyAlertOnce keeps the frequent progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already in the set changes nothing, so a repeated DOWNLOADING event is
     * harmless.
     */
    private void markPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Drops the set once it is empty, which keeps the rule that null means none pending, the rule
     * isPending relies on.
     */
    private void unmarkPending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Matches one startForegroundWith call. When the count reaches zero, it is held at zero so
     * that extra finishes cannot drive it negative. Unsaved cache changes are then saved, and the
     * notification is removed along with foreground mode. For example, two downloads start and the
     * count is 2. The first finish leaves 1 and foreground stays on. The second leaves 0, and the
     * service saves and stops foreground.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder wrapping this service, and clients call the
        // CacheController methods through it.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. Creating a channel whose id
        // already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this replaces it only when it is null
        // or the shared EMPTY instance. cacheListener is then attached so that status changes are
        // broadcast.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheListener;

        // Listen for downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app414528.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev180329.app414528.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev180329.app414528.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev180329.app414528.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev180329.app414528.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listen for saver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Begins with no save in flight once the receiver that clears this field is
                // listening.
                savingFileName = "";
            }
        }

        // Listen for loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Listen for updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no helper broadcast reaches a service being torn down.
     * It then saves if modified and detaches its listeners, so a registry map that outlives this
     * instance no longer calls back into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and an action that matches none of the branches does
     * nothing. START_NOT_STICKY means the system will not recreate the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev180329.app414528.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev180329.app414528.AudioCache.action.SAVE_CACHE")) {
            // Extract fields from intent
            String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
            // A missing or empty FILENAME falls back to the selected file. If none is selected,
            // the name stays empty and saveCache ignores it.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set to true, this acts like saveIfModified. Otherwise the save
            // runs whether or not anything changed.
            if (!intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFor(fileName);
            }
        } else if (action.equals("com.mivorio.dev180329.app414528.AudioCache.action.LOAD_CACHE")) {
            // Extract fields from intent
            String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader drops the request if the name is empty or is already loading.
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev180329.app414528.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD")) {
            // The extras map one-to-one onto download's parameters, and AUTOPLAY_INTENT is read as
            // a PendingIntent.
            download(intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev180329.app414528.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void setProgress(String cacheKey, int percentComplete) {
        if (currentCache != null) {
            currentCache.setProgress(cacheKey, percentComplete);
        }
    }

    @Override
    public void updateItem(String cacheKey, int percentComplete, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.update(cacheKey, percentComplete, status);
        }
    }

    @Override
    public void setItemState(String cacheKey, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(cacheKey, status);
        }
    }

    @Override
    public void setDownloaded(String sourceUri, boolean isCached) {
        if (currentCache != null) {
            currentCache.setDownloaded(sourceUri, isCached);
        }
    }

    @Override
    public boolean download(String sourceUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(sourceUri)) {
            return true;
        }
        if (currentCache != null && sourceUri != null && sourceUri.length() > 0) {
            if (!overwrite && currentCache.isDownloaded(sourceUri)) {
                String fileName = currentCache.getPath(sourceUri);
                // An entry marked downloaded counts only if its file still exists. Otherwise the
                // download goes ahead as if the file were missing.
                if (new File(fileName).exists()) {
                    currentCache.setState(sourceUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(sourceUri, fileName);
                    // "Download and play" of a track already in the cache plays it at once.
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // Ignore
                        }
                    }
                    return true;
                }
            }

            // Without network the request is dropped and false is returned, leaving the item's
            // state unchanged.
            if (NetworkChecker.hasNetwork()) {
                // Foreground mode starts only for a download that is queued, whose end calls
                // finishDownload.
                NotificationCompat.Builder builder = getNotificationBuilder();
                startForegroundWith(builder.setContentText("").build());
                currentCache.setState(sourceUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory, if needed, before a target file name inside it is
                // chosen.
                new File(currentCache.getDirectory()).mkdirs();
                String path = currentCache.createFileName(sourceUri);
                currentCache.setFileName(sourceUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev180329.app414528.extra.TO_PATH", currentCache.getPath(sourceUri));
                intent.putExtra("com.mivorio.dev180329.app414528.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", autoPlay);
                // Tags the request with the selected file name. FileDownloaderReceiver compares it
                // with currentFileName to decide whether the result belongs to the map that is
                // current then.
                intent.putExtra("com.mivorio.dev180329.app414528.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev180329.app414528.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev180329.app414528.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev180329.app414528.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked pending only after the service has started, so a repeated call for the
                // same URI returns early above until a result clears the mark.
                markPending(sourceUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean downloadFile(String sourceUri) {
        // A plain download, with no overwrite and no autoplay.
        return download(sourceUri, false, false, null);
    }

    @Override
    public void cancelDownload(String uri) {
        // Sends CANCEL only for items that are QUEUED or DOWNLOADING in the current map. The
        // pending mark and the foreground count are released when the downloader's CANCELLED
        // broadcast arrives.
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev180329.app414528.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev180329.app414528.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev180329.app414528.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(final String sourceUri) {
        if (currentCache != null && sourceUri != null && sourceUri.length() > 0) {
            if (currentCache.isDownloaded(sourceUri)) {
                final String path = currentCache.getPath(sourceUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // The callback reads currentCache when it runs, which is the
                                    // map current at that moment.
                                    currentCache.setDownloaded(sourceUri, false);
                                    currentCache.setState(sourceUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(sourceUri, path);
                                } else {
                                    broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        currentCache.setDownloaded(sourceUri, false);
                        currentCache.setState(sourceUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        return currentCache != null && currentCache.contains(key);
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // The getters return empty results instead of null once onDestroy has cleared the map.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isAvailable(String key) {
        return currentCache != null && currentCache.isDownloaded(key);
    }

    @Override
    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public String getCachePath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    @Override
    public String getCacheFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    @Override
    public void select(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    // Don't do anything ; already selected
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    // Save current before switching to the new cache
                    saveCurrent();
                    setCurrentCache(fileName, false);
                } else {
                    // Merge the current (possibly empty) cache into the selected one
                    setCurrentCache(fileName, true);
                }
            } else {
                setCurrentCache(fileName, false);
            }
        }
    }

    public void mergeCache(String fileName) {
        // Asks the loader to read fileName with MERGE_AND_DELETE set, and its LOADED result is
        // handled by mergeAndDelete. Skipped for the current file and for names flagged by
        // markNotFound, so a file once found missing is not requested again. Unlike startLoader,
        // it leaves loadingFileName untouched, so it can run alongside a normal load.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Ends the save recorded in savingFileName, and broadcasts naming any other file are ignored.
     * Each of the three outcomes clears savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // For example, a save starts at 1000, a status change comes at 1500, and SAVED
                    // arrives at 2000. lastSaveTime becomes 1000, and 1500 is greater than 1000,
                    // so the cache still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev180329.app414528.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev180329.app414528.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED is applied only while its name is still the selected
     * file, so a load overtaken by another select is ignored. A merge-and-delete LOADED goes to
     * mergeAndDelete. For merge requests a missing file is flagged as not found and errors are
     * dropped, because no normal load is waiting on them.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(fileName)) {
                            // Stamped so the merged map counts as unsaved and is written by the
                            // next saveIfModified.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If the loader registered a different map under this name, merge true
                        // folds the current map's items into it.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only for a normal load, because merge loads never set it.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file that is not
     * selected. On success, autoplay fires if it was requested. A key that FileDownloaderReceiver
     * left pending, because the current map did not hold it, releases its mark and one foreground
     * count here. Otherwise only DOWNLOADED is broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // Ignore
                            }
                        }
                    }
                    if (isPending(key)) {
                        unmarkPending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    unmarkPending(key);
                    finishDownload();
                }
            } else if ("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    unmarkPending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Applies downloader events to the current map and keeps the pending set and the foreground
     * count in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.AUDIO_CACHE_FILENAME");
            // True when the download belongs to the selected cache file. Otherwise an event changes
            // the current map only if it happens to hold the same URI.
            boolean currentIsLoaded = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev180329.app414528.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    // Acts when the download belongs to the selected file or the current map
                    // already holds the URI. Marking it pending again does not change
                    // activeDownloads.
                    if (currentIsLoaded || currentCache.contains(sourceUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.TO_PATH");
                        currentCache.setState(sourceUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(sourceUri);
                        sendBroadcast("com.mivorio.dev180329.app414528.AudioCache.broadcast.DOWNLOADING", sourceUri, path);
                    }
                }
            }
            if ("com.mivorio.dev180329.app414528.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (currentIsLoaded || currentCache.contains(sourceUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.TO_PATH");
                        currentCache.setDownloaded(sourceUri, true);
                        currentCache.setState(sourceUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // Ignore
                                }
                            }
                        }
                        // Computed before unmarkPending clears the mark. A download for the
                        // selected file always counts, and one for another file counts only if its
                        // URI was pending here.
                        boolean needsFinish = currentIsLoaded || isPending(sourceUri);
                        unmarkPending(sourceUri);
                        broadcastDownloaded(sourceUri, path);
                        if (needsFinish) {
                            finishDownload();
                        }
                    }
                    // Runs even when the current map also held the URI, so the other file's stored
                    // map is updated too. The updater's SAVED result then broadcasts DOWNLOADED a
                    // second time.
                    if (!currentIsLoaded) {
                        // The download belongs to another cache file: update that file instead
                        String path = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.TO_PATH");
                        startUpdater(cacheFileName, sourceUri, path, intent);
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (currentIsLoaded || currentCache.contains(sourceUri)) {
                        // For example, 5000000 of 10000000 bytes shows a half-full bar. Both
                        // values are cast to int for setProgress.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev180329.app414528.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev180329.app414528.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.TO_PATH");
                        // Shows only the last segment of the target path, taken by fileNameOf.
                        String fileName = path != null ? fileNameOf(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so the ongoing
                        // notification is updated in place rather than a new one being added.
                        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (currentIsLoaded || currentCache.contains(sourceUri)) {
                        // The item's state changes only under the same condition as the other
                        // events. The pending release below has its own condition.
                        currentCache.setState(sourceUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (currentIsLoaded || isPending(sourceUri)) {
                        unmarkPending(sourceUri);
                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev180329.app414528.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (currentIsLoaded || currentCache.contains(sourceUri)) {
                        currentCache.setState(sourceUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Sends the message as ERROR_MESSAGE and the URI as FILE.
                            broadcastErrorMessage(sourceUri, errorMessage);
                        } else {
                            // Without a message, the generic ERROR carries no URI.
                            broadcastError();
                        }
                    }
                    if (currentIsLoaded || isPending(sourceUri)) {
                        unmarkPending(sourceUri);
                        finishDownload();
                    }
                }
            }
        }

        /**
         * It has the same parameter types as the service's three-argument sendBroadcast, so calls
         * inside this receiver resolve here. The two values go into FROM_URI and TO_PATH, not into
         * ERROR_MESSAGE and FILE.
         */
        private void sendBroadcast(String action, String key, String path) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
}

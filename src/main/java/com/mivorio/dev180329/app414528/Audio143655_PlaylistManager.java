/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static getStatus and isX helpers even when no service is
 * running. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status. The latest loaded or expanded playlist lives in a static field: EXPAND builds on it and
 * SAVE writes it. Cancel requests arrive on the main thread through onStartCommand and set
 * volatile state that the worker checks after each step.
 */
package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143655_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILE_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app414528.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app414528.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app414528.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app414528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app414528.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app414528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This field is static, so it is shared with callers through getCurrentPlaylist and
     * setCurrentPlaylist and outlives any one service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.Loader loader;
    private volatile PlaylistStatus status;

    public Audio143655_PlaylistManager() {
        super("Audio143655_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 tells loadPlaylist to accept a file of any age. An intent that omits this
     * extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio143655_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILE_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the playlist is not usable, and leaves the reason in status:
     * NOT_FOUND, ERROR_LOADING or STALE. On cancellation it sets no status, so status stays
     * LOADING until onHandleIntent reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is captured before loading, so the age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMilliSecs = now - this.loader.lastLoaded;
                // For example, with maxAge 86,400,000 and lastLoaded one hour earlier, the age is
                // 3,600,000 and the playlist is accepted. A negative age, meaning lastLoaded is
                // later than now, is rejected unless maxAge is 0 or less.
                if (maxAge <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAge)) {
                    Playlist playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before the caller stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status rather than any service field, so it works from any context.
     * Before the first status is written it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev180329.app414528.Audio143655.PlaylistManager", Context.MODE_PRIVATE);
        return (pref == null || !pref.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPackagePrefix() {
        return "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails at once without creating a loader, and is reported
        // as ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.Loader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change passes through here so that the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev180329.app414528.Audio143655.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status is put into the intent, so callers must call setStatus before
     * broadcastError for receivers to see the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here, so the playlist file is still written when the
        // service is destroyed mid-save.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the filename is missing or empty, the load is reported as ERROR_LOADING
                // without touching any file.
                long fileMaxAge = intent.getLongExtra(EXTRA_FILE_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, fileMaxAge);
                    // Cancellation is checked after the load and takes priority over any result,
                    // even a loaded playlist.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers can read
                        // it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why nothing loaded from this status, which loadPlaylist set
                    // to STALE, NOT_FOUND, ERROR_LOADING, or left at LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedList = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once so the rest of this branch works on a single
                // object.
                Playlist lastPlaylist = currentPlaylist;
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = lastPlaylist.id;
                // A missing extra gives 0, and each id is passed to getStringArray, so senders
                // must supply all four string-array resource ids.
                int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save. A null filename passes this check, but
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                } else if (lastPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                        if (this.expander != null) {
                            String[] tracks = res.getStringArray(trackFilesResId);
                            String[] titles = res.getStringArray(trackTitlesResId);
                            String[] descriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Playback state is copied from the previous playlist so that the
                            // expanded list resumes at the same track and position.
                            this.expander.shuffle = lastPlaylist.shuffle;
                            this.expander.currentTrack = lastPlaylist.currentTrack;
                            this.expander.repeatMode = lastPlaylist.repeatMode;
                            this.expander.currentPosition = lastPlaylist.currentPosition;
                            expandedList = this.expander.setTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during the build wins over a built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);
                    if (expandedList != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the shared playlist, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expandedList;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // When saving follows, the status moves from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedList, savePlaylistFilename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread and so can interrupt work in progress on the worker. The
        // cancelled flag is never cleared in this class, so it stays set for the rest of this
        // instance's life.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued to onHandleIntent, where no branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }
}

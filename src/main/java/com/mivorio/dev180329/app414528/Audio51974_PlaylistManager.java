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

/*
 * An {@link IntentService} that handles all IO for Playlists.
 */
public class Audio51974_PlaylistManager extends IntentService {

    // Valid Actions for the IntentService
    static final String ACTION_LOAD =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.LOAD";    // Load a Playlist from a file
    private static final String ACTION_EXPAND =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.EXPAND";  // Expand a Playlist
    private static final String ACTION_SAVE =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.SAVE";    // Save a Playlist to a file
    private static final String ACTION_CANCEL =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.CANCEL";


    // Parameters for ACTION_LOAD
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME";             // Filename of the Playlist file
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS";    // Maximum number of milliseconds before considered stale


    // Parameters for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.FILES_RES_ID";           // String Array Resource ID of track files
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.TITLES_RES_ID";          // String Array Resource ID of track titles
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    // String Array Resource ID of track descriptions
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.TRACK_TYPES_RES_ID";     // String Array Resource ID of track types
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   // Whether to automatically save the expanded Playlist


    // Broadcasts sent by this service
    public static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR =
            "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.ERROR";


    // Extra parameters for the broadcasts
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.PLAYLIST_ID";   // Unique ID of the Playlist
    private static final String EXTRA_STATUS =
            "com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS";        // PlaylistStatus when errors occurred


    private LocalBroadcastManager mBroadcastManager;

    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


    // The currently loaded Playlist
    private static Playlist mLoadedPlaylist = null;

    // Handles the loading or saving of the Playlist
    private volatile Playlist.Loader mLoader;

    // Handles the expanding of the Playlist
    private volatile Playlist.PlaylistExpander mExpander;


    // Set once a cancel action has been received
    private volatile boolean mCancel = false;


    public Audio51974_PlaylistManager() {
        super("Audio51974_PlaylistManager");
    }

    /*
     * Creates an Intent to load this IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio51974_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so the file is used however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // No maximum age
        return loadIntent;
    }

    /*
     * Sets the instance variable of the loaded Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        mLoadedPlaylist = playlist;
    }

    /*
     * Returns the instance variable of the loaded Playlist
     */
    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }

    /*
     * Returns the prefix of this service's actions and broadcasts, including a trailing period.
     * @return This service's prefix
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.";
    }

    /*
     * Get the PlaylistStatus saved in SharedPreferences or UNKNOWN if there is no saved status.
     * @param contextWrapper A ContextWrapper for the Application, Activity or Service. If null is
     * passed in, this will throw a NullPointerException.
     * @return the PlaylistManager status saved in SharedPreferences or UNKNOWN if none.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /*
     * Tests if an Expand Task is currently in progress.
     * @return true if the expand is in progress
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*
     * Tests if a Load or Expand Task is currently in progress.
     * @return true if Load/Expand is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Tests if a Save or Expand Task is currently in progress.
     * @return true if Save/Expand is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
     * set here tells the caller which case it was.
     */
    private Playlist loadPlaylist(String filename, long maxMilliseconds) {
        Playlist playlist = null;
        mLoader = new Playlist.Loader();

        if (mLoader != null) {
            try {
                // Taken before the load so the age is measured from when the request began, not
                // from when reading ended.
                long timeNow = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (!(mLoader.isCancelled() || mLoader.isFailed())) {
                    long delta = timeNow - mLoader.lastLoaded;
                    // A max age of 0 or less means no limit. A negative delta, meaning a
                    // last-loaded time after now, also counts as stale. Example: with the one-day
                    // default of 86400000 ms, a playlist last loaded 90000000 ms ago is STALE.
                    if (maxMilliseconds > 0 && (delta < 0 || delta > maxMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the loaded broadcast goes out in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (mLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so callers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // error path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.Loader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Save failed if we got here
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        // Every status change is also written to SharedPreferences so that the static getStatus
        // checks, called from other components, see the current state.
        saveStatusPref("STATUS", status);
    }

    /*
     * Broadcasts a PlaylistManager.broadcast.PLAYLIST_SAVED Intent so that services or activities
     * can respond to it with any notifications or UI updates.
     * @param filename The filename of the saved Playlist.
     */
    private void sendPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(savedIntent);
    }

    /*
     * Saves the newly modified PlaylistStatus to SharedPreferences
     */
    private void saveStatusPref(String statusName, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                ed.putString(statusName, status.name());
                // commit writes synchronously on the calling thread, so the stored status is up to
                // date once setStatus returns.
                ed.commit();
            }
        }
    }

    /*
     * Broadcasts a PlaylistManager.broadcast.ERROR Intent carrying the current status.
     * @param filename The filename of the Playlist, or null.
     * @param playlistId The ID of the Playlist, or null.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status, so callers set the failure status first.
        errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(errorIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because all broadcasts in this class go
        // through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short; only loading and
        // expanding are cancelled on destroy.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
                mLoader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        boolean saveAfterExpanding;

        // Action: Load the Playlist from a file
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxMilliseconds);
                    // Checked after the load because a cancel can arrive on the main thread while
                    // loadPlaylist is running.
                    if (mCancel || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast the loaded Playlist
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers that call getLoadedPlaylist
                            // get the new playlist.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Sent with the status set in loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can choose how to recover.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(notLoadedIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                return;
            }

            // Action: Expand the Playlist
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already loaded; without one the request fails with
                // ERROR_EXPANDING.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                final String playlistId = loadedPlaylist.id;
                // These resource IDs default to 0 when missing. getStringArray throws
                // Resources.NotFoundException for an ID it cannot resolve.
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save step is skipped only for an empty filename; savePlaylist still rejects
                // a null one and reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Use the loaded Playlist to expand
                playlist = null;
                if (mCancel) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, loadedPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        mExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.title);
                        if (mExpander != null) {
                            final String[] fileStrings = res.getStringArray(filesArrayId);
                            final String[] titleStrings = res.getStringArray(titlesArrayId);
                            final String[] descriptionStrings =
                                    res.getStringArray(descriptionsArrayId);
                            final String[] trackTypeStrings = res.getStringArray(typesArrayId);

                            // The expanded playlist keeps the metadata of the loaded one; only the
                            // track list comes from the resource arrays.
                            mExpander.description = loadedPlaylist.description;
                            mExpander.imageUrl = loadedPlaylist.imageUrl;
                            mExpander.author = loadedPlaylist.author;
                            mExpander.link = loadedPlaylist.link;

                            playlist = mExpander.setTracks(fileStrings, titleStrings, descriptionStrings,
                                    trackTypeStrings).build();
                        }
                    }
                }

                // Cancellation is checked first because expand may return a partial playlist after
                // cancel() was called.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the expanded Playlist
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist before broadcasting so receivers read the
                        // expanded one.
                        setLoadedPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving happens after the expanded broadcast, so receivers may see EXPANDED
                    // and then a later SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
                return;
            }

            // Action: Save the Playlist
            if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so that isSavingOrExpanding is true even
                // when savePlaylist rejects its input before saving.
                setStatus(PlaylistStatus.SAVING);

                playlist = getLoadedPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            // Action: Cancel Loading or Expanding the Playlist (handled in onStartCommand)
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /*
     * Intercepts the Cancel Action and stops this service immediately. Other commands are
     * sent to IntentService's normal onStartCommand() method.
     * @param intent The intent given to Context.startService()
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The return value indicates what semantics the system should use for the service's
     *         current started state. It may be one of the constants associated with the
     *         START_CONTINUATION_MASK bits.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel reaches the running loader or expander at once instead of waiting in the queue
        // behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this service instance, so later load or
                // expand requests already queued are reported as cancelled.
                mCancel = true;

                if (mLoader != null) {
                    mLoader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // The cancel intent is still passed to super below and queued; onHandleIntent
                // ignores it when it arrives.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

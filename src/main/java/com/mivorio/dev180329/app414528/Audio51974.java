/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps per-track download state in step with a bound AudioCacheService.
 * onCreate either builds the playlist from four resource arrays at once or asks
 * Audio51974_PlaylistManager to load or expand it, and PlaylistManagerReceiver later swaps the
 * result in. onStart binds both services and registers three local receivers, and onStop unbinds
 * and unregisters them. The playlist and the two service references are shared by most methods.
 * Cache syncing starts only after both services are bound and the list has an adapter.
 */
package com.mivorio.dev180329.app414528;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, track-row taps and track context
 * menus; every handler below reads the shared playlist and service fields rather than receiving
 * them as arguments.
 */
public class Audio51974 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder's serviceRef when playerConnection connects and set to null in
     * onDestroy; nearly every control path checks it for null before building an intent from its
     * action strings.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between a connection and the next disconnect or onStop;
     * bindRequested stays true from the bindService call until onStop unbinds, which keeps onStart
     * and playTrack from binding a second time.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * On connection the bound flag is set before onPlayerBound and startCacheSync run, because
     * startCacheSync starts its task only when serviceBound is true; whichever of the two service
     * connections finishes last is the one that actually starts the sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a CacheBinder whose serviceRef holds an AudioService; any other
            // binder type ends in a ClassCastException here.
            audioService = (AudioService)((CacheBinder)service).serviceRef.get();

            serviceBound = true;
            onPlayerBound();
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // bindRequested is left true, so onStart does not bind again until onStop has called
            // unbindService and reset both flags.
            serviceBound = false;
        }
    };


    /**
     * Several context-menu actions call the cache service directly when this is set and otherwise
     * fall back to intents addressed to AudioCacheService; the sync task needs it set to do
     * anything.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((CacheBinder)service).serviceRef.get();
            cacheBound = true;

            // select and mergeCache are given this screen's two cache file names before
            // startCacheSync is called, so a sync started from here reads cache entries only after
            // both calls have been made.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeCache("Audio51974_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Mirrors the player connection: only the state is reset, and cacheBindRequested stays
            // true until onStop unbinds.
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set back to null in onStop, so a screen that is started twice does not hold
     * two registrations of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * LocalBroadcastManager delivers only broadcasts sent within this process, so the three
     * receivers react to the app's own services and not to system-wide intents.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before creating
     * another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * The last text handed to setTrackTitle, kept even when the title view cannot be found; it is
     * saved as "StatusText", put back on recreation, and compared with the no_track string to
     * decide whether a new title may overwrite it.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Looked up lazily by findViewById and cached; updatePlayPauseButtons shows one of the two and
     * hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each of these flags gates both adding a context-menu entry and acting on its selection, so
     * the menu and the handler stay in step; with the values they start with, the ringtone,
     * notification, alarm and share entries are not offered and the share action is removed from
     * the options menu.
     */
    private boolean ringtoneEnabled = false;


    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * startProgressWhenReady remembers a spinner request made before onCreateOptionsMenu has
     * produced refreshMenuItem, so the spinner can be shown once the menu exists;
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * The playlist the list shows. onPlayerBound may replace it with the service's own instance
     * when both describe the same playlist, and PlaylistManagerReceiver replaces it with each
     * newly loaded or expanded one; the adapter is handed the new object each time.
     */
    private Playlist playlist;
    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" theme is enabled.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();


    /**
     * playlistExpandable is worked out in onCreate from the track types and files arrays, saved
     * across recreation, and chooses between the playlist manager and building from resources, as
     * well as the reload in onRestart and the save in onStop. refreshPending, when true, makes
     * refreshList or onPlayerBound start track 0.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;


    private CacheController pendingPlaylistTask;

    /**
     * -1 in either field means no sound request is pending; both are set before a permission
     * dialog, the write-settings screen or a permission request, and read back by the callbacks
     * that finish or drop the request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * pendingItem is the track whose info the progress dialog is fetching and is saved as
     * "GettingTrackInfo" so a recreated screen can run the lookup again; pendingInfoTask is the
     * running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Both colours are overwritten by applyToolbarTheme, which onCreate calls, and are read by the
     * shuffle and repeat indicators to show whether a mode is on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Row index to start playing once the playlist and the service are both ready, or -1 for none;
     * refreshList and onPlayerBound reset it to -1 after their first attempt, so it is used at
     * most once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * The inflated info dialog view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The fields below are the content of info dialog 2: createInfoCallback and showTrackInfo fill
     * them, onPrepareDialog reads them, and onSaveInstanceState stores them so an open dialog is
     * rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * A stream URL equal to this value is not queried again: hasNewHtml returns false and the info
     * dialog opens with TrackInfo.empty(). The Shoutcast error callback writes it, and it is saved
     * as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate resolves it through ThemeResolver; it is used to build the fallback share
     * text.
     */
    int themeColor = -1;


    /**
     * One Toast is reused so that each new message replaces the text of the same toast instead of
     * stacking another one.
     */
    private Toast toast = null;

    /**
     * Phase of the blink runnable, flipped on every run.
     */
    private boolean blinkVisible = false;

    /**
     * Returns "audio_event", the lower-cased "Audio" joined with "_event".
     */
    private static String buildEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51974_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches it with
     * the service's playlist; the seek bar, the play and pause buttons, prev and next and the
     * service receiver all use it, so playback of another playlist leaves this screen's controls
     * idle.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access is granted at install, so the answer is true; from API 23
     * Settings.System.canWrite gives the current grant.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet; when no TelephonyManager is returned the answer stays true. The result hides the
     * ringtone entry and refuses ringtone requests.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches
     * onSaveInstanceState. The view is looked up once and cached; playTrack and onStop clear the
     * cache, which also makes updatePlaybackUi write the now-playing text again.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed time label; the blink runnable toggles
     * this same cached view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup, for the track length label.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    // Stops the paused-time blinking and leaves the current time visible
    private void startBlinking()
    {
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the refresh item exists its action view is expanded at once and the pending flag
     * cleared, so onCreateOptionsMenu does not expand it again; otherwise the request is stored
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu created later does not bring back a
     * spinner that has been dismissed.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks Audio51974_PlaylistManager to load the saved playlist file; maxAge is passed through in
     * milliseconds, 0 when onCreate restores an info dialog and 86400000 otherwise.
     * PlaylistManagerReceiver handles the loaded, not-loaded and error broadcasts that follow, and
     * a not-loaded answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.LOAD",
                null,
                this,
                Audio51974_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", "Audio51974_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager and asks
     * for it to be saved afterwards; the refresh spinner stays up until PlaylistManagerReceiver
     * gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio51974_PlaylistManager.class);

        // The skeleton carries the path, update mode, current shuffle and repeat modes and this
        // class as owner, and is handed over through the static setLoadedPlaylist rather than the
        // intent; getLoadedPlaylist in PlaylistManagerReceiver and savePlaylist use the same slot.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio51974/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio51974_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four resource ids name parallel arrays of files, titles, descriptions and track
        // types, the same arrays onCreate uses when it builds the playlist directly.
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51974_track_files);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51974_track_titles);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51974_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51974_track_types);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", "Audio51974_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    // Brings the rows' cache state up to date once both services are bound and the list is shown
    private void startCacheSync()
    {
        // Called from both service connections and from refreshList; each call checks all four
        // conditions, so only the last of those events to happen starts a sync.
        if (serviceBound && cacheBound && recyclerView != null && recyclerView.getAdapter() != null)
        {
            // cancel(true) also interrupts the running task, so an older task stops at its next
            // isCancelled check instead of continuing next to the new one.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then syncs
     * cache states, restores the scroll position and consumes any auto-play request. Nothing plays
     * without both a playlist and a bound service; in that case the request waits for
     * onPlayerBound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with the row layout and the current playlist; later
        // calls keep the same adapter and only pass in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio51974));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // A pending auto-play only starts when the service is stopped, or paused on a
            // different playlist, so ongoing playback is not cut off. With autoPlayTrack 2 and the
            // service paused on another playlist, playTrack(2) runs; with the service playing this
            // playlist nothing starts, but the index is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                boolean notSameAsLoaded = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && notSameAsLoaded))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                boolean notSameAsLoaded = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && notSameAsLoaded))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * getPreferences is private to this activity class, so the "listIndex" kept here is apart from
     * the keys in getPrefs; a missing key scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. The player state and current index go into the
     * same commit, which writes synchronously; onPause and the refresh action call this.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs once the player binds: refreshes the controls, restarts the pause blink if the service
     * is paused on this playlist, then reconciles playlists. A service with no tracks takes this
     * screen's playlist; a service holding the same playlist gives its own instance to this screen
     * and the adapter, so both share one object; a service on another playlist is left alone.
     */
    private void onPlayerBound()
    {
        updatePlaybackUi();

        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.getState() == AudioService.State.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }
        }

        if (playlist != null && audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // size() == 0 counts as empty too, so an empty service playlist is replaced the same
            // way as a missing one.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistChanges = 0;
                audioService.setAutoStart(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist))
            {
                playlist = servicePlaylist;

                audioService.playlistChanges = 0;
                audioService.setAutoStart(false);

                // The adapter is given the adopted instance, so the rows are drawn from the same
                // object the service uses.
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Unlike refreshList, this path plays a pending auto-play or refresh request without
            // checking whether the service is stopped or paused, then resets both so each runs
            // only once.
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                playTrack(0);

                refreshPending = false;
            }
        }

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Moves the local current index first, then plays only when the adapter has an item at that
     * row and the service is bound; otherwise the index change is all that happens. The service
     * receives this playlist before the play intent, and the intent goes through startService so
     * playback is a started request rather than resting on the binding alone.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null)
        {
            nextItem = adapter.getItem(trackIndex);
        }

        if (nextItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playlistChanges = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi treat the title as
            // not yet shown and write the service's now-playing text.
            trackTitleView = null;
            
            // When unbound, the same play intent is used to bind and onPlayerBound later refreshes
            // the controls; when bound, the controls are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the indicator, stores the mode under "PLAYLIST_MODE"
     * and shows the message if there is one. The options menu passes null, so it gets no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // hasSameShuffle decides whether the service's copy still needs its own shuffle after
            // the local one was shuffled; when there is no local playlist the service's copy is
            // shuffled without a comparison.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                if (playlist != null)
                {
                    shuffle = !servicePlaylist.hasSameShuffle(playlist);
                }

                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Empty or null text shows nothing; the toast is created with empty text once and only its
     * text changes afterwards.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The flag is narrowed by isPlayingThisPlaylist, so playback of another playlist shows the
     * play button. When both views exist, one of play and pause is visible afterwards and the
     * other is gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL and for the URL of the last failed Shoutcast lookup; onPrepareDialog
     * uses it to skip a lookup that already failed.
     */
    private boolean hasNewHtml(String trackUrl)
    {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences, holding "REPEAT_MODE" and
     * "PLAYLIST_MODE", the latter storing the shuffle mode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.mivorio.dev180329.app414528.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so the result is null only when getPrefs returns null; a
     * stored string that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatPref = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            repeatPref = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatPref;
    }

    /**
     * Because loadRepeatPref already supplies OFF when nothing is stored, the playlist, service
     * and OFF fallbacks below are reached only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatPref = loadRepeatPref();

        if (repeatPref == null)
        {
            if (playlist != null)
            {
                repeatPref = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatPref = audioService.getRepeatMode();
            }
            else
            {
                repeatPref = Playlist.RepeatMode.OFF;
            }
        }

        return repeatPref;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * name under "REPEAT_MODE", so getRepeatMode returns it next time; a null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Same as loadRepeatPref with SEQUENTIAL as the default, read from the "PLAYLIST_MODE" key
     * that setPlaylistMode writes.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode shufflePref = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            shufflePref = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shufflePref;
    }

    /**
     * As with getRepeatMode, the fallbacks only run when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflePref = loadShufflePref();

        if (shufflePref == null)
        {
            if (playlist != null)
            {
                shufflePref = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shufflePref = audioService.getShuffleMode();
            }
            else
            {
                shufflePref = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflePref;
    }

    /**
     * The request code selects the sound type: 1 for ringtone, 2 for notification, 3 for alarm.
     * trackIndex is the chosen row. Both are kept in pending fields until the permission result
     * arrives.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex)
    {
        // The pending values are stored before any branch, so the dialog buttons, onActivityResult
        // and onRequestPermissionsResult can all finish or clear the same request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // No permission, so should we explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK requests the permission with the stored code; Cancel, or any
                                // other button, drops the request.
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio51974.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog with back or an outside touch drops the
                            // request the same way as Cancel.
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With the permission already granted the sound is set at once: 1 is the ringtone, 2
            // the notification sound and 3 the alarm; any other code sets nothing, and the pending
            // request is cleared in every case.
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks whether to open the system screen for this app's write-settings access; when it
     * returns, onActivityResult with code 50 checks the access again and continues with the
     * storage permission step using the pending values.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI selects this app's own entry on the
                                // write-settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app414528"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Refuses, with a long toast naming the sound type, when external storage is not mounted,
     * there is no playlist or no item at that index, the track is a live stream, or a ringtone is
     * wanted on a device without a phone radio. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type, and its outcome arrives as a RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(Audio51974.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }

            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(Audio51974.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();

                    return;
                }
                else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(Audio51974.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra(
                            "com.mivorio.dev180329.app414528.SetRingtoneService.AUDIO_ITEM",
                            item);

                    intent.putExtra(
                            "com.mivorio.dev180329.app414528.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                    intent.putExtra(
                            "com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_TYPE",
                            soundType);

                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(Audio51974.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio51974.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other value throws
     * IllegalArgumentException instead of returning a name.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any
     * other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active tint, ALL_TRACKS uses the
     * plain repeat drawable with the active tint, and OFF or any other mode uses it with the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Colours the player controls from the given colour, or from the toolbar theme when it is -1
    private void applyToolbarTheme(int color)
    {
        // With -1 the active colour comes from the toolbar theme; if the theme attribute resolves
        // to 0, activeColor keeps its earlier value. The inactive colour is derived from whatever
        // activeColor ended up as, so these two steps must stay in this order.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // Starts equal to the active colour and is only changed by getInactiveColor when a toolbar
        // theme exists.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // Buttons, title and time labels take the active colour; shuffle and repeat start with the
        // inactive one, and the indicator update methods later retint them to match the mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * The listener it returns serves asset and other non-live items; the captured item supplies
     * the title and description, while the lookup result only fills artist, album and year.
     */
    TrackInfoTask.OnTrackInfoLoadedListener createInfoCallback(final AudioItem item)
    {
        return new TrackInfoTask.OnTrackInfoLoadedListener()
        {
            /**
             * Fills the track info fields from the lookup and opens the info dialog (2); a null lookup
             * leaves artist, album and year empty instead of null.
             */
            @Override
            public final void onTrackInfoLoaded(TrackInfo info)
            {
                // The "getting track info" dialog (3) is dismissed before the info dialog is shown.
                removeDialog(3);
                pendingInfoTask = null;
                trackInfoTitle = item.title;
                if (info != null)
                {
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                } else
                {
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                }
                // No Shoutcast section is shown for these tracks, and the scroll offset starts at
                // 0 so a freshly filled dialog opens at the top.
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                pendingItem = null;
                showDialog(2);
            }
        };
    }

    /**
     * Fills the dialog fields for a live stream and shows dialog 2. The work is posted to the
     * main-thread handler so it runs on the UI thread whatever thread delivered the result, and
     * progress dialog 3 is removed first. The pending fields are cleared at once, before the
     * posted work runs.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    if (info != null && info != TrackInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // The stream title follows a blank line: item title "Radio" with stream
                        // title "News" becomes "Radio", two line separators, then "News".
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // A non-zero status counts as online; the listener counts, peak, maximum
                        // and bitrate follow, each on its own line.
                        sb.append(getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline));

                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners));

                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));

                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));

                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those sections are hidden,
                    // and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Puts the current playlist in the static slot read by the playlist manager, then asks it to
     * save under the same file name that loading and expanding use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.action.SAVE",
                null,
                this,
                Audio51974_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", "Audio51974_playlist.json");
        Audio51974_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }


    /**
     * Builds "title (year, genre, album)", leaving out empty parts and dropping the brackets when
     * all three are empty, and for a remote item adds a space and the URI; the local named artist
     * holds item.title. Title "Song", year "1999" and album "Best" give "Song (1999, Best)".
     * Without a title the URI alone is used. The result always goes through the listening_to
     * format.
     */
    private String describeItem(AudioItem item)
    {
        String listeningTo = "";

        if (item != null)
        {
            String artist = item.title;

            if (artist != null && artist.length() > 0)
            {
                String year = item.year;
                String genre = item.genre;
                String album = item.album;

                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                StringBuilder metadataSb = new StringBuilder();

                metadataSb.append(artist);

                if (hasYear || hasGenre || hasAlbum)
                {
                    metadataSb.append(" (");

                    if (hasYear)
                    {
                        metadataSb.append(year);

                        if (hasGenre)
                        {
                            metadataSb.append(", ").append(genre);
                        }

                        if (hasAlbum)
                        {
                            metadataSb.append(", ").append(album);
                        }
                    }
                    else if (hasGenre)
                    {
                        metadataSb.append(genre);

                        if (hasAlbum)
                        {
                            metadataSb.append(", ").append(album);
                        }
                    }
                    else if (hasAlbum)
                    {
                        metadataSb.append(album);
                    }

                    metadataSb.append(")");
                }

                if (item.isRemote())
                {
                    if (metadataSb.length() > 0)
                    {
                        metadataSb.append(" ");
                    }

                    metadataSb.append(item.uri);
                }

                listeningTo = metadataSb.toString();
            }
            else if (item != null)
            {
                String title = item.uri;
                if (title != null && title.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    /**
     * The parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isThemeEnabled(this, "material");
    }




    /**
     * Negative positions are ignored. A tap plays the row and records an "Audio"/"Play" analytics
     * event labelled "Audio51974".
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(
                "Audio",
                "Play",
                "Audio51974");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Only a valid position gets a menu; a
     * missing item gets the generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null
                && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback actions that fit the track's type, cache state and playback
            // state (groups 11 to 19).
            TrackListAdapter.addCacheMenuItems(menu, position, playlist, audioService, audioCacheService);
        }
    }


    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. The access is
     * read again with canWriteSettings rather than from resultCode; if granted and a request is
     * still pending, the storage permission step follows, otherwise the request is dropped. Every
     * result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id; each service command is a startService intent built from
     * the action strings the bound service provides, so the service buttons send nothing while it
     * is unbound.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // The play button hands this playlist to the service and plays its current index, or 0
            // without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistChanges = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);
                startService(intent);

                {
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(
                            "Audio",
                            "Play",
                            "Audio51974");
                }
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is playing this playlist, prev asks the service to change track;
            // otherwise only the local index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio51974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Same split as prev, with next advancing in MANUAL mode.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio51974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each click moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
            // to OFF, with a toast naming the new one.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu and the group id picks the
     * action; an id of -1 or an unknown group goes to the superclass, and every handled group
     * returns true even when its checks stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id != -1)
        {
            AudioItem audioItem;
            boolean addImmediately;
            boolean handled = true;

            switch (item.getGroupId())
            {
                case 1: // Ringtone
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; without it the settings screen
                        // opens and the storage permission step follows from onActivityResult. The
                        // codes 1, 2 and 3 passed here are the ones onRequestPermissionsResult
                        // maps back.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, id);
                        }
                    }

                    break;

                case 2: // Notification Sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, id);
                        }
                    }

                    break;

                case 3: // Alarm Sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, id);
                        }
                    }

                    break;

                // Shares a plain-text description of the row through ACTION_SEND; if describeItem
                // returns empty text, the listening_to text built from ThemeResolver.resolveName
                // is used instead.
                case 4: // Share
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem sharedItem = playlist.getItem(id);

                            if (sharedItem != null)
                            {
                                String listeningTo = describeItem(sharedItem);

                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to,
                                            ThemeResolver.resolveName(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                Toast.makeText(Audio51974.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio51974.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog
                // 3 starts the lookup from it.
                case 6:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // A play intent for AudioService with the row index, playlist id, manager prefix
                // and title, plus a PendingIntent that reloads the playlist file, is wrapped in a
                // PendingIntent and passed to the cache service with the download request. Live
                // streams and items that are not cacheable are skipped.
                case 11: // Download and play
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents for equal intents with the same request code
                            // are treated as one and the older extras would be reused.
                            int playCode = IdGenerator.nextId();
                            Playlist downloadPlaylist = playlist;
                            String playlistTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev180329.app414528.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);

                            if (downloadPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYLIST_MANAGER_PREFIX", Audio51974_PlaylistManager.getPackagePrefix());

                            if (playlistTitle != null && !playlistTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev180329.app414528.extra.TITLE", playlistTitle);
                            }

                            Intent playlistIntent = Audio51974_PlaylistManager.createLoadIntent(this, "Audio51974_playlist.json");

                            PendingIntent playlistPendingIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    playlistIntent, 0);

                            playIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    playCode, playIntent, 0);

                            if (playPendingIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                }
                                else
                                {
                                    Intent audioCacheIntent = new Intent(
                                            "com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    audioCacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", audioItem.uri);
                                    audioCacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(audioCacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(
                                        "Audio",
                                        "Play",
                                        "Audio51974");
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Download only: the same cacheable and non-live checks, with AUTOPLAY false on
                // the intent path.
                case 12: // Download
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                // Pausing a download needs the bound cache service; without it nothing happens.
                case 13: // Pause Download
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Play and Stream take the same path: playTrack on the row, then an analytics
                // event.
                case 14: // Play
                case 15: // Stream
                    playTrack(id);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(
                            "Audio",
                            "Play",
                            "Audio51974");
                    break;

                // Pause and Stop act only when the row is the current track of the playlist the
                // service is playing; for other rows the selection does nothing.
                case 16:    // Pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id))
                    {
                        audioService.playlistChanges = 0;
                        audioService.setAutoStart(false);
                        Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }

                    break;

                case 17:    // Stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id))
                    {
                        audioService.playlistChanges = 0;
                        audioService.setAutoStart(false);
                        Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }

                    break;

                // Start over on the current track seeks the service to 0 and resets the stored
                // progress; on another row only the stored progress is reset, which needs the
                // bound cache service. The rows are redrawn only when one of these changes was
                // made.
                case 18:    // Start Over
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            addImmediately = true;
                            audioService.playlistChanges = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                        }
                        else
                        {
                            addImmediately = false;

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                                addImmediately = true;
                            }
                        }

                        if (addImmediately)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deleting a cached file goes to the bound cache service or, when unbound, to a
                // DELETE intent for the same URI.
                case 19: // Delete Cached File
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev180329.app414528.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                default:
                    handled = false;
                    break;
            }

            if (!handled)
            {
                return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: if the
     * playlist manager is already loading or expanding, the screen waits for its broadcast; an
     * expandable playlist is loaded through the manager; otherwise it is built from resources and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51974_activity_title);

        {
            // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout; if
            // inflation gives no view the stub is hidden.
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(ViewStub.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null)
                {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Any of these views that belong to the stub's layout can only be found after the inflate
        // above, so the lookups must come after it.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }


        // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter's
        // contents; the layout manager set here is the one saveListPosition and
        // restoreListPosition use.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ThemeResolver.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        // Every key read here is written by onSaveInstanceState and the names must match exactly;
        // missing keys give false, null or the stated default.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the screen was destroyed makes loadPlaylist below use
            // a maximum age of 0, as does an open info dialog.
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null)
        {
            // A recreated screen keeps only an auto-play request not yet used, not the launch
            // extra again
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // A new screen starts with no pending refresh; only an auto-play request can carry over.
        refreshPending = false;

        // While the manager is busy a recreated screen keeps its saved flags and a fresh one
        // computes them; the spinner is shown only for an expansion. The playlist itself arrives
        // later through PlaylistManagerReceiver.
        if (Audio51974_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51974_track_types, R.array.Audio51974_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio51974_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51974_track_types, R.array.Audio51974_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // Without expandable tracks the playlist is built synchronously from the four
                // resource arrays with the stored modes, and refreshList shows it now; any
                // auto-play then waits for onPlayerBound, because refreshList needs a bound
                // service to play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio51974/playlist_0";
                expander = expander.fromResources(this, R.array.Audio51974_track_files
                        , R.array.Audio51974_track_titles
                        , R.array.Audio51974_track_descriptions
                        , R.array.Audio51974_track_types);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Colours start from the toolbar theme; onToolbarSwatchReady may apply them again with the
        // swatch's text colour.
        applyToolbarTheme(-1);

    }

    /**
     * Dialog 2 shows track info from the trackInfo fields and keeps its view in trackInfoView; OK
     * and cancel both mark it closed. Dialog 3 is an indeterminate progress dialog whose cancel
     * aborts the lookup and removes the dialog so the next request builds a fresh one. A managed
     * dialog is created once per id until removed, while onPrepareDialog runs before every
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action stays only when shareActionEnabled is set. The refresh item stays when
     * needRefreshAction is set and is remembered for the spinner, and a spinner requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    /**
     * Cancels a running info lookup and drops the item and service references before the
     * superclass finishes destruction.
     */
    @Override
    public void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding so the list can return to the same row;
     * the shuffle items set handled to false, so the superclass still receives them after the mode
     * has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        "Audio",
                        "Refresh",
                        "Audio51974");
                break;


            case R.id.share:
                String listeningTo = "";

                // With a prepared service the text is the now-playing text, unless it equals the
                // no_track string, followed by the URI for a remote item; otherwise the playlist's
                // current item is described, and an empty result falls back to the themed
                // listening_to text.
                if (audioService != null
                        && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to,
                            ThemeResolver.resolveName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;

            // Repeat choices need a playlist; without one the item is passed on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                }
                else
                {
                    handled = false;
                }

                break;

            // The current-track item answers with the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is stored on every pause so restoreListPosition can return to it;
     * retainingConfig goes back to false.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Runs before each showing. For dialog 2 each section, with its heading, divider and text, is
     * shown only when its field is non-empty and hidden otherwise. For dialog 3 it starts the
     * lookup: a Shoutcast query for live streams, an asset query for packaged files and a stream
     * query for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        String title;

                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }


                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }


                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }


                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }


                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }


                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view has been laid out,
                            // since scrolling a ScrollView with no measured content has no effect;
                            // it restores the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    // Live streams whose URL last failed skip the query and open the dialog with
                    // TrackInfo.empty().
                    if (item.trackType.isLiveStream())
                    {
                        String trackUrl = item.uri;

                        if (hasNewHtml(trackUrl))
                        {
                            pendingItem = item;

                            TrackInfoTask.OnTrackInfoLoadedListener callback = new TrackInfoTask.OnTrackInfoLoadedListener()
                            {
                                public void onTrackInfoLoaded(TrackInfo result)
                                {
                                    pendingInfoTask = null;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onTrackLoadError(String error, int resultCode)
                                {
                                    // Only these error codes keep the returned text
                                    if (resultCode == -3 || resultCode == -1)
                                    {
                                        lastBadHtml = error;
                                    }
                                }
                            };

                            // The running task is kept in pendingInfoTask so the progress dialog's
                            // cancel and onDestroy can stop it.
                            TrackInfoTask.ShoutcastInfoTask metadataTask = new TrackInfoTask.ShoutcastInfoTask(callback);
                            pendingInfoTask = metadataTask;
                            metadataTask.execute(trackUrl);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // The same callback serves both the asset query and the stream query
                        // below.
                        TrackInfoTask.OnTrackInfoLoadedListener callback = createInfoCallback(item);

                        if (item.isAsset())
                        {
                            TrackInfoTask.AssetInfoTask task = new TrackInfoTask.AssetInfoTask(callback);
                            pendingInfoTask = task;
                            try
                            {
                                String trackUrl = item.uri;

                                // Asset paths are relative to the playlist folder when one is set.
                                // A screen recreated while its playlist still loads has none yet,
                                // and the asset is then not found.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    trackUrl = playlist.folder + "/" + trackUrl;
                                }

                                // openFd throws an IOException for a missing asset and for one
                                // stored compressed in the package; either way the catch below
                                // shows the dialog with empty info.
                                AssetFileDescriptor assetFD = getAssets().openFd(trackUrl);
                                task.execute(assetFD);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;

                                // The dialog is shown with empty info instead of leaving the
                                // progress dialog open.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are queried from their URI.
                            TrackInfoTask.StreamInfoTask task = new TrackInfoTask.StreamInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, as when the screen is rebuilt without one, the
                    // progress dialog is removed and a toast reports that no info could be
                    // fetched.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio51974.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroup != null)
        {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();

            if (shuffleMenu != null)
            {
                MenuItem shuffleMode = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (shuffleMode != null)
                {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

        if (repeatGroup != null)
        {
            SubMenu repeatMenu = repeatGroup.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeItem = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatModeItem);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Each case maps the request code back to its RingtoneManager type. pendingTrackIndex holds
        // the track index saved before the request. Pending values are cleared whatever the
        // outcome.
        switch (requestCode)
        {
            // An empty grantResults, which the platform passes when the request is interrupted,
            // counts as denied.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded: an EXPANDED status runs the expansion again, SAVED
     * loads the file with the one-day limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio51974_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The info dialog's scroll offset is read live
     * from its view only while it is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player service is only bound, with a START action and player type 0, while the cache
     * service is also started. updatePlaybackUi runs before the asynchronous bind completes, so it
     * usually draws the idle state and onPlayerBound redraws it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev180329.app414528.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Start the cache service, so that a download outlives the screen, and bind to it
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            startService(new Intent("com.mivorio.dev180329.app414528.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev180329.app414528.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync, unbinds both services, unregisters the three receivers, clears the cached title
     * and seek bar views and hides the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio51974_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind is undone whenever it was requested, connected or not, and the flags are reset
        // after unbinding so that onStart binds again.
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next updatePlaybackUi or setTrackTitle looks these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the control background alone; the text colour is applied in every
     * case, and -1 there makes applyToolbarTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Gives the screen the audio_main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Redraws the controls from the service. When unbound or playing another playlist it shows the
     * idle state. Otherwise it enables the seek bar and, once the service is prepared, sets its
     * range to the duration, shows position and length, and starts the once-a-second updater while
     * playing. A position or duration of -1 shows as "0:00".
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when its view is not cached, no title is known
                    // or the placeholder is shown, so a title already set by a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int timeMS;

                    timeMS = audioService.getPosition();
                    if (timeMS != -1)
                    {
                        seekBar.setProgress(timeMS);
                        timeText = TimeFormatter.formatTime(timeMS);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    timeMS = audioService.getDuration();
                    timeText = "0:00";
                    if (timeMS != -1)
                    {
                        timeText = TimeFormatter.formatTime(timeMS);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; only user drags seek, and only while this
                // playlist is playing, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    // Toggles the current time on and off while playback is paused
    private BlinkController blinkHandler = new BlinkController(new Runnable()
    {
        // Each run flips the label between visible and invisible; startBlinking sets it visible
        // again when blinking stops.
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the position once, shows it, and posts itself again one second later on the seek bar
     * while the service is playing; once playback stops it is not rescheduled.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int timeMS = audioService.getPosition();

                    if (timeMS != -1)
                    {
                        seekBar.setProgress(timeMS);
                        String timeText = TimeFormatter.formatTime(timeMS);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(timeMS);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the
     * current one and keeps the stored modes, a not-loaded answer starts an expansion, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field changes, against the previous playlist: the
                // service is updated only if it has none or already holds that same playlist.
                boolean syncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio51974_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    // The stored modes are applied over whatever the loaded file held.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    expandWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again after its modes were replaced.
                    savePlaylist();

                    if (syncServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChanges = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            if (blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist but without saving here, since the expand
                // request asked for SAVE_AFTER_EXPANDING; the spinner is hidden whether or not a
                // playlist was returned.
                boolean syncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio51974_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    expandWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChanges = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev180329.app414528.Audio51974.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over to the new playlist and hands it to the service
        private void expandWithService(Playlist expandPlaylist)
        {
            // Both callers assign the new playlist to the playlist field first, so isIdentical
            // compares the service's playlist with the new one. When they differ but
            // isSamePlaylist matches, the service's current track is found in the new playlist: by
            // the service's index if that row still matches the current item, else by item, else
            // by URI. A different playlist returns without touching the service.
            if (audioService != null && expandPlaylist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)
                {
                    Playlist.debugEnabled();

                    if (!servicePlaylist.isIdentical(playlist))
                    {
                        if (!servicePlaylist.isSamePlaylist(expandPlaylist))
                        {
                            return;
                        }

                        int trackIndex = servicePlaylist.getCurrentIndex();

                        if (trackIndex == -1
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null)
                            {
                                trackIndex = expandPlaylist.indexOfItem(currentItem);

                                if (trackIndex == -1)
                                {
                                    trackIndex = expandPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }

                        if (expandPlaylist.isValidIndex(trackIndex))
                        {
                            expandPlaylist.setCurrentIndex(trackIndex);
                        }
                    }

                    // The service's state is copied so the new playlist reflects the same playing
                    // or paused state.
                    expandPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(expandPlaylist);
                audioService.playlistChanges = 0;
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev180329.app414528.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service is playing this
     * playlist; all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // All actions below are for the current track
                return;
            }

            if ("com.mivorio.dev180329.app414528.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state: NullPointerException for null and
                // IllegalArgumentException otherwise.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing resets the position and shows the pause button ahead of playback.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }

                        break;

                    case Stopped:
                        // onStop drops the cached seek bar, so it may need looking up again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app414528.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app414528.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev180329.app414528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; while stopped, a new title is blanked
                // if a real title is showing.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev180329.app414528.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads the owner's playlist and both services from the
         * background thread.
         */
        Audio51974 owner;

        protected final void onCancelled()
        {
        }

        /**
         * With the player bound it checks each cached track's file, starts queued downloads on
         * Wi-Fi, stops stale playing or streaming states and marks the current track as playing,
         * streaming or paused. Without the player only the file checks run. It returns whether any
         * state was changed.
         */
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                AudioItem playlistItem;
                AudioItem trackItem = null;

                boolean hasWifi = NetworkChecker.hasWifi();
                String itemUri;
                boolean isPlaying;
                CacheItem cacheItem;
                File cacheFile;
                CacheItem.CacheState cacheState;

                if (owner.audioService != null)
                {
                    isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    if (isPlaying)
                    {
                        trackItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // As used here, the empty item marks that no row of this playlist is the
                        // current track.
                        trackItem = AudioItem.empty();
                    }

                    int playlistLength = owner.playlist.size();
                    // isCancelled is checked before each row, so a cancel from startCacheSync or
                    // onStop ends the loop early.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            itemUri = playlistItem.uri;
                            boolean itemIsPlaying = playlistItem.isSameTrack(trackItem);

                            if (owner.audioCacheService.isCached(itemUri))
                            {
                                cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                                // A downloaded entry whose file name is empty or whose file is
                                // missing loses its downloaded flag.
                                if (cacheItem.downloaded)
                                {
                                    cacheFile = null;

                                    if (owner.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            cacheFile = new File(owner.audioCacheService.getCachePath(itemUri));
                                        }
                                    }

                                    if (cacheFile != null && cacheFile.exists())
                                    {
                                        // Ok.
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the downloaded flag is settled by
                                    // the file: flagged if it exists, reset to NONE if not.
                                    cacheFile = null;

                                    if (owner.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            cacheFile = new File(owner.audioCacheService.getCachePath(itemUri));
                                        }
                                    }

                                    if (cacheFile != null && cacheFile.exists())
                                    {
                                        owner.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }


                                cacheState = cacheItem.state;

                                // Queued downloads start only on Wi-Fi and only for cacheable,
                                // non-live tracks.
                                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable()
                                            && !playlistItem.trackType.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row left in PLAYING or STREAMING becomes STOPPED once this
                                    // playlist is not playing or the row is not the current track,
                                    // for example a row marked PLAYING while the service plays
                                    // another playlist.
                                    if (!isPlaying || !itemIsPlaying)
                                    {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state follows the service; when it is neither
                            // playing nor paused nothing is written and changed is not set.
                            if (isPlaying && itemIsPlaying)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the file checks run: entries whose file is present,
                    // or which are neither downloaded nor DOWNLOADED, are skipped without marking
                    // a change.
                    int playlistLength = owner.playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        playlistItem = owner.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            itemUri = playlistItem.uri;

                            if (owner.audioCacheService.isCached(itemUri))
                            {
                                cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.downloaded)
                                {
                                    cacheFile = null;

                                    if (owner.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            cacheFile = new File(owner.audioCacheService.getCachePath(itemUri));
                                        }
                                    }

                                    if (cacheFile != null && cacheFile.exists())
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(itemUri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cacheFile = null;

                                    if (owner.audioCacheService != null)
                                    {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            cacheFile = new File(owner.audioCacheService.getCachePath(itemUri));
                                        }
                                    }

                                    if (cacheFile != null && cacheFile.exists())
                                    {
                                        owner.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread; the adapter is redrawn only when the task finished uncancelled
         * and reported a change.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled())
            {
                if (changed && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

/*
 * Shows a list of audio tracks and controls their playback through a bound audio service, and
 * their downloads through a bound cache service. onCreate either builds the playlist from resource
 * arrays or asks a playlist manager service to load or expand it. The manager's local broadcasts
 * then swap in the new playlist and pass it to the audio service. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters, so the bind flags and
 * receiver fields must stay in step with those two callbacks. Player broadcasts drive the seek
 * bar, time labels, play and pause buttons and a blinking time label, while a background task
 * reconciles each track's cache state once both services are connected. Context menu actions set
 * sounds after permission checks, share, control playback, manage downloads or open a two-dialog
 * track info flow.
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
import android.support.v7.app.AlertDialog;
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
 * An activity representing a list of Audios.
 */
public class Audio143655 extends MivorioActivity
        implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener,
        View.OnClickListener {

    /**
     * Key used both as the launch intent extra and as the saved-state entry for a track index to
     * start on its own. -1 means there is no request, and onCreate reads the saved copy instead of
     * the extra whenever state is being restored.
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Used to save state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Saved-state key for infoItem, the track whose info is still being fetched. When onCreate
     * finds it, it loads the saved playlist with a maximum age of 0 instead of one day.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Saved only while the track info dialog is showing. onPrepareDialog posts a scroll to this
     * offset once the description is laid out.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys for the strings shown in the track info dialog. They are saved unconditionally and read
     * back in onCreate, so a recreated dialog shows the same text without fetching it again.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Key for lastBadHtml, the live stream URI whose metadata query gave no info, so a recreated
     * screen still skips that stream.
     */
    private static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Keys for a refresh animation that is waiting for the menu, for whether the refresh action
     * exists, for whether the playlist can be expanded, and for the last text given to
     * setTrackTitle.
     */
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String StatusTextKey = "StatusText";

    /**
     * Preference keys for the shuffle and repeat modes. The values are stored as enum constant
     * names and read back with valueOf, which throws on a name that no longer exists, so renaming
     * a constant breaks stored values.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Cache file name selected on the cache service as soon as its connection comes up.
     */
    public static final String CACHE_FILE = "audio_cache.dat";

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * theme is enabled.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Holds the vibrant swatch color last applied as the music controls background.
     */
    private int toolbarColor;

    /**
     * Registered in onStart and unregistered in onStop; the field is set to null afterwards so the
     * next onStart registers a new one.
     */
    AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder on connection and cleared in onDestroy. Most playback paths check it for
     * null and quietly do nothing without a service.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared only in onStop. It therefore stays true while
     * bound, which is what tells onStop to unbind, and it keeps onStart from binding twice.
     */
    private boolean bindPending = false;

    /**
     * Set by cacheConnection. Download, delete and progress actions fall back to sending intents
     * to the service class while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound mirrors serviceBound and cacheBindPending mirrors bindPending, for the cache
     * service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Registered in onStart for the two SetRingtoneService actions and dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only see broadcasts
     * sent inside this app.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Gate the context menu entries for ringtone, notification sound, alarm sound and share. Both
     * onCreateTrackContextMenu and onContextItemSelected check them, so a menu id arriving while
     * its flag is off does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Inflated when dialog 2 is created and reused on every later showing; onPrepareDialog and
     * onSaveInstanceState look inside it.
     */
    View trackInfoView;
    /**
     * True from the moment the info dialog is requested until OK or cancel. When restored as true,
     * onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog, filled either by fillTrackInfo or by the file info listener,
     * and kept in saved state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog, reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * The track chosen for info. It is non-null from the menu choice until a result, a cancel or a
     * failure clears it, and it is saved so a recreated screen can resume the fetch.
     */
    AudioItem infoItem;

    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the info listeners and read by isNewHtml. volatile makes a write from any
     * thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * The playlist this screen shows. It may be replaced by the service's own instance on
     * connection or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private CacheController cacheController;

    /**
     * Cached controls found lazily by id. onStop sets seekBar and trackTitleView to null, so later
     * calls find them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. Several
     * paths compare it with the "no track" string.
     */
    String statusText;

    /**
     * -1 means not yet resolved. onCreate resolves it from the theme, and the share fallback text
     * uses it.
     */
    int themeColor = -1;
    /**
     * At most one sync task runs; startCacheSync cancels the previous one and onStop cancels the
     * current one.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    private boolean playFirstTrack;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar.
     */
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Present only while the refresh action is in the menu. progressWhenReady remembers a refresh
     * animation asked for before the menu existed, and refreshNeeded decides whether the refresh
     * action is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Initial tint values that applyToolbarColor replaces before the controls are first drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * rotation is recorded in onCreate. autoPlayTrack uses -1 for no pending request and is
     * cleared once a playlist and service have been used to act on it.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Moves the playlist to trackIndex, hands the playlist to the service and sends a play intent
     * carrying the index. startService keeps playback running independent of the binding. Nothing
     * plays when the list adapter has no item at the index or when no service is connected; only
     * the stored index changes.
     */
    private void playTrack(int trackIndex) {
        // Stored first, so the current row moves even if no service is connected to play it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Resets the service's change count and turns off its own auto-start, so the
                // explicit play intent below decides what plays.
                audioService.playlistChanges = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateFromService's title condition true,
                // so the title is rewritten from the service's now-playing text.
                trackTitleView = null;
                // When the service object exists but the connection has dropped, binding again
                // lets onServiceConnected refresh the controls.
                if (serviceBound) {
                    updateFromService();
                }
                else {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Handles track click
    @Override
    public void onTrackClick(int position) {
        // A negative position, such as -1, is ignored; any other position is treated like the
        // context menu's play action, including the same analytics event.
        int index = position;
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio143655");
    }

    /**
     * Adds AudioItem information to context menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item id is the track position and each group id is the action, which is how
        // onContextItemSelected decodes the choice: 6 info, 1 ringtone, 2 notification sound, 3
        // alarm sound and 4 share. The ringtone entry also needs a phone radio. An invalid
        // position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Only a track that exists gets its title as header and the info entry; otherwise
                // a generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache and playback actions that fit the track's type, cache state and playback
            // state (groups 11 to 19).
            TrackListAdapter.addCacheMenuItems(menu, position, playlist, audioService, cacheService);
        }
    }

    /****************************************************************************/
    /** Service Connection and Receiver **/

    // Manages the service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection is made
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service
            audioService = (AudioService) ((CacheBinder) service).serviceRef.get();

            // bindPending is left set while bound, so onStop still knows to unbind.
            serviceBound = true;

            // Respond to current state of service
            updateFromService();

            // Blink the current time while the service is paused
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same as this one, the screen adopts the service's instance so its index and shuffle
            // order match what is playing. If the service holds none or an empty one, it is given
            // this screen's playlist. A different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistChanges = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // This else pairs with the null-or-empty check, not with isSamePlaylist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistChanges = 0;
                    audioService.setAutoStart(false);
                }
                // A pending auto-play index wins over playFirstTrack, and both are cleared so a
                // later reconnect does not start playback again. For example, a launch with
                // AutoPlayTrack 3 calls playTrack(3) and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateModeIndicators();
            // Both connections call this, so whichever service connects second actually starts the
            // sync.
            startCacheSync();
        }

        // Called when the service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Manages the cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection is made
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service
            cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the screen's own cache file name is merged, and
            // only then does the sync start.
            cacheService.select(CACHE_FILE);
            cacheService.mergeCache("Audio143655_cache.dat");
            startCacheSync();
        }

        // Called when the service is disconnected
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the controller with the connection leaves no cache state tied to a service
            // that is gone.
            cacheController = null;
        }
    };

    // Receives message when service updates information
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Drops every broadcast unless the service is playing this screen's playlist, so playback
         * started from another screen never moves this seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Make sure we are playing a playlist
            if (!isPlayingPlaylist()) return;

            // The STATE extra must hold the exact name of an AudioService.State constant, because
            // valueOf throws on any other value.
            if ("com.mivorio.dev180329.app414528.broadcast.STATE_CHANGED".equals(action)) {
                // Get type
                String state = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);

                // Update UI based on type
                switch (AudioService.State.valueOf(state)) {
                    // A new track is loading. The title comes from the service, the buttons show
                    // pause, blinking stops, and the progress goes back to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped keeps the "no track" text but blanks any other title. resetSeekBar
                    // finds the seek bar again if onStop had cleared it.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.
                                equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateFromService also reposts the one-second progress poll when the service
                    // reports it is playing.
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, because the rows are drawn from the player
                // and cache state.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app414528.broadcast.POSITION_CHANGED".equals(action)) {
                // Show progress
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateFromService sets from getDuration, and it is formatted by
                    // TimeFormatter for the label. A missing extra shows 0.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev180329.app414528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.formatTime(
                            position);
                    setTimeCurrent(timeString);
                }
            } else if ("com.mivorio.dev180329.app414528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // An empty or missing text becomes the "no track" string. Non-empty text becomes
                // blank when the service is stopped and the title is not already "no track".
                // Otherwise the text is shown as given.
                String status = intent.getStringExtra(
                        "com.mivorio.dev180329.app414528.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.State.Stopped &&
                            statusText != null && !statusText.
                                    equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev180329.app414528.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev180329.app414528.broadcast.ERROR".equals(action)) {
                // An error text replaces the title but leaves the buttons and the seek bar as they
                // are.
                String message = intent.getStringExtra(
                        "com.mivorio.dev180329.app414528.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receives messages from audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives messages from ringtone service when ringtone has been set
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();
            // Both ringtone results are received and ignored; setSound has already shown any error
            // of its own.
            if ("com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing for now
            } else if ("com.mivorio.dev180329.app414528.SetRingtoneService.ERROR".equals(action)) {
                // Nothing for now
            }
        }
    }

    // Receives messages from the playlist manager when ready or error
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();
            // These action strings must match the filter built in onStart, or the broadcast never
            // reaches this receiver.
            final String PLAYLIST_LOADED_BROADCAST =
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String PLAYLIST_NOT_LOADED_BROADCAST =
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String PLAYLIST_SAVED_BROADCAST =
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String PLAYLIST_EXPANDED_BROADCAST =
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String ERROR_BROADCAST =
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.ERROR";

            // Becomes true only when the service has no playlist or holds the same one, and only
            // then is the service's playlist replaced below. That also guarantees audioService is
            // not null where the flag is read.
            boolean needToReplayCurrent = false;
            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(
                                    playlist)) {
                        needToReplayCurrent = true;
                    }
                }
                // The modes are read before the playlist field is replaced, so a fallback to the
                // old playlist's modes still sees the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio143655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The order matters: the field is set first, because syncServicePlaylist
                    // compares the service's playlist with this field. Then the list is redrawn,
                    // the indicators updated and the playlist saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (needToReplayCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChanges = 0;
                    }
                    // After the swap the controls are refreshed, and a paused player blinks the
                    // time label again.
                    updateFromService();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the track
                // resources; the reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(
                                    playlist)) {
                        needToReplayCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio143655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (needToReplayCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChanges = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
            } else if (ERROR_BROADCAST.equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only a failed expansion
                // acts, by stopping the refresh animation.
                String errorStr = intent.getStringExtra(
                        "com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's playlist position in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's current index is kept only when its playlist is not the very same object
        // as this screen's playlist; callers have already stored newPlaylist in that field. A
        // different playlist in the service stops the method without touching the service. For the
        // same playlist, the service's index is reused if it still points at the playing item.
        // Otherwise the item is looked up in newPlaylist, first as an item and then by URI. For
        // example, a track at index 4 before and at 6 after becomes index 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugEnabled();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(
                            trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack =
                                audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOfItem(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state, and then the service is given
                // the new playlist with its change count reset. A service holding no playlist is
                // simply given the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistChanges = 0;
        }
    }

    /**
     * Reuses one Toast, so quick repeated messages replace each other instead of queuing. A null
     * or empty message is ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and, for a ringtone only, a phone radio. Each failure shows a long toast and
     * returns. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     * The type must be a RingtoneManager constant that getSoundTypeName knows, or the storage and
     * live-stream messages throw.
     */
    private void setSound(final int position, final int type) {
        // The same playlist instance supplies both the item and its folder.
        Playlist loadedPlaylist = playlist;
        boolean isMounted = isExternalStorageMounted();
        if (!isMounted) {
            // The user needs to know the file can't be set because external
            // storage isn't available
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(Audio143655.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (loadedPlaylist == null) {
            Toast toast = Toast.makeText(Audio143655.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = loadedPlaylist.isValidIndex(position) ?
                loadedPlaylist.getItem(position) : null;
        if (item == null) {
            Toast toast = Toast.makeText(Audio143655.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            Toast.makeText(Audio143655.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on a device without a phone radio; only
        // the ringtone is refused.
        if (!hasPhone()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio143655.this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(Audio143655.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev180329.app414528.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev180329.app414528.SetRingtoneService.AUDIO_FOLDER",
                loadedPlaylist.folder);
        intent.putExtra("com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Assumes a phone when no TelephonyManager is available, and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the result is true there; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the type and track, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel,
     * the negative button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener writeSettingsListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener is set on both buttons by showConfirmDialog, so it
                        // tells them apart by which.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev180329.app414528"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                writeSettingsListener, cancelListener);
    }

    /**
     * A confirm dialog whose OK and Cancel buttons share one listener and whose dismissal goes to
     * a separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Pending sound request: the code is 1, 2 or 3 for ringtone, notification or alarm, the same
     * numbers as the context menu groups and the permission request codes. Both use -1 when
     * nothing is pending and are cleared after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Once storage write permission is held, the sound is set at once and the pending request is
     * cleared. Otherwise the permission is requested with the type as request code, first behind
     * an explanation dialog if Android asks for one. For example, type 2 with permission already
     * granted calls setSound with TYPE_NOTIFICATION.
     */
    private void requestSoundPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission
                // if the user agrees
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending code, which equals type unless another
                                        // request began while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio143655.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        confirmListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(Audio143655.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1 to 3 set nothing but still clear the pending request.
            switch (type) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 map to the three sound types, and the track comes from
     * pendingTrackIndex. A cancelled request arrives with empty arrays and sets nothing. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int trackIndex = pendingTrackIndex;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * complete request is pending, it goes on to the storage permission step; otherwise the
     * request is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String activityTypeLower = "Audio".toLowerCase();
        return activityTypeLower + "_event";
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    // Handles context menu item click
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean result = true;
        Playlist loadedPlaylist = null;
        int trackIndex = menuItem.getItemId();
        AudioService audioServiceLocal;
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Set as ringtone
                case 1:
                    // From API 23 on the write-settings grant is needed first, and then the
                    // storage permission; requestSoundPermission sets the sound straight away once
                    // both are held.
                    if (ringtoneEnabled) {
                        // Check if the write settings permission is granted
                        // (needed for Marshmallow and above)
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            // Ask for read/write sdcard permission if needed
                            requestSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                // Set as notification sound
                case 2:
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                // Set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Track info
                case 6:
                    // showDialog(3) leads to onPrepareDialog(3), which starts fetching info for
                    // infoItem.
                    loadedPlaylist = playlist;
                    AudioItem item = loadedPlaylist != null ?
                            loadedPlaylist.getItem(trackIndex) : null;
                    if (item != null) {
                        infoItem = item;
                        showDialog(3);
                    }
                    break;

                // Share
                case 4:
                    // Shares the track's now-playing text as plain text, falling back to a text
                    // built from the theme name when that comes out empty. A missing playlist or
                    // track shows a toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String shareText = nowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeResolver.resolveName(this, themeColor));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast toast = Toast.makeText(Audio143655.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(Audio143655.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Pause
                case 16:
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track; any other row does nothing.
                    audioServiceLocal = audioService;
                    if (audioServiceLocal != null && playlist != null) {
                        loadedPlaylist = playlist;
                        boolean servicePlaylistIsPlaying =
                                loadedPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                        loadedPlaylist.isCurrentIndex(trackIndex);
                        if (servicePlaylistIsPlaying) {
                            audioService.playlistChanges = 0;
                            audioService.setAutoStart(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio143655.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    // Stop uses the same rule as pause: only the current track of the playlist
                    // being played.
                    audioServiceLocal = audioService;
                    if (audioServiceLocal != null && playlist != null) {
                        loadedPlaylist = playlist;
                        boolean servicePlaylistIsPlaying =
                                loadedPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                        loadedPlaylist.isCurrentIndex(trackIndex);
                        if (servicePlaylistIsPlaying) {
                            audioService.playlistChanges = 0;
                            audioService.setAutoStart(false);
                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null, Audio143655.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;

                // Play, streaming if not cached
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio143655");
                    break;

                // Restart from the beginning
                case 18:
                    boolean progressChanged = false;
                    audioServiceLocal = audioService;
                    if (audioServiceLocal != null && playlist != null) {
                        loadedPlaylist = playlist;
                        boolean servicePlaylistIsPlaying =
                                loadedPlaylist.isSamePlaylist(
                                                audioService.getPlaylist()) &&
                                        loadedPlaylist.isCurrentIndex(trackIndex);
                        if (servicePlaylistIsPlaying) {
                            audioService.playlistChanges = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getItemUri(trackIndex), 0);
                            }
                            progressChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getItemUri(trackIndex), 0);
                                progressChanged = true;
                            }
                        }
                        if (progressChanged) {
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(
                                trackIndex);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            AudioCacheService cacheServiceLocal =
                                    cacheService;
                            if (cacheServiceLocal == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                cacheServiceLocal.downloadFile(
                                        track.uri);
                            }
                        }
                    }
                    break;

                // Download and play when ready
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(
                                trackIndex);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as equal, so
                            // each one gets a fresh request code from IdGenerator to keep it
                            // distinct.
                            int plannedRequestCode = IdGenerator.nextId();
                            loadedPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev180329.app414528.audio.action.PLAY",
                                    null, Audio143655.this,
                                    AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app414528.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app414528.extra.PLAYER_TYPE",
                                    0);
                            if (loadedPlaylist != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev180329.app414528.extra.PLAYLIST_ID",
                                        loadedPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app414528.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio143655_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app414528.extra.TITLE",
                                        title);
                            }

                            // Must be the same file name that loadPlaylist and savePlaylist use.
                            final String playlistFilename =
                                    "Audio143655_playlist.json";
                            Intent loadIntent = Audio143655_PlaylistManager.createLoadIntent(
                                    Audio143655.this, playlistFilename);
                            playIntent.putExtra(
                                    "com.mivorio.dev180329.app414528.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio143655.this,
                                            IdGenerator.nextId(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    Audio143655.this,
                                    plannedRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound service is asked to download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(
                                            track.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio143655");
                            } else {
                                Toast toast = Toast.makeText(Audio143655.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Cancel needs the cache service to be bound; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(
                                trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(
                                    track.uri);
                        }
                    }
                    break;

                // Remove downloaded file
                case 19:
                    // A bound service deletes directly; otherwise a DELETE intent carries the
                    // track URI to the service.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(
                                trackIndex);
                        if (track != null) {
                            AudioCacheService cacheServiceLocal =
                                    cacheService;
                            if (cacheServiceLocal != null) {
                                cacheServiceLocal.deleteCache(
                                        track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev180329.app414528.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /****************************************************************************/
    /** Activity state **/

    private SharedPreferences getPrefs() {
        // Named preference file holding only the shuffle and repeat modes. The list position uses
        // getPreferences instead, which is a separate file private to this activity.
        return getSharedPreferences(
                "com.mivorio.dev180329.app414528.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * With no saved value the default is SEQUENTIAL, so the null result, and with it
     * getShuffleMode's other fallbacks, applies only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * With no saved value the default is OFF, and as with the shuffle mode, null comes back only
     * without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Tries the saved mode first, then this playlist, then the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first row, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        final String LIST_INDEX = "listIndex";

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * player state name and the current index. commit writes synchronously because it runs from
     * onPause and the refresh action.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String LIST_INDEX = "listIndex";
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        String PLAYER_STATE = "playerState";
                        editor.putString(PLAYER_STATE, playlist.playerState.
                                name());
                        String CURRENT_TRACK = "currentTrack";
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used throughout: true only when both exist and the service's playlist is the same
     * as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * onStop clears the seek bar reference, so it is looked up again here before resetting.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the cache
     * path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    // Brings the rows' cache state up to date once both services are bound and the list is shown
    private void startCacheSync() {
        // An AsyncTask instance runs only once, so a new one is built each time, and the old one
        // is cancelled so only one sync runs.
        if (serviceBound && cacheBound && recyclerView != null && recyclerView.getAdapter() != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Without the refresh item the request is remembered, and onCreateOptionsMenu starts the
     * animation once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds an empty playlist for the fixed path "Audio143655/playlist_4" with the current modes
     * and stores it on the manager before starting it. The intent passes the four track resource
     * arrays, the playlist file name and a request to save after expanding. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio143655_PlaylistManager.class);

        // Build the playlist to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String DIRECTORY_NAME = "playlist_4";
        final String playlistDirectoryName =
                "Audio143655/" + DIRECTORY_NAME;
        expander.path = playlistDirectoryName;
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode =
                getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio143655_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio143655_track_files);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio143655_track_titles);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio143655_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio143655_track_types);

        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME",
                "Audio143655_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // startService keeps service alive if the activity stops
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then starts a sync and
     * restores the scroll position. Auto-play then happens only when the service is stopped, or
     * paused on another playlist, because && binds tighter than ||. For example, a service paused
     * on this same playlist is not restarted. autoPlayTrack is cleared even when it did not play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio143655));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without playFirstTrack the method returns here and the flag is left as it is.
                if (!playFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen can be reached only when the "material" theme is enabled.
        return themeChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143655_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // This activity handles its own toolbar color
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false; the controls are colored by applyToolbarColor and onToolbarSwatchReady
        // instead.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is kept as an always-shown icon or removed, depending on showShareAction. Refresh is
     * kept only when refreshNeeded, which is set for expandable playlists, and a refresh animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Toolbar should be all icons, no text
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio item matching the current modes each time the menu opens. For example,
     * ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks repeat_mode_single, and anything else
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given
     * milliseconds. The reply comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.LOAD",
                null, this,
                Audio143655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME",
                "Audio143655_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        // startService keeps service alive if activity stops
        startService(intent);
    }

    /**
     * Builds the share text. Known details go in parentheses after the title: artist, album and
     * year give "Song (A, B, 1999)", album and year give "Song (B, 1999)", and year alone gives
     * "Song (1999)". A remote item appends a space and its URI. An item without a title uses its
     * URI, and a null item gives empty text. The result is always passed through the listening_to
     * format.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String song = item.title;
            if (song != null && song.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses
                    String details = song + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    song = details + ")";
                }
                if (item.isRemote()) {
                    text = (song.length() > 0 ? song + " " : song) + item.uri;
                } else {
                    text = song;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True for any non-null URL other than the one last recorded as giving no info; null is never
     * new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * For real stream info the title becomes the item title, two line separators and the stream
     * title, for example "Radio", blank line, "Song". The status block lists online or offline
     * (any nonzero status counts as online), current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always cleared and the description always
     * comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        String shoutcast;
        // TrackInfo.empty() is compared by reference, so a different empty TrackInfo object would
        // be treated as real metadata.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            infoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getStreamTitle()
                    : item.title;
            shoutcast = getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Clears the task and item at once, then does the dialog work on the handler's thread: it
     * removes the progress dialog, fills the fields, resets the scroll and shows dialog 2. This
     * lets it be called from the fetch listeners and from the IOException path.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clear "Getting info" dialog
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    // Show track info dialog (onPrepareDialog sets the info)
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only applies the active tint; every other mode resets
     * the icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.
                            drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.
                            drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist. This one is reshuffled
     * whenever SHUFFLE is chosen, but the service's copy is reshuffled only if its order differs
     * from this one's, so a shared instance is not shuffled twice. The mode is then saved to
     * preferences, and a toast shows when a tooltip is given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode,
                                 final String tooltip) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        AudioService audioServiceLocal = this.audioService;
        Playlist servicePlaylist =
                audioServiceLocal != null ?
                        audioServiceLocal.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameShuffle(
                        this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE,
                        playlistMode.name());
                prefsEditor.commit();
            }
        }
        if (tooltip != null && tooltip.length() > 0) {
            showToast(tooltip);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the active tint. ALL_TRACKS uses the plain repeat
     * icon with the active tint, and OFF or anything else the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.
                            drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.
                            drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the indicator and saves the
     * mode name to preferences; the toast is optional.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String tooltip) {
        AudioService audioServiceLocal = audioService;
        if (audioServiceLocal != null) {
            audioServiceLocal.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE,
                        repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (tooltip != null && tooltip.length() > 0) {
            showToast(tooltip);
        }
    }

    /**
     * Shuffle items apply the mode and then still return false, which passes them on to super.
     * Repeat items act only with a playlist. Share uses the prepared service's now-playing text
     * plus the URI of a remote item, otherwise the current playlist item, otherwise a theme-name
     * text.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        boolean result = true;
        switch (id) {
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(Audio143655.this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                AudioService audioServiceForShare = audioService;
                String shareText = "";
                if (audioServiceForShare != null &&
                        audioServiceForShare.isPrepared()) {
                    String trackTitle = audioServiceForShare.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioServiceForShare.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeResolver.resolveName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio143655");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            default:
                result = false;
        }
        // Falls through to super for any item left unhandled here.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the seek bar on every call. When this screen's playlist is not playing, everything
     * resets: progress 0, both times "0:00", "no track" as title, play button shown, blinking
     * stopped and rows redrawn. Otherwise the seek bar is enabled. A prepared service sets the
     * maximum to its duration and the current and total times, with -1 shown as "0:00". The
     * one-second poll is posted while it plays.
     */
    private void updateFromService() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Update seek bar and time labels when service information is updated
        if (seekBar != null) {

            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed only when no title view is cached yet, nothing was shown,
                // or "no track" is shown, so an error or blank title set by the receiver survives.
                if (trackTitleView == null || statusText == null ||
                        statusText.
                                equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeCurrent;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeCurrent = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    timeCurrent = "0:00";
                }
                setTimeCurrent(timeCurrent);
                int total = audioService.getDuration();
                String timeTotal;
                if (total != -1) {
                    timeTotal = TimeFormatter.formatTime(total);
                } else {
                    timeTotal = "0:00";
                }
                setTimeTotal(timeTotal);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags always update the time label, but they seek the player only while it
            // plays this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.
                    OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String position = TimeFormatter.
                                formatTime(progress);
                        setTimeCurrent(position);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored on the manager before the SAVE intent is sent; the intent itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.action.SAVE",
                null, this, Audio143655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME",
                "Audio143655_playlist.json");
        Audio143655_PlaylistManager.setCurrentPlaylist(playlist);

        // startService keeps service alive if the activity is closed
        startService(intent);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads any auto-play request, then
     * obtains the playlist. An expandable playlist is loaded asynchronously, any other is built
     * from resources, and a load already in progress is left to finish. Finally it sets the volume
     * stream, loads the ad, records the rotation and colors the controls.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143655_activity_title);

        // Inflates the music controls into the stub; if inflation returns nothing the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when row content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            int color = ThemeResolver.getThemeColor(this);
            themeColor = color;
        }

        // Prepare state based on restore information
        boolean restoreTrackInfo = false;
        // Restores the track info dialog state and the title, refresh and expandability flags
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean shouldShowTrackInfo = savedInstanceState.
                    getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = shouldShowTrackInfo;
            lastBadHtml = savedInstanceState.
                    getString(TRACK_INFO_LAST_BAD_HTML);
            infoItem = (AudioItem) savedInstanceState.
                    getParcelable(GETTING_TRACK_INFO);
            if (infoItem != null) {
                restoreTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(
                    StatusTextKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    StartProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(
                    NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(
                    PlaylistIsExpandable);
        }
        // Gather state information from intent
        Intent intent = getIntent();
        // A recreated screen takes autoPlayTrack from saved state, so a request already used,
        // saved as -1, is not replayed from the launch intent.
        if (intent != null) {
            // A recreated screen keeps only an auto-play request not yet used, not the launch
            // extra again
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt(AUTO_PLAY_TRACK, -1)
                    : intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // An expandable playlist is requested from the manager, with a maximum age of 0 when track
        // info is showing or still being fetched. Any other playlist is built right here from the
        // four resource arrays.
        if (!Audio143655_PlaylistManager.isLoading(this)) {
            // Use or create playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio143655_track_types,
                    R.array.Audio143655_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist, accepting one up to a day old
                loadPlaylist(showingTrackInfo || restoreTrackInfo ?
                        0L : 86400000L);
            } else {
                // The playlist isn't expandable, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String DIRECTORY_NAME = "playlist_4";
                final String playlistDirectoryName =
                        "Audio143655/" + DIRECTORY_NAME;
                expander.path = playlistDirectoryName;

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                R.array.Audio143655_track_files,
                                R.array.Audio143655_track_titles,
                                R.array.Audio143655_track_descriptions,
                                R.array.Audio143655_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode =
                        getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // The playlist manager is already working, keep it going
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio143655_track_types,
                        R.array.Audio143655_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio143655_PlaylistManager.isExpanding(this)) {
                // Is already expanding playlist, show refresh progress animation
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // Remember rotation
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation when a display is available.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the active color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same layout once the delayed load fires.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Managed dialogs are created once per id and prepared on every show. Id 2 is the info dialog,
     * whose OK and cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {
            // Track info
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            // Getting track info
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the running fetch, clears the item and removes dialog 3, so
                // the next request builds a new progress dialog; with no task running a cancel
                // does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the reused info view. The title falls back to a "no title" string. Each of artist,
        // album, year, status block and description shows its heading, line and text only when the
        // text is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText;
                View heading;
                View line;
                TextView text;

                trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    boolean haveTitle = infoTitle != null && infoTitle.length() > 0;
                    CharSequence title;
                    if (haveTitle) {
                        title = infoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    trackInfoText.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling at once would be limited by the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Starts loading info for infoItem while the "getting info" dialog is shown. A live
            // stream is queried for metadata unless it is the URI that last returned nothing. An
            // asset is read from its file descriptor. Anything else is read as a stream. A stream's
            // status ends in showTrackInfo; a file's metadata fills artist, album and year; with no
            // item the dialog is removed with a toast.
            final AudioItem item = infoItem;
            if (item != null) {
                // A live stream is queried only when its URI is not the one last recorded as
                // giving no info; a recorded stream shows the empty info straight away without a
                // query.
                if (item.trackType.isLiveStream()) {
                    final String lastHtml = item.uri;
                    boolean newHtml = isNewHtml(lastHtml);
                    if (newHtml) {
                        infoItem = item;
                        TrackInfoTask.OnTrackInfoLoadedListener trackInfoLoadedListener =
                                new TrackInfoTask.OnTrackInfoLoadedListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                // A null result or the shared empty instance records the stream's
                                // URI, so the next request skips the query. The info is shown
                                // either way.
                                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                    // Remember the stream so it isn't queried again
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onTrackLoadError(String error, int resultCode) {
                                if (resultCode == -3 || resultCode == -1) {
                                    lastBadHtml = error;
                                }
                            }
                        };
                        TrackInfoTask.ShoutcastInfoTask metadataTask = new TrackInfoTask.ShoutcastInfoTask(trackInfoLoadedListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(lastHtml);
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                // Files share one listener that records artist, album and year from the result, or
                // blanks them when there is none. It removes the progress dialog and shows dialog
                // 2 directly instead of going through showTrackInfo.
                infoItem = item;
                TrackInfoTask.OnTrackInfoLoadedListener trackInfoLoadedListener =
                        new TrackInfoTask.OnTrackInfoLoadedListener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo trackInfo) {
                        removeDialog(3);
                        trackInfoTask = null;
                        infoTitle = item.title;
                        if (trackInfo != null) {
                            infoArtist = trackInfo.artist;
                            infoAlbum = trackInfo.album;
                            infoYear = trackInfo.year;
                        } else {
                            infoArtist = "";
                            infoAlbum = "";
                            infoYear = "";
                        }
                        infoShoutcast = "";
                        infoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        infoItem = null;
                        showDialog(2);
                    }
                };
                // An asset is opened by path inside the app's assets, prefixed with the playlist
                // folder when one is set. For example, folder "music" and URI "a.mp3" open
                // "music/a.mp3".
                if (item.isAsset()) {
                    TrackInfoTask.AssetInfoTask assetTask =
                            new TrackInfoTask.AssetInfoTask(trackInfoLoadedListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileToLoad = item.uri;
                        // A screen recreated while its playlist still loads has none yet; the
                        // asset is then not found and the info shows without its metadata.
                        String folder = playlist != null ? playlist.folder : null;
                        // Note: no slash for the root folder
                        if (folder != null && !"".equals(folder)) {
                            fileToLoad =
                                    folder + "/" + fileToLoad;
                        }
                        AssetFileDescriptor afd =
                                getAssets().
                                        openFd(fileToLoad);

                        assetTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Anything that is neither a live stream nor an asset is read by URI through the
                // stream task.
                TrackInfoTask.StreamInfoTask streamTask =
                        new TrackInfoTask.StreamInfoTask(trackInfoLoadedListener);
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed and a
            // toast explains.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio143655.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before a configuration change hands over the retained instance; onPause clears
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent and the cache service after starting it. The
     * pending flags keep a second onStart from binding again. Each receiver field is null-checked,
     * so registration happens once per start. A final update makes the controls match the service
     * even before a connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player preferences, in case they changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if needed
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev180329.app414528.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start the cache service, so that a download outlives the screen, and bind to it
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            startService(new Intent("com.mivorio.dev180329.app414528.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register as receiver to handle broadcasts from the service
        if (audioReceiver == null) {
            // The five player broadcasts that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app414528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app414528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            // The five manager broadcasts, matching the strings built inside
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev180329.app414528.Audio143655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Force update of info
        updateFromService();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services and unregisters the receivers. It then drops the cached views and
     * stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio143655_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or whose service disconnected, is undone as well, and the flags are
        // reset so that onStart binds again.
        if (bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear frequently referenced views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(StartProgressWhenActionReady,
                progressWhenReady);

        outState.putBoolean(NeedRefreshAction,
                refreshNeeded);
        outState.putBoolean(PlaylistIsExpandable,
                playlistExpandable);
        outState.putInt(AUTO_PLAY_TRACK, autoPlayTrack);
        outState.putString(StatusTextKey,
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running info fetch and drops the item and service references before super.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist and its current index to the service, or index 0 without a
     * playlist. Previous and next go through the service while this playlist plays, and otherwise
     * only move this playlist's index and redraw. Shuffle toggles between the two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                AudioService audioServiceLocal = audioService;
                if (audioServiceLocal != null) {
                    audioServiceLocal.setPlaylist(playlist);
                    audioServiceLocal.playlistChanges = 0;
                    Intent playIntent = new Intent(audioServiceLocal.getPlayAction(),
                            null, Audio143655.this, audioServiceLocal.getClass());
                    // The index is whatever getCurrentIndex returns; elsewhere in this class -1
                    // from it is treated as no current track.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX",
                            trackIndex);
                    int playerType = 0;
                    playIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE",
                            playerType);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio143655");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio143655.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio143655.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio143655.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio143655.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio143655.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio143655.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    String tooltip = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(playlistMode, tooltip);
                }
                else {
                    Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String tooltip = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(playlistMode, tooltip);
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        Playlist.RepeatMode newRepeatMode =
                                Playlist.RepeatMode.ONE_TRACK;
                        String tooltip = getString(
                                R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, tooltip);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        tooltip = getString(
                                R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, tooltip);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        tooltip = getString(
                                R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, tooltip);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each setter finds its view lazily and skips the update when the view does not exist.
     */
    private void setTimeCurrent(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(final String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view lookup, so saved state and the "no track" checks see the text
        // even without a view.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here also records the list position before the screen is hidden or recreated.
        saveListPosition();
        retaining = false;
    }

    /**
     * Flipped on every tick. The first tick hides the label because the flag starts false.
     */
    private boolean blinkState = false;

    // Toggles the current time label on every blink
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.
                        VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void stopBlinking() {
        // Stops only when the label has been found, then forces it visible so it is never left
        // hidden mid-blink.
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper,
     * where dialogs and views can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, showing the position, or "0:00" for -1. The
     * chain ends when playback stops, when there is no service, or when onStop has cleared the
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update progress of seek bar and time label
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionString =
                                TimeFormatter.formatTime(seekPosition);
                        setTimeCurrent(positionString);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Toast toast = null;

    // Colors the music controls; -1 takes the color from the toolbar theme
    private void applyToolbarColor(int toolbarColor) {

        // -1 resolves the active color from the toolbar theme, leaving it unchanged when no
        // toolbar theme attribute resolves to a resource. The inactive color starts equal to the
        // active one and is then derived from it through the toolbar theme. Playback controls and
        // time labels take the active color and the two indicators the inactive one, until
        // updateShuffleIndicator or updateRepeatIndicator recolors them.
        int colorToSet = toolbarColor;
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.
                    attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                colorToSet =
                        ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                activeColor = colorToSet;
            }
        }
        else {
            activeColor = colorToSet;
        }
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.
                attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId),
                            activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int lightVibrant) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(lightVibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout that holds the music controls stub, the list and the ad layout
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists act here. After resuming ads, an EXPANDED status expands the
        // playlist again, and a SAVED status reloads the file if it is no older than 86400000 ms,
        // which is 24 times 60 times 60 times 1000.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status =
                    Audio143655_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is more than a day old
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    // Brings the cache state of each track in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads all its state through this
         * reference.
         */
        Audio143655 activity;

        /**
         * For each cached track, a downloaded flag whose file is gone or whose storage is
         * unmounted is cleared, and a DOWNLOADED state without the flag gets the flag back if the
         * file exists, or NONE otherwise. With a service, queued items download while Wi-Fi is up,
         * and PLAYING or STREAMING on any row but the current one becomes STOPPED. The current
         * track then gets PLAYING, STREAMING or PAUSED. Returns whether anything changed, and
         * stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = isExternalStorageMounted();
                boolean online = NetworkChecker.hasWifi();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist isn't the one playing, AudioItem.empty() is compared
                    // instead of the service's current item; the current-track branch below also
                    // requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched at the start of
                                // this iteration, before any update above was made.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only while NetworkChecker.hasWifi reports
                                // true, and never for live streams or tracks that cannot be
                                // cached.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playing state is touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

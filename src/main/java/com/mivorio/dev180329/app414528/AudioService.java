package com.mivorio.dev180329.app414528;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the audio screens hand it: asset tracks from the playlist's asset folder,
 * the others from their address. The screens bind to it for direct calls and send it the play,
 * pause, stop, next and previous actions; it reports its state, position, track changes,
 * now-playing text and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev180329.app414528.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the PlaylistManagers' static hooks. */
    private static AudioService instance;
    /** The playlist a PlaylistManager loaded or expanded last. */
    private static Playlist lastPlaylist;

    /** Counts the playlists handed to the service; the screens reset it to 0 after each. */
    public int playlistChanges;

    private final CacheBinder<AudioService> binder = new CacheBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The track loaded in the player, null when none. */
    private AudioItem currentItem;
    private boolean prepared;
    /** Whether the loaded track plays from its address (not from the app or the cache). */
    private boolean streaming;
    /** Whether a playlist handed over starts playing its current track. */
    private boolean autoStart;
    /** A play request waiting for its playlist to be loaded (download and play). */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a playlist id other than the current playlist's goes through loading. No id, or
            // the current one, plays in the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download and play: the playlist is taken from its manager, loaded first if needed
                if (lastPlaylist != null && playlistId.equals(lastPlaylist.id)) {
                    setPlaylist(lastPlaylist);
                } else {
                    // Only one request waits at a time; a later one replaces it.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = trackIndex;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            broadcastError(e.toString());
                        }
                    }
                    // Nothing plays yet. takePlaylist plays the track once a playlist with this id
                    // arrives.
                    return START_NOT_STICKY;
                }
            }
            play(trackIndex);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced this one, so only this service's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called by a PlaylistManager (on its worker thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    /** Called by a PlaylistManager (on its worker thread) when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    private static void takePlaylist(final Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
        // Managers call from a worker thread. The service's fields are changed only on the main
        // thread, where its lifecycle calls also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a load matching the waiting id plays. Other loads just update lastPlaylist.
                if (service != null && newPlaylist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(newPlaylist.id)) {
                    int trackIndex = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(newPlaylist);
                    service.play(trackIndex);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        playlistChanges++;
        if (autoStart && playlist != null && state == State.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether a track is loaded and ready, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** Milliseconds into the track, -1 when unknown. */
    public int getPosition() {
        // prepared is false whenever player is null, because releasePlayer clears it first.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index; the loaded track resumes when paused and goes on when playing.
     * An index of -1 means the playlist's current track, or the first when there is none.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (trackIndex == -1) {
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex() : 0;
        }
        // The same track already prepared is not reloaded: a paused track resumes, and a playing
        // one goes on.
        if (prepared && currentItem != null && currentItem.isSameTrack(playlist.getItem(trackIndex))) {
            if (state == State.Paused) {
                playlist.setCurrentIndex(trackIndex);
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playTrack(trackIndex);
    }

    /** Loads the track at the index from the start; no valid index stops playback. */
    private void playTrack(int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        // The old player is released before a new one is made. Its late callbacks are ignored by
        // the mp != player checks.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        // The track change is broadcast before loading, so the screens show the new track even if
        // loading fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy in the screens' shared cache plays instead of the address
                AudioCacheMap cache = AudioCacheService.getCache(Audio143655.CACHE_FILE);
                String path = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
                // The address is streamed when there is no downloaded copy, or its file has gone
                // from disk.
                streaming = path == null || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        player.start();
        setState(State.Playing);
        broadcastPosition(0);
    }

    /** At the end of a track the playlist moves on by its repeat mode, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // AUTOMATIC lets the playlist's repeat mode decide. If no valid index follows, playTrack
        // stops playback.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_error_playing, what, extra));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Stops first, so that the screens keep showing the message after the Stopped state. */
    private void fail(String message) {
        stop();
        broadcastError(message);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player state so that readers of the playlist see it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

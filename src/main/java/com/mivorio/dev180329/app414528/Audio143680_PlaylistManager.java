/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. onHandleIntent routes LOAD through loadPlaylist
 * and SAVE through savePlaylist. EXPAND builds a new playlist from the current one plus resource
 * string arrays, and may then save it. The last loaded or expanded playlist sits in a static field
 * shared with callers, and each setStatus call also writes the status to private SharedPreferences
 * so the static query methods can read it. CANCEL is handled in onStartCommand so it can flag
 * running work before the queue reaches it.
 */
package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio143680_PlaylistManager extends IntentService {
   /**
    * 24 hours is 86,400,000 ms. It applies only when a LOAD intent has no max-age extra;
    * createLoadIntent always supplies 0.
    */
   private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
   /**
    * Written in onStartCommand on the main thread and read on the worker thread, so it is volatile
    * for visibility.
    */
   private volatile boolean cancelled;
   /**
    * The in-memory copy of the last status; broadcasts read their STATUS extra from here.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   private volatile Playlist.Loader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static so it outlives each service instance; callers read and replace it through the static
    * accessors.
    */
   private static Playlist currentPlaylist;

   static {
      DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.";
   }

   /**
    * The max age of 0L makes loadPlaylist skip its age check, so a saved playlist of any age is
    * accepted.
    */
   static Intent createLoadIntent(Context packageContext, String filename) {
      Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.LOAD", null, packageContext, Audio143680_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Reads the persisted status rather than the instance field, so it works when no service
    * instance exists. Enum.valueOf throws IllegalArgumentException if the stored string is not a
    * constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager", Context.MODE_PRIVATE);
      if(settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = getStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper cw) {
      return getStatus(cw) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = getStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * The name given to super names the IntentService worker thread.
    */
   public Audio143680_PlaylistManager() {
      super("Audio143680_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * The loader also performs saves, so it is left alone while SAVING. A running or pending
    * expander is cancelled in every case.
    */
   @Override
   public void onDestroy() {
      // A save in progress is left to finish
      if(this.status != PlaylistStatus.SAVING) {
         if(this.loader != null) {
            if(this.loader.isRunning() || this.loader.isPending()) {
               this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
         }
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread; intents queue up and are handled in arrival order.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME");
            // A missing extra falls back to 24 hours; an explicit value of zero or less disables
            // the age check.
            long maxAge = intent.getLongExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // A cancel can arrive while load runs, so cancellation is checked after it returns.
               // This check comes before the null test, so a cancelled load is reported as an
               // ERROR broadcast with CANCELLED_LOADING.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               // loadPlaylist has left NOT_FOUND, STALE or ERROR_LOADING in status. For example,
               // with maxAge 86,400,000 and a file last loaded 25 hours earlier, age is
               // 90,000,000, so STATUS is "STALE".
               if(playlist == null) {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                  // new playlist.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
                  return;
               }
            } else {
               // A null or empty filename is reported without any load attempt.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }
         } else if("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a concurrent setCurrentPlaylist cannot change the playlist being
            // expanded.
            Playlist lastPlaylist = currentPlaylist;
            if(lastPlaylist != null) {
               String lastPlaylistId = lastPlaylist.id;

               int trackTypesResId = intent.getIntExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               int filesResId = intent.getIntExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               String filename = intent.getStringExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME");
               boolean save = false;
               // Saving needs both the flag and a non-empty name. A null filename passes this
               // test, but savePlaylist rejects it and reports ERROR_SAVING.
               if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  save = true;
               }

               Playlist newPlaylist;
               if(this.cancelled) {
                  newPlaylist = null;
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, lastPlaylist.id);
                  return;
               } else {
                  newPlaylist = null;
                  if(lastPlaylist != null) {
                     Resources res = this.getResources();
                     if(res != null) {
                        // The expander takes the id, source, title and search settings of the last
                        // playlist, plus the four resource arrays as its tracks.
                        this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.source);
                        if(this.expander != null) {
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           this.expander.title = lastPlaylist.title;
                           this.expander.searchPrefix = lastPlaylist.searchPrefix;
                           this.expander.searchSuffix = lastPlaylist.searchSuffix;
                           this.expander.searchReplace = lastPlaylist.searchReplace;
                           newPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // onStartCommand may cancel the expander while build runs; the result is then
               // discarded.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, lastPlaylistId);
                  return;
               }

               if(newPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before the broadcast goes out and before any save.
                  AudioService.onPlaylistExpanded(newPlaylist);
                  if(newPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = newPlaylist;
                     expandedIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                  // ERROR_SAVING.
                  if(save) {
                     this.savePlaylist(newPlaylist, filename);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, lastPlaylistId);
               }
               return;
            }

            // Nothing loaded yet to expand
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            // The ERROR broadcast carries neither a filename nor a playlist id here.
            this.broadcastError(null, null);
            return;
         } else if("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a null or empty filename ends in ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME"));
            return;
         }
      }

   }

   /**
    * Runs on the main thread as each start request arrives, ahead of the queue. The CANCEL intent
    * still goes to super and gets queued, but onHandleIntent has no branch for it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel requests take effect at once instead of waiting in the work queue
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.CANCEL".equals(action)) {
            // This flag is checked by the LOAD and EXPAND paths on the worker thread.
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf without a start id stops the service outright, which leads to onDestroy and
            // its cancellation checks.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns null on cancel, failure, stale data, a missing file or an I/O error, each leaving its
    * own status. A cancel leaves the status at LOADING. The labelled block lets the catch clauses
    * skip the FRESH status and the AudioService callback.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.Loader();
      if(this.loader != null) {
         loading: {
            try {
               // Captured before load, so time spent reading the file does not add to the age.
               long now = System.currentTimeMillis();
               this.loader.load(this, filename);
               if(this.loader.isCancelled() || this.loader.isFailed()) {
                  if(this.loader.isFailed()) {
                     this.setStatus(PlaylistStatus.ERROR_LOADING);
                  }
                  return playlist;
               }

               // A maximum age of zero or less accepts any saved playlist
               long age = now - this.loader.lastLoaded;
               // A negative age means lastLoaded lies in the future, and it counts as stale. For
               // example, now 1,000 and lastLoaded 2,000 gives age -1,000, which is STALE when
               // maxAge is positive.
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.getPlaylist(this);
            } catch (FileNotFoundException ex) {
               this.setStatus(PlaylistStatus.NOT_FOUND);
               break loading;
            } catch (IOException ex) {
               ex.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               break loading;
            }

            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         }
      }

      return playlist;
   }

   /**
    * Replaces this.loader with one that wraps the playlist. The SAVING status keeps onDestroy from
    * cancelling it. Invalid input or an IOException falls through to ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.Loader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent completedIntent = new Intent();
      completedIntent.setAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_SAVED");
      completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      completedIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(completedIntent);
   }

   /**
    * The status is kept in memory and persisted together, so getStatus in other components matches
    * this instance.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   /**
    * STATUS is read from the current field, so callers call setStatus before this.
    */
   private void broadcastError(String filename, String loadedPlaylistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", filename);
      }

      if(loadedPlaylistId != null) {
         errorIntent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * commit writes synchronously on the worker thread, so the value is stored by the time
    * setStatus returns.
    */
   private void saveStatus(String prefName, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString(prefName, status.name());
            prefsEditor.commit();
         }

      }
   }
}

/*
 * Runs a track-list screen that plays a playlist through a bound audio service and keeps each
 * row's download state in step with a bound cache service. The playlist comes from one of two
 * places. Either onCreate builds it from array resources, or a playlist manager service loads,
 * expands and saves it, hands it over through a static current playlist and reports back with
 * local broadcasts. Shuffle and repeat modes are stored in a named preferences file and read back
 * on every use, so the local list, the service's list and the toolbar icons all follow the stored
 * value. onStart binds both services and registers the receivers, and onStop saves the list,
 * cancels the cache pass, unbinds and unregisters, so every start is paired with one stop. Row
 * context menus add track info lookups, download actions, sharing and setting a track as ringtone,
 * notification or alarm sound, gated by the storage and system-settings permissions.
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
 * Displays a list of audio items that can be played.
 */
public class Audio143680 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the "material" theme is enabled for the current context.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /******************************************************************************
     *
     * Activity settings
     */
    @Override
    protected boolean isToolbarEnabled() {
        // Fixed answer: this screen always shows its toolbar.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Fixed answer: this is a list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Fixed answer: false. The colors this screen paints arrive through onToolbarSwatchReady
        // and applyThemeColors instead.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached depends only on the shared checker's answer for
        // "material", not on any state of this screen.
        boolean parentExists = parentChecker.isThemeEnabled(this, "material");
        return parentExists;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from the activity_000_classes string array resource on
        // each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type label; the Analytics.trackEvent calls in this class pass the same "Audio"
        // text directly.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio143680_activity_title);
    }

    private static String getEventName() {
        // Worked value: "Audio".toLowerCase() gives "audio", so the result is always
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean showAds = true;

    /**
     * Build the share text for the given track
     * @return text indicating the given track
     */
    private String describeTrack(AudioItem audioItem) {
        // The track text is built into result and then wrapped by the listening_to format string,
        // so the returned text is never bare. With a null item, result stays "" and only the
        // format's own words remain.
        int defaultText = R.string.listening_to;
        String result = "";

        // A non-empty title wins, and the artist, album and year follow it in brackets. Example:
        // title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"; with
        // only the album "Live" the result is "Song (Live)".
        if(audioItem != null && (audioItem.title != null && audioItem.title.length() > 0)) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            String title = audioItem.title;
            // The bracket opens only if at least one of the three parts is present, so a bare
            // title gets no empty "()". Each part after the first is joined with ", ".
            if(hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            result = title;
            // A remote track also carries its uri after a space, so the shared text points at the
            // stream or file; a local track shares only its description.
            if(audioItem.isRemote()) {
                if (result.length() > 0) result += " ";
                result += audioItem.uri;
            }
        } else if(audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            result = audioItem.uri;
        }

        // listening_to takes the built text as its single format argument.
        String text = getString(defaultText, result);
        return text;
    }

    /**
     * Set while the activity is being recreated for a configuration change
     */
    private boolean retainingConfig;

    /**
     * Helper method to handle an action requiring WRITE_EXTERNAL_STORAGE permission.
     * If the permission is not granted, this method will request the permission.
     *
     * @param requestCode the request code, 1 for ringtone, 2 for notification sound or 3 for alarm sound
     * @param position the position of the selected audio item
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // The pair is stored before any check so the rationale dialog, onRequestPermissionsResult
        // and the write-settings round trip can all read which row and which sound type were asked
        // for. Each path resets both to -1 once it finishes or is refused.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        // WRITE_EXTERNAL_STORAGE is checked on every call, including the re-entry from
        // onActivityResult after the system-settings permission was granted.
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path shows a dialog first and requests the permission only after the
            // user presses OK. The plain path requests it at once, and the answer comes through
            // onRequestPermissionsResult in both cases.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             // showPermissionDialog hands this one listener to
                                             // both buttons, so the button constant in which
                                             // decides. Only the positive button goes on to the
                                             // permission request; everything else drops the
                                             // pending pair.
                                             switch (which) {
                                                 case Dialog.BUTTON_NEGATIVE:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                                 case Dialog.BUTTON_POSITIVE:
                                                     // The stored request code doubles as the permission
                                                     // request code, so onRequestPermissionsResult can
                                                     // map 1, 2 or 3 back to the ringtone, notification
                                                     // or alarm type.
                                                     ActivityCompat.requestPermissions(
                                                             Audio143680.this,
                                                             new String[]{Manifest.permission
                                                                                  .WRITE_EXTERNAL_STORAGE},
                                                             pendingRequestCode);
                                                     break;
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }

                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             // Back, or a touch outside the dialog, drops the
                                             // pending request just like the negative button.
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
                // The callback method gets the result of the request.
            } else {
                // We can request the permission directly.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // We already have permission, so handle as normal
            switch (requestCode) {
                // The request code picks the RingtoneManager type; pendingTrackIndex holds the row
                // position of the chosen track. A code other than 1, 2 or 3 does
                // nothing here, but the pending pair is still cleared below.
                case 1: {
                    // Each branch runs the storage, playlist, row, live-stream and phone checks in
                    // setAsSound before any service is started.
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clear the pending request
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load/update the playlist
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // The LOAD action goes to the playlist manager service with the JSON file name and a
        // maximum age. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, which then takes the list from the manager's current playlist.
        Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.LOAD", null, this, Audio143680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", "Audio143680_playlist.json");
        // onCreate passes 0 while a track info dialog or lookup is being restored and 86400000
        // (one day) otherwise; onRestart passes one day.
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Display additional information about the current track
     * @param audioItem the current track
     * @param trackInfo metadata about the current track
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Clearing the task and the pending item ends the lookup. The progress dialog's cancel
        // handler then has nothing to cancel, and onSaveInstanceState stores no pending item.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The UI work is posted to the main-thread handler because this method is called from
            // lookup callbacks and from the asset error path.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed. The next showDialog for
                    // it therefore creates a fresh dialog, and onPrepareDialog starts a new
                    // lookup.
                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                    // With no result, or the object TrackInfo.empty() returns, the dialog shows
                    // just the track title. The stream section is left empty, so onPrepareDialog
                    // hides it.
                    if(trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    else {
                        String newLine = System.getProperty("line.separator");

                        String title = audioItem.title;

                        // A non-empty stream title goes below the track title after a blank line,
                        // for example "Radio", then an empty line, then "Artist - Tune".
                        if(trackInfo.getStreamTitle().length() > 0) {
                            title += newLine;
                            title += newLine;
                            title += trackInfo.getStreamTitle();
                        }

                        // Any nonzero status reads as online and zero as offline. The five lines
                        // are joined with the platform line separator into the stream section.
                        String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        String message = status + newLine
                                + currentListeners + newLine
                                + peakListeners + newLine
                                + maxListeners + newLine
                                + bitrate;

                        trackInfoTitle = title;
                        trackInfoShoutcast = message;
                    }

                    // Live stream info never fills artist, album or year, so those sections are
                    // cleared here and hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the info view only while this flag is set; the
                    // dialog's OK and cancel handlers clear it again.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isTrackChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Update the off/on icon for shuffle
     * @param mode the new setting of shuffle
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle drawable with the inactive tint, and SHUFFLE keeps the
        // drawable with the accent color. Any other value falls back to the drawable and tint and
        // returns before the shared filter call.
        ImageButton ic = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(ic != null) {
            int iconColor = -1;

            switch (mode) {
                case SEQUENTIAL:
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = tintColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ic.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applies the color the switch chose with SRC_IN, so the icon's own pixels take the
            // flat color.
            ic.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode of this playlist and of the playlist in the audio service.
     *
     * @param mode the new shuffle mode (SEQUENTIAL or SHUFFLE)
     * @param toastText a message to display briefly when the mode changes.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The local list takes the mode first and is reshuffled whenever shuffle is switched on,
        // even when it was already on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        // The service's list is updated on its own because it may be a different instance from the
        // local one.
        if(audioService != null)
            serviceList = audioService.getPlaylist();
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or
                // hasSameShuffle reports a different order from the local list.
                if(playlist == null || !serviceList.hasSameShuffle(playlist))
                    serviceList.shuffle();
            }
        }

        // Update the shuffle icon at top
        updateShuffleIcon(mode);

        // getShuffleModeValue reads the stored PLAYLIST_MODE value first, so this write decides
        // the mode seen everywhere else, including onPrepareOptionsMenu and the next onCreate.
        // commit writes synchronously, before the toast appears.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // show a brief notification of the change
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Helper method to show a simple confirmation dialog for a potentially sensitive operation
     * @param message
     * @param okListener
     * @param cancelListener
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share okListener, so it must check the button constant. cancelListener
        // covers dismissal by back or a touch outside, where neither button fires.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the off/on icon for loop (repeat) mode
     * @param mode the new loop/repeat mode setting
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK uses the repeat-one
        // drawable with the accent color, and ALL_TRACKS uses the plain drawable with the accent
        // color. Any other value sets the tint and returns at once.
        ImageView ic = (ImageView)findViewById(R.id.indicator_repeat);
        if(ic != null) {
            int iconColor = -1;

            switch (mode) {
                case OFF:
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = tintColor;
                    break;
                case ONE_TRACK:
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ic.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    ic.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ic.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The color chosen in the switch is applied last with SRC_IN.
            ic.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Set the looping (repeat) mode of the playing audio service.
     *
     * @param mode the new loop/repeat mode
     * @param toastText a message to display when the mode changes
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service and the local list are updated independently. Without a service, the local
        // list and the stored REPEAT_MODE still stay in step.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        // Update the repeat icon at top
        updateRepeatIcon(mode);

        // REPEAT_MODE goes into the shared playlist preferences that getRepeatModeValue reads
        // first.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // show a brief notification of the change
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Indicates if the given uri is different from the last looked-up uri.
     * @param uri the uri from the current audio item
     * @return true if the uri refers to a different track than the last, otherwise false.
     */
    private boolean isTrackChanged(String uri) {
        // A null uri counts as unchanged. lastHtml holds the text a live-stream lookup returned
        // with error code -3 or -1, and is kept across recreation under "LastBad7Html". When a uri
        // equals it, the live lookup is skipped and empty info is shown.
        return (uri != null && !uri.equals(lastHtml));
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        // The row and sound type wait in the pending pair while the user is in the system settings
        // screen; onActivityResult picks them up under REQ_WRITING_SETTINGS.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system page for this
                                // package, named by a package: uri. The answer arrives only as a
                                // later onActivityResult, which checks canWriteSystemSettings
                                // again rather than reading the result code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev180329.app414528");
                                intent.setData(uri);
                                startActivityForResult(intent, REQ_WRITING_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Refusing or dismissing the dialog drops the pending pair, so a
                                // later activity result finds nothing to resume.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color was found. The controls then keep their background, and only
        // the text and icon colors are applied again.
        if (color != -1) {
            toolbarColor = color;

            // The controls bar takes the swatch color as its background, and the field keeps the
            // color.
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyThemeColors derive the colors from the toolbar theme
        // instead.
        applyThemeColors(textColor);
    }

    /**
     * Last swatch color given by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Set in cacheConnection's callbacks; startCacheSync requires it together with
     * serviceConnected.
     */
    private boolean cacheBound;
    /**
     * Set in onStart when the cache bind is issued and cleared in onStop after unbinding, so
     * onStart never binds a second time while a bind is outstanding.
     */
    private boolean cacheBindRequested;

    /**
     * Walks every playlist row off the main thread and brings the cache service's record for it in
     * line with the files on disk and with what the audio service is playing. Back on the main
     * thread, it redraws the list if any record changed. The activity's playlist and services are
     * read through owner, which startCacheSync sets before execute. The raw AsyncTask types mean
     * the result travels as an Object holding a Boolean.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set once by startCacheSync before execute; the task never clears it.
         */
        Audio143680 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Queued downloads start only when NetworkChecker.hasWifi reports true; the file
                // and state checks below run either way.
                boolean canDownload = NetworkChecker.hasWifi();

                // Bring the cache state of each playlist item up to date
                if (owner.audioService != null) {
                    // When the service holds this list, its current item marks the row to tag as
                    // playing. Otherwise rows are compared with AudioItem.empty(); isSamePlaylist
                    // is then false, so stale playing states are cleared and no row is tagged.
                    Playlist activeList = owner.audioService.getPlaylist();
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(activeList);
                    AudioItem currentItem = null;
                    if (isSamePlaylist)
                        currentItem = owner.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    // Checking isCancelled in the loop condition lets a newer pass, or onStop, end
                    // this one between rows.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean sameItem = playlistItem.isSameTrack(currentItem);

                            // Rows the cache service has no record for are left alone.
                            if (owner.cacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A record flagged as downloaded loses the flag when its file name
                                // is empty or the file at getCachePath cannot be found.
                                if(cacheItem.downloaded) {
                                    // An item whose file is missing is no longer downloaded
                                    boolean fileExists = owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService
                                                                .getCachePath(uri)).exists();
                                    if(!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark a downloaded item by whether its file is present
                                    boolean fileExists = owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService
                                                                .getCachePath(uri)).exists();
                                    if(fileExists) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // cacheState is read from the record fetched at the top of this
                                // row, before this pass made any updates.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record starts its download only on wifi, and only for a
                                // cacheable track that is not a live stream; anything else stays
                                // queued.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isCacheable()
                                       && !playlistItem.trackType.isLiveStream())
                                    {
                                        owner.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }

                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !sameItem)) { // marked as playing, but another track or list is playing
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is tagged STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused. A stopped service leaves the
                            // record as it is.
                            if (isSamePlaylist && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run, and no playback state is
                    // touched.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if(listItem != null) {
                            String uri = listItem.uri;
                            if (owner.cacheService.isCached(uri)) {
                                boolean cleared = false;
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    // An item whose file is missing is no longer downloaded
                                    boolean fileExists = owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService
                                                                .getCachePath(uri)).exists();
                                    // An item whose file is present needs no update, so the
                                    // loop moves on to the next row.
                                    if(fileExists) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                    cleared = true;
                                }

                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark a downloaded item by whether its file is present
                                    boolean fileExists = owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService
                                                                .getCachePath(uri)).exists();
                                    if(fileExists) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cleared = true;
                                }

                                if(cleared) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result reaches onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled pass never redraws, so a pass that startCacheSync replaced leaves the
            // redraw to its successor.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Takes playback broadcasts from the audio service and mirrors them in the title, the buttons,
     * the seek bar and the time labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while the service holds a different list, so playback of
            // another list never shows here.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev180329.app414528.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the state extra must be one of
                // the State constant names.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the blinking and zeroes the seek bar and time.
                    case Preparing:
                       if(audioService != null){
                           String title = audioService.getNowPlayingText();
                           setTrackTitle(title);
                       }
                       updatePlayButtons(true);
                       stopBlinking();
                       if (seekBar != null) seekBar.setProgress(0);
                       setCurrentTime("0:00");
                       break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before use.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already reads no_track. A stopped track
                        // then leaves no stale title, but the no-track text stays.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // schedules the one-second progress updates again.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused starts the blinking of the current time, which the other states
                        // stop.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each one shows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if("com.mivorio.dev180329.app414528.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position feeds both the seek bar progress and TimeFormatter, so it
                    // shares the scale of the seek bar maximum that refreshPlaybackUi sets from
                    // getDuration.
                    int seekPos = intent.getIntExtra("com.mivorio.dev180329.app414528.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
            }

            else if("com.mivorio.dev180329.app414528.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if("com.mivorio.dev180329.app414528.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }

            else if("com.mivorio.dev180329.app414528.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if(error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }

            else if ("com.mivorio.dev180329.app414528.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives playlist lifecycle messages from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each manager broadcast matches one step of the load, expand and save cycle that
            // loadPlaylist, expandPlaylist and savePlaylistState start.
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list replaces the current list
                boolean currentlyPlaying = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // currentlyPlaying is worked out before the list is replaced: it is true when the
                // service has no list or holds this screen's list. The modes are read before the
                // swap as well. Because they come from the stored values first, the loaded list
                // takes the user's last settings, not those saved in the file.
                Playlist.RepeatMode loopMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffle = getShuffleModeValue();

                // The manager service passes the loaded list through its static current playlist,
                // not through the broadcast.
                Playlist loadedPlaylist = Audio143680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist carries the service's playing index and state into the
                    // new list and, unless the service holds another list, hands it over.
                    syncServicePlaylist(playlist);

                    // refreshAdapter points the rows at the new list and may start a pending
                    // auto-play.
                    refreshAdapter();

                    updateShuffleIcon(getShuffleModeValue());
                    updateRepeatIcon(getRepeatModeValue());

                    // Write the loaded playlist back
                    savePlaylistState();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        // playlistChanges is reset to 0 everywhere the service receives this activity's
                        // list.
                        audioService.playlistChanges = 0;
                    }

                    // The controls are refreshed because the service may now hold the new
                    // instance.
                    refreshPlaybackUi();

                    // A paused service gets the time blinking again, which refreshPlaybackUi does
                    // not start.
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                        if(blinkTask != null) blinkTask.start();
                    }
                }
            }

            else if ("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If a saved playlist cannot be loaded, then a new one is expanded
                expandPlaylist();
            }

            else if ("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list replaces the current list
                boolean currentlyPlaying = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                                playlist));

                // Unlike a load, an expansion is not saved again here, because expandPlaylist asks
                // the manager to save after expanding, and the controls are not refreshed.
                Playlist.RepeatMode loopMode = getRepeatModeValue();
                Playlist.ShuffleMode shuffle = getShuffleModeValue();

                Playlist loadedPlaylist = Audio143680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleModeValue());
                    updateRepeatIcon(getRepeatModeValue());

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChanges = 0;
                    }
                }
                // The spinner stops even when the manager returned no list, so a failed expansion
                // does not leave it running.
                stopRefreshSpinner();
            }

            else if ("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }

            else if ("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus constant name, and valueOf throws for any other
                // text. Only ERROR_EXPANDING needs action: it stops the spinner expandPlaylist
                // started.
                String playlistStatusStr = intent.getStringExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.STATUS");
                if(playlistStatusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carry the playing position and player state of the audio service over to the new playlist,
     * then hand the new playlist to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so the checks below against playlist
        // see the new list. A service with no list still receives the new one at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist srvList = audioService.getPlaylist();
            if (srvList != null) {
                Playlist.debugEnabled();
                // An identical list keeps its index as it is; only the player state is copied.
                if (!srvList.isIdentical(playlist)) {
                    // If the service holds a different list, it keeps that list and this one is
                    // not handed over.
                    if (!srvList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: the service plays uri U at index 4, but the
                    // reloaded list has U at index 2, so index 2 becomes current.
                    int playingTrack = srvList.getCurrentIndex();
                    if (playingTrack == -1 || !AudioItem
                            .isSameTrack(srvList.getItem(playingTrack),
                                         audioService.getCurrentItem())) {
                        AudioItem srvItem = audioService.getCurrentItem();
                        if (srvItem != null) {
                            playingTrack = newPlaylist.indexOfItem(srvItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(srvItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }

                    // A lookup that found nothing (-1) leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }

                // The player state is copied so rows and controls show whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistChanges = 0;
        }
    }

    /**
     * Restore the saved shuffle mode without loading the entire playlist
     * @return the saved shuffle mode (SEQUENTIAL if none was saved), or null without preferences
     */
    private Playlist.ShuffleMode readSavedShuffle(){
        // The mode is stored by name under PLAYLIST_MODE, with SEQUENTIAL as the default when
        // nothing was saved. valueOf throws if the stored text is not a constant name.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(mode);
            return shuffleMode;
        }
        // null lets getShuffleModeValue fall back to the playlist, then to the service.
        return null;
    }

    /**
     * Restore the saved repeat mode without loading the entire playlist
     * @return the saved repeat mode (OFF if none was saved), or null without preferences
     */
    private Playlist.RepeatMode readSavedRepeat() {
        // Same scheme as readSavedShuffle, under REPEAT_MODE with OFF as the default.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(mode);
            return repeatMode;
        }
        return null;
    }

    /**
     * Get the repeat mode from either the saved mode, the playlist or the service
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatModeValue(){
        // Lookup order: stored value, then the local list, then the service, then OFF. A stored
        // value always wins, so setting the list's or the service's mode directly does not change
        // what this returns.
        Playlist.RepeatMode repeatMode = readSavedRepeat();
        if(repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Get the shuffle mode from either the saved mode, the playlist or the service
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleModeValue() {
        // Same order as getRepeatModeValue, ending in SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readSavedShuffle();
        if(shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Get a reference to the preferences used to store playlist settings
     * @return
     */
    private SharedPreferences getPrefs(){
        // A named file shared by every caller, separate from the per-activity getPreferences file
        // that holds the scroll position.
        return this.getSharedPreferences("com.mivorio.dev180329.app414528.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Save the list position and playlist state to the activity preferences
     */
    private void saveScrollPosition(){
        if(layoutManager != null) {
            // -1 comes back when no row is fully visible, as with an empty list or a row taller
            // than the screen, and 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            // getPreferences uses this activity's own private file, the one restoreScrollPosition
            // reads back.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    // Store the index of the list view
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        // playerState and currentTrack are written next to the scroll index only
                        // when a playlist exists.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before pausing goes
                    // on.
                    edit.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved the list scrolls to row 0. refreshAdapter calls this after every
            // adapter update, so each list change returns to the saved row.
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CacheBinder, the same type the cache connection uses, and the
            // service is taken from its serviceRef.
            CacheBinder binder = (CacheBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;

            refreshPlaybackUi(); // getting info from the service

            // If the service is paused, then enable blinking of the current time
            boolean playing = audioService != null && isCurrentPlaylistPlaying();
            // Blinking starts only when this screen's list is the one paused in the service.
            if (playing && audioService.getState() == AudioService.State.Paused) {
                if(blinkTask != null) blinkTask.start();
            }

            if(playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced with this screen's list, with
                // auto-start off, so connecting never starts playback by itself.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistChanges = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // The current playlist is the one that's playing
                    playlist = audioPlaylist;
                    audioService.playlistChanges = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A track requested by the launch intent plays once the service exists and is then
                // cleared, so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleModeValue());
            updateRepeatIcon(getRepeatModeValue());
            // startCacheSync runs only if the cache service is bound too; otherwise the cache
            // connection starts it when it arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CacheBinder binder = (CacheBinder) service;
            // The cache service is taken from the binder the same way as the audio service.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared "audio_cache.dat" file is selected before this screen's own cache file is
            // passed to mergeCache, then a sync pass starts if the audio service is bound too.
            cacheService.select("audio_cache.dat");
            cacheService.mergeCache("Audio143680_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Views are looked up lazily. onStop clears seekBar and titleView so they are looked up again
     * after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in onCreate; saveScrollPosition and restoreScrollPosition use it.
     */
    protected LinearLayoutManager layoutManager;

    private void updatePlayButtons(boolean showPause){
        // The pause button shows only when it is asked for and this screen's list is in the
        // service, and exactly one of the two buttons is visible. Example: showPause true while
        // another list plays gives the play button.
        boolean show = showPause && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            int visibility = View.GONE;
            if (!show) {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int visibility = show ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Decides whether the list goes through the playlist manager. onCreate loads it, onStop saves
     * it and onRestart reloads or re-expands it only when this is set; the flag is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    /**
     * Set for expandable lists; onCreateOptionsMenu keeps the refresh item only while it is set.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    /**
     * The list the rows show. After onServiceConnected adopts it, it may be the same instance the
     * service holds.
     */
    private Playlist playlist;
    /**
     * Read through isTrackChanged and written by the live-stream error callback; volatile makes a
     * write from any thread visible on the main thread.
     */
    volatile String lastHtml;
    /**
     * The running track info lookup, cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and onCreate treats its
     * presence as a lookup in progress.
     */
    AudioItem pendingItem;
    /**
     * -1 until onCreate resolves the theme color. Sharing falls back to the name ThemeResolver
     * gives for it.
     */
    int defaultColor = -1;
    /**
     * -1 means no request; otherwise 1, 2 or 3 for ringtone, notification or alarm sound.
     */
    private int pendingRequestCode = -1;
    /**
     * Row of the track waiting for a permission, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * This flag, the six trackInfo strings and the scroll offset below hold the info dialog's
     * content. They are saved and restored so a recreated dialog shows the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private CacheController loadTask;
    private CacheSyncTask cacheTask;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    private static final int REQ_WRITING_SETTINGS = 50;

    /**
     * Replaced in every onStart from PodcastPreferences.
     */
    private StreamingMode streamType = StreamingMode.STREAM;

    private Toast toast = null;

    /**
     * Display a brief notification at the bottom of the display, e.g. the
     * state of a menu selection.
     * @param text
     */
    private void showToast(String text){
        // One Toast is made on first use and then reused. A quick series of mode changes therefore
        // updates the shown text instead of stacking up messages.
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The refresh item, or null when the menu has none; both spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu existed. onCreateOptionsMenu starts it
     * then, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Used until applyThemeColors sets the accent from the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Inactive icon color, derived from the accent in applyThemeColors.
     */
    private int tintColor = 0xDFFFFFFF;

    private boolean showShareMenu = true;

    private String getSoundTypeLabel(int SoundTypeValue) {
        int stringId;
        // Maps the three RingtoneManager types to a label; any other value throws
        // IllegalArgumentException.
        switch(SoundTypeValue) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + SoundTypeValue);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if the device has a phone type, or if no telephony service is available.
     */
    private boolean isNonGsmPhone()
    {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing manager
        // counts as true. The ringtone menu item and setAsSound both depend on this answer.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Indicates if the application can write to system settings.
     */
    private boolean canWriteSystemSettings()
    {
        boolean settingsAllowed = true;
        // Before API 23 (M) there is no runtime check, so writing counts as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            settingsAllowed = Settings.System.canWrite(this);
        return settingsAllowed;
    }

    private void setAsSound(int position, int type) {
        // The checks run in this order: storage, playlist, row index, live stream, then phone type
        // for ringtones only. Each failure shows a long toast and stops.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }

            if(audioItem != null) {
                // Live streams have no file to set as a sound.
                if(audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if(!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type in one intent.
                startService(new Intent(this, SetRingtoneService.class)
                             .putExtra("com.mivorio.dev180329.app414528.SetRingtoneService.AUDIO_ITEM", audioItem)
                             .putExtra("com.mivorio.dev180329.app414528.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                             .putExtra("com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_TYPE", type));
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                // Play hands this screen's list to the service even if another list was playing.
                // It starts at the list's current index, or at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistChanges = 0;
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                                    .putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                                    .putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0));
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio143680");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else {
                if (vid == R.id.prev) {
                    // When this list is in the service, previous and next go to the service.
                    // Otherwise only the list's current index moves, and the rows are redrawn to
                    // show the new selection.
                    if(isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (vid == R.id.next) {
                    if(isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (vid == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode, so it also follows changes made through
                    // the options menu.
                    if(getShuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL)
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } else if (vid == R.id.indicator_repeat) {
                    // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode mode = getRepeatModeValue();
                    switch (mode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // Make sure the right controls are enabled
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when the service is bound and holds this screen's list;
            // otherwise everything is reset to the no-track look.
            boolean canPlay = audioService != null && isCurrentPlaylistPlaying();

            if (canPlay) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the duration, so progress and the position from
                    // the service share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so a title a broadcast already set is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String timeString;
                    // -1 means no known position, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.formatTime(pos);
                    } else {
                        // Set the position back to zero
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    // The total time follows the same rule: a duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if(audioService.isPlaying()) {
                        // progressTask runs after one second and keeps scheduling itself while the
                        // service plays.
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user act. The service seeks only when it holds this
                        // list, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if(isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            String timeString = TimeFormatter.formatTime(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }

            else {
                // When this list is not playing, the seek bar is disabled at 0, the times read
                // 0:00, the title reads no_track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                // Blank the time
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String statusText = getString(R.string.no_track);
                setTrackTitle(statusText);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTime(String time) {
        // Looked up once and reused; if the view cannot be found, the call does nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void playTrack(int position) {
        // The local index moves first, so the row shows as current even without a service.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; without an adapter or an item nothing is sent.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(
                position) : null;

        if (audioItem != null && audioService != null) {
            // The service gets this list with auto-start off, then a play intent for the row's
            // index.
            audioService.setPlaylist(playlist);
            audioService.playlistChanges = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so setTrackTitle looks the view up again.
            titleView = null;
            // If the service is not bound yet, the play intent also binds it, and the connection
            // callback refreshes the controls when it arrives.
            if(!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    /**
     * Service instance: used for the playlist and playing state
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last title set through setTrackTitle. Several places compare it with no_track, and it is
     * saved across recreation.
     */
    private String statusText;
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    /**
     * The info dialog's inflated view, kept for onPrepareDialog and for reading the scroll offset
     * in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;
    /**
     * Set when a bind is issued, so onStart and playTrack do not bind twice; onStop unbinds
     * whenever it is set.
     */
    private boolean bindRequested = false;

    private TextView titleView;

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio143680");
        }
    }

    /**
     * Build the context menu for a row of the track list
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each menu item's group id names the action, and its item id carries the row position;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem aitem = playlist.getItem(position);
            if(aitem != null){
                menu.setHeaderTitle(aitem.title);
                // Track info is offered only for rows that have an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Sound items appear only when their allow flag is set. The ringtone item also needs a
            // device whose phone type is not NONE.
            if(allowRingtone && isNonGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback actions that fit the track's type, cache state and playback
            // state (groups 11 to 19).
            TrackListAdapter.addCacheMenuItems(menu, position, playlist, audioService, cacheService);
        }
    }

    /**
     * Process the context menu item selected by the user
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId(); // the index of the item in the adapter
        // An item id of -1 is not a row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // For track info, pendingItem names the track and the progress dialog is shown;
        // onPrepareDialog then starts the lookup.
        if (groupId == 6) {
            // Track info
            if(playlist != null) {
                AudioItem aitem = playlist.getItem(itemId);
                if(aitem != null) {
                    pendingItem = aitem;
                    showDialog(DIALOG_LOAD_TRACK_INFO);
                }
            }
            return true;
        }

        // When a service call is needed but the service is not bound, the case builds an intent
        // instead, and it is started after the switch. trackPlayed marks actions that start
        // playback, for the analytics event.
        boolean trackPlayed = false;
        Intent intent = null;

        switch (groupId) {
            case 1:
                // Sound actions first need the system write-settings permission, then storage;
                // each step keeps the row and type in the pending pair.
                if (allowRingtone) {
                    if(canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if(canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if(canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            // A missing item or playlist shows a toast instead of the share sheet.
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareString = describeTrack(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                                        ThemeResolver.resolveName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 11:
                // Download the item and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream())
                    {
                        // IdGenerator gives each PendingIntent its own request code, so the system
                        // does not hand back an earlier PendingIntent built for another row.
                        int requestCode = IdGenerator.nextId();
                        Playlist intentPlaylist = playlist;

                        String extraTitle = audioItem.title;
                        // This play intent, wrapped in a PendingIntent, goes to the cache service
                        // as the autoplay intent. It names the row, the playlist id and the
                        // manager's action prefix, and the title when there is one.
                        Intent extraIntent = new Intent("com.mivorio.dev180329.app414528.audio.action.PLAY", null, this, AudioService.class)
                            .putExtra("com.mivorio.dev180329.app414528.extra.TRACK_INDEX", itemId)
                            .putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);

                        if (intentPlaylist != null) {
                            extraIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYLIST_ID", intentPlaylist.id);
                        }

                        extraIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio143680_PlaylistManager.getActionPrefix());

                        if(extraTitle != null && !extraTitle.isEmpty()) {
                            extraIntent.putExtra("com.mivorio.dev180329.app414528.extra.TITLE", extraTitle);
                        }

                        // A second PendingIntent carries the manager's load intent for this
                        // screen's JSON file.
                        Intent actionIntent = Audio143680_PlaylistManager
                                .createLoadIntent(this, "Audio143680_playlist.json");
                        extraIntent.putExtra("com.mivorio.dev180329.app414528.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this, IdGenerator.nextId(), actionIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, extraIntent, 0);

                        if (pendingIntent != null) {
                            if(cacheService != null) {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action carries the uri, the autoplay flag and the PendingIntent
                                // to a newly started service.
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Let the cache service download the item and start playback
                                final Intent cacheIntent = new Intent("com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            trackPlayed = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // When the cache service is unbound, the DOWNLOAD intent with autoplay off
                        // is started after the switch.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev180329.app414528.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class)
                                           .putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", audioItem.uri)
                                           .putExtra("com.mivorio.dev180329.app414528.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play actions start the row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                trackPlayed = true;
                break;

            case 16:
                // Pause and stop act only when this activity's playlist is the one loaded in the
                // service and the row is its current track.
                if(audioService != null && playlist != null
                   && playlist.isSamePlaylist(audioService.getPlaylist())
                   && playlist.isCurrentIndex(itemId))
                {
                    audioService.playlistChanges = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case 17:
                if(audioService != null && playlist != null
                   && playlist.isSamePlaylist(audioService.getPlaylist())
                   && playlist.isCurrentIndex(itemId))
                {
                    audioService.playlistChanges = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // If this row is the current track of this list in the service, it is rewound
                    // in the service and its saved progress is zeroed. Any other row only has its
                    // saved progress zeroed, which needs the cache service.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playlistChanges = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Remove the download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // When the cache service is unbound, the DELETE intent is started after
                        // the switch.
                        if(cacheService == null) {
                            intent = new Intent("com.mivorio.dev180329.app414528.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.mivorio.dev180329.app414528.extra.FROM_URI", audioItem.uri);
                        }
                        else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }

        if (trackPlayed) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio143680");
        }

        // Every group handled here reports the selection as consumed, even when a guard skipped
        // the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio143680_activity_title);

        // The controls bar is inflated from a stub; setInflatedId(-1) keeps the ids set in the
        // music_controls layout.
        ViewStub controls =
                (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null)
                controls.setVisibility(View.GONE);
        }

        // The buttons found here all route through onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // The layout must contain this RecyclerView, since the calls below and many later ones use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if(defaultColor == -1) defaultColor = ThemeResolver.getThemeColor(this);

        boolean progress = false;
        // Restores the info dialog state, the pending lookup, the title, the spinner flag and the
        // list flags from the keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a lookup was running when the screen was recreated.
            progress = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // An AutoPlayTrack of -1 means no auto-play; any index of 0 or more is played once the
            // service connects or the adapter is refreshed. A recreated screen keeps only a request
            // not yet used, not the launch extra again.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is still loading or expanding, no new load starts; the result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        boolean playlistLoaded = Audio143680_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is not loading or expanding, an expandable list is loaded through it;
        // otherwise the list is built from the array resources right here.
        if(!playlistLoaded) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio143680_track_types, R.array.Audio143680_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 while the info dialog or a lookup is being restored, and one day (86400000 ms)
                // otherwise.
                long maxAge = showingTrackInfo || progress ? 0L : 86400000L /* millisecs in 1 day */;
                loadPlaylist(maxAge);
            }
            else {
                // A list that is not expandable is built at once from the four array resources
                // under the path "Audio143680/playlist_5".
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio143680/playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio143680_track_files,
                          R.array.Audio143680_track_titles,
                          R.array.Audio143680_track_descriptions,
                          R.array.Audio143680_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;

                // The stored modes are applied, so the new list starts with the user's last
                // shuffle and repeat settings.
                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                resourceBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                resourceBuilder.repeatMode = repeatMode;

                String tag = getClass().getName();
                resourceBuilder.ownerClassName = tag;

                playlist = resourceBuilder.build();
                // On this first call, refreshAdapter creates the adapter.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are worked out from the resources; after recreation the
            // restored ones are kept.
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio143680_track_types, R.array.Audio143680_track_files);
            }
            // The spinner is shown again while the manager is expanding.
            if(Audio143680_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Pressing the volume controls will change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int textColor) {
        // -1 means the accent is derived from the toolbar theme's active color. If the theme
        // attribute resolves to 0, the accent keeps its previous value, 0xDFFFFFFF on first use.
        if(textColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, themeResourceId));

                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }

        // The tint starts as the accent and becomes the theme's inactive color, derived from it,
        // when the theme exists.
        tintColor = accentColor;

        int themeResourceTintId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceTintId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResourceTintId), accentColor);
        }

        ImageView imageView = null;

        // Play, pause, previous, next, the title and both times take the accent. Shuffle and
        // repeat take the tint, which updateShuffleIcon and updateRepeatIcon later replace with
        // the accent when their mode is on.
        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = null;

        textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) textView.setTextColor(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Brings the rows' cache state up to date once both services are bound and the list is shown
     */
    private void startCacheSync() {
        // Needs both services and an adapter. It is called from both connection callbacks and from
        // refreshAdapter, so whichever of the three comes last starts the pass.
        if (serviceConnected && cacheBound && recyclerView != null && recyclerView.getAdapter() != null) {
            if (cacheTask != null) {
                // Any running pass is cancelled first, so only one walks the list at a time.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The owner must be set before execute, since doInBackground reads it.
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Helper to update adapter with new/changed/same (no change) data
     */
    private void refreshAdapter() {
        // Without the list view there is nothing to update.
        if (recyclerView == null) {
            return;
        }

        // The adapter is made once, with this screen as both the click listener and the context
        // menu listener; later calls only swap its playlist.
        if(recyclerView.getAdapter() == null) {
            // Create a new adapter the first time
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio143680));
        }
        else {
            TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // After each list change the cache states are checked again and the scroll position is
        // restored.
        startCacheSync();
        restoreScrollPosition();

        if (this.playlist != null && audioService != null) {
            // A launch request plays only when the service is stopped, or paused on another list,
            // and it is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean usingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: this plays when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !usingCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean usingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usingCurrentPlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Indicates if this activity's playlist is the one loaded in the audio service.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this list, whether it is playing or not; false while either
        // one is missing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Start the progress spinner in the menu, or remember to start it once the menu exists
     */
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner. Without the item, the
        // request is kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Stop the progress spinner in the menu
     */
    private void stopRefreshSpinner() {
        // The flag is cleared even without a menu, so a deferred start is dropped too.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * -1 means no pending auto-play. It is set from the launch intent or the saved state and
     * cleared once used.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission. The pending row is still set here
        // because it is cleared only after the switch.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Other codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings round trip is handled here, and every request code still reaches
        // the base class afterwards.
        switch(requestCode) {
            case REQ_WRITING_SETTINGS: {
                // The result code is not read; the permission is checked directly.
                if(canWriteSystemSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        // Once the permission is granted, the storage check runs next with the
                        // stored row and type.
                        setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }

                else {
                    // If writing is still not allowed, the pending request is dropped.
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Have the PlaylistManager expand the playlist from the array resources, save it and
     * broadcast a message when completed.
     */
    private void expandPlaylist()
    {
        // The manager expands the list from the four array resources and saves it under the JSON
        // file name; its answer is a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio143680_PlaylistManager.class);

        // A fresh list is built here with the stored modes and becomes the manager's current
        // playlist before the service is started.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio143680/playlist_5";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeValue(); // maintain the current shuffle mode
        builder.repeatMode = getRepeatModeValue(); // maintain the current repeat mode
        builder.ownerClassName = getClass().getName();

        Audio143680_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILES_RES_ID", R.array.Audio143680_track_files);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio143680_track_titles);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio143680_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio143680_track_types);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", "Audio143680_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the progress spinner while the playlist is expanded
        startRefreshSpinner();

    }

    /**
     * Have the PlaylistManager save the current playlist
     */
    private void savePlaylistState() {
        // The manager saves its static current playlist, so this screen's list is put there before
        // the SAVE intent is started.
        Intent intent = new Intent("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.action.SAVE", null, this, Audio143680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app414528.PlaylistManager.extra.FILENAME", "Audio143680_playlist.json");
        Audio143680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks that the activity is being retained for recreation.
        retainingConfig = true;
        Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup runs; onCreate treats its presence as a lookup in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view. Otherwise no offset is written, and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // A used or never-set request is stored as -1, so a recreated screen does not repeat an
        // auto-play that already happened.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either always shown as an action with the share icon or removed.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Ids of the managed dialogs shown with showDialog and dropped with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                                 .setTitle(R.string.track_info_dialog_title)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         // Closing clears the flag, so onPrepareDialog stops
                                         // filling the view and the saved state records the dialog
                                         // as closed.
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .create();
                break;
            }

            case DIALOG_LOAD_TRACK_INFO: {
                // An indeterminate progress dialog; cancelling it ends the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed, not only dismissed, so the next request builds a
                        // new one and onPrepareDialog starts a new lookup.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing. The info dialog is filled from the trackInfo fields, and the
        // progress dialog starts the lookup.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                        // An empty title shows track_has_no_title instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textview.setText(text);
                    }

                    // Each section's heading, divider and text are hidden together when its field
                    // is empty, and shown with the text otherwise. The album, year, stream and
                    // description sections below follow the same pattern.
                    if ((trackInfoArtist == null || trackInfoArtist.length() == 0)) {
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View dividerView = trackInfoView.findViewById(R.id.artist_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }
                    else {
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View dividerView = trackInfoView.findViewById(R.id.artist_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((trackInfoAlbum == null || trackInfoAlbum.length() == 0)) {
                        View headerView = trackInfoView.findViewById(R.id.album_heading);
                        View dividerView = trackInfoView.findViewById(R.id.album_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }
                    else {
                        View headerView = trackInfoView.findViewById(R.id.album_heading);
                        View dividerView = trackInfoView.findViewById(R.id.album_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((trackInfoYear == null || trackInfoYear.length() == 0)) {
                        View headerView = trackInfoView.findViewById(R.id.year_heading);
                        View dividerView = trackInfoView.findViewById(R.id.year_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }
                    else {
                        View headerView = trackInfoView.findViewById(R.id.year_heading);
                        View dividerView = trackInfoView.findViewById(R.id.year_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)) {
                        View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }
                    else {
                        View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((trackInfoDescription == null || trackInfoDescription.length() == 0)) {
                        View headerView = trackInfoView.findViewById(R.id.description_heading);
                        View dividerView = trackInfoView.findViewById(R.id.description_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }
                    else {
                        View headerView = trackInfoView.findViewById(R.id.description_heading);
                        View dividerView = trackInfoView.findViewById(R.id.description_line);
                        TextView contentView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so the scroll view
                            // has laid out the text first.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            case DIALOG_LOAD_TRACK_INFO: {
                // The item is copied into a final local, so the callbacks keep it after
                // pendingItem is cleared.
                final AudioItem processItem = pendingItem;

                if (processItem != null) {
                    // A live stream is looked up with the stream info task only when its uri
                    // differs from lastHtml.
                    if (processItem.trackType.isLiveStream()) {
                        if (isTrackChanged(processItem.uri)) {
                            pendingItem = processItem;
                            TrackInfoTask.OnTrackInfoLoadedListener liveListener = new TrackInfoTask.OnTrackInfoLoadedListener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                    showTrackInfo(processItem, trackInfo);
                                }

                                @Override
                                public final void onTrackLoadError(String error, int resultCode)
                                {
                                    // Only these error codes keep the returned text
                                    if (resultCode == -3 || resultCode == -1)
                                    {
                                        lastHtml = error;
                                    }
                                }
                            };
                            // The task is kept in infoTask, so the progress dialog's cancel
                            // handler can stop it.
                            TrackInfoTask.ShoutcastInfoTask shoutcastTask = new TrackInfoTask.ShoutcastInfoTask(liveListener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(processItem.uri);
                            return;
                        }

                        // The uri has not changed since the last look-up, so show empty data
                        showTrackInfo(processItem, TrackInfo.empty());
                        return;
                    }

                    // For any item that is not live, artist, album and year come from the lookup,
                    // and the stream section stays empty.
                    pendingItem = processItem;
                    TrackInfoTask.OnTrackInfoLoadedListener infoListener = new TrackInfoTask.OnTrackInfoLoadedListener() {
                        /**
                         * Fills the track info fields from the lookup and opens the info dialog; a null lookup leaves
                         * artist, album and year empty instead of null.
                         */
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo) {
                            // The "getting track info" dialog is dismissed before the info dialog is shown.
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                            infoTask = null;
                            trackInfoTitle = processItem.title;
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = processItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingItem = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // An asset is read through an asset file descriptor opened from its uri.
                    if (processItem.isAsset()) {
                        TrackInfoTask.AssetInfoTask assetTask = new TrackInfoTask.AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try {
                            // Assets are read from the playlist folder when one is set; a screen
                            // recreated while its playlist still loads has none yet, and the asset
                            // is then not found.
                            String filename = processItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetTask.execute(getAssets().openFd(filename));
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(processItem, TrackInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other item is looked up by its uri with the stream info task.
                    TrackInfoTask.StreamInfoTask streamTask = new TrackInfoTask.StreamInfoTask(infoListener);
                    infoTask = streamTask;
                    streamTask.execute(processItem.uri);
                    return;
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                            Toast.makeText(Audio143680.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items reflect the stored modes each time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu modeMenu = shuffleItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem checkedItem = modeMenu.findItem(getShuffleModeValue() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu modeMenu = repeatItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeValue();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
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
                MenuItem checkedItem = modeMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, and retainingConfig is reset.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Updates the seek bar and the current time once a second while the service plays. It stops
     * scheduling itself when playback stops, when onStop clears seekBar, or when the service is
     * gone.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeString = TimeFormatter.formatTime(pos);
                        setCurrentTime(timeString);
                    }
                    else {
                        // SeekBar clamps a progress of -1 to 0.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current time view between visible and invisible; BlinkController decides
     * when it runs.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next run applies.
     */
    private boolean blinkVisible = false;

    private void stopBlinking() {
        // Stopping always leaves the time visible, whatever phase the blink was in.
        if(blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled, and the service reference is dropped as the screen goes
        // away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-based lists are refreshed on restart. An expanded list is expanded again, a
        // saved one is reloaded with a one-day maximum age, and any other status changes nothing.
        if(playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio143680_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMs = 86400000L; // 1 day
                loadPlaylist(maxPlaylistAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The streaming mode is read again on every start.
        streamType = PodcastPreferences.getStreamingMode(this);

        // One bind per start; the START action intent also serves as the bind intent.
        if(!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent;
            intent = new Intent("com.mivorio.dev180329.app414528.audio.action.START", null, this, AudioService.class)
                    .putExtra("com.mivorio.dev180329.app414528.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start the cache service, so that a download outlives the screen, and bind to it
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            startService(new Intent("com.mivorio.dev180329.app414528.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and dropped in onStop, so a stopped screen
        // receives no broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app414528.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app414528.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app414528.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app414528.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev180329.app414528.Audio143680.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The controls are refreshed from what is known now, and the connection callback refreshes
        // them again once the service is bound.
        refreshPlaybackUi(); // getting info from the service
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved before the activity stops, unless the manager is saving or expanding.
        if(playlistExpandable && !Audio143680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // A running cache pass is cancelled so it does not outlive the stop.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound whenever a bind was requested, connected or not; the flags are
        // reset so that onStart binds again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are cleared so they are looked up again after a restart; progressTask stops
        // scheduling itself once seekBar is null.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        boolean handled = false;

        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                handled = true;
                // Refresh keeps the scroll position and expands the list anew, with the spinner
                // showing.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio143680");
                break;
            }

            // Set the repeat mode to the desired value
            case R.id.repeat_mode_all:
                // The repeat choices apply only while a playlist exists.
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String shareString = "";
                // A prepared service gives the now-playing text and, for a remote item, its uri.
                // Otherwise the list's current item is described, and an empty result falls back
                // to the theme-derived name.
                boolean canShare = audioService != null && audioService.isPrepared();
                if(canShare) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(shareString.length() > 0) shareString += " "; // space to separate title and uri
                        shareString += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                if(shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ThemeResolver.resolveName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop goes to the service whichever list it holds.
            case R.id.stop:
                handled = true;

                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main.
        setContentView(R.layout.audio_main);
    }
}

/*
 * Each request runs on the IntentService's worker thread: the track's bytes are written into the
 * public folder that matches the requested sound type, that copy is registered with the
 * MediaStore, and the system default for the type is pointed at the new entry. An IOException or
 * RuntimeException at any step ends in an ERROR reply instead of RINGTONE_SET, so the sender hears
 * back once per request.
 */
package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification or alarm sound: copies it (an asset under
 * the playlist's folder, or the file at its address) to the public Ringtones, Notifications or
 * Alarms folder, adds it to the MediaStore as that kind of sound and makes it the default. Replies
 * with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and reply actions are all this prefix plus a name, so senders and receivers must
     * build their keys the same way.
     */
    private static final String PREFIX = "com.mivorio.dev180329.app414528.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, including a missing extra, is copied to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the last segment of the item's address, so
            // ".../songs/intro.mp3" is saved as "intro.mp3" in the chosen folder.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // Asset items are opened by their address relative to the playlist's folder inside the
            // assets; other items are fetched from their URL.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                out.write(Playlist.readAll(in));
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three handled types, exactly one of these flags is true, so the sound is
            // listed only under its own kind.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result is turned into an IOException so that it takes the same ERROR
            // reply path as a failed copy.
            if (sound == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply("RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply("ERROR");
        }
    }

    private void reply(String what) {
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // as well as the action to match it.
        Intent reply = new Intent(PREFIX + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

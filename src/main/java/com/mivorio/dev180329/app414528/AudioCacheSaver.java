/*
 * Writes the map AudioCacheService holds for a file name to that internal-storage file on the
 * worker thread, then broadcasts the result. onStartCommand makes the service a foreground service
 * before each intent is queued, and AudioCacheUpdater reuses startForegroundIn for the same
 * purpose. write stores an int count, then for each record its key, file name, downloaded flag,
 * state name and progress. AudioCacheLoader.read reads the fields back in that order.
 */
package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that file in
 * internal storage, then answers SAVED, CANCELLED (no map registered) or ERROR with the file name.
 * Started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the superclass queues the intent for onHandleIntent.
        startForegroundIn(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The result starts as CANCELLED, so a name with no registered map leaves the file
        // untouched.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev180329.app414528.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Shared with AudioCacheUpdater; posts to the channel AudioCacheService creates
    static void startForegroundIn(android.app.Service service) {
        // Every call uses the same notification id, so repeated starts replace one notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_cache_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing content of the file.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // The map is locked so that the count written first matches the entries iterated while
            // other threads change records.
            synchronized (map) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                    // The state is stored by name so read can restore it with valueOf.
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        }
    }
}

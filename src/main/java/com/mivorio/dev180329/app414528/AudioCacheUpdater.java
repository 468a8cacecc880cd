package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY (a source URI) as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has selected: the registered map
 * or the file's records are updated and saved. Answers SAVED or ERROR with every extra of the
 * request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundIn(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev180329.app414528.extra.PATH");
        String result = "SAVED";
        try {
            // A registered map is updated in place so its holders see the change. Otherwise the
            // file's records are read, or an empty map is used when there is no file.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The file name is set before setDownloaded so the trim it runs measures the new file
            // under its own name, and keeps it.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev180329.app414528.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is echoed, so the receiver gets back KEY, PATH and the
        // autoplay extras untouched.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

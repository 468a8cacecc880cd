/*
 * Loads a saved cache file into a new AudioCacheMap on the service's worker thread, registers the
 * map with AudioCacheService under that file name, and reports the outcome in a local broadcast
 * whose action ends in the result word. read is static so AudioCacheUpdater can parse the same
 * file. It expects exactly the record layout and field order that AudioCacheSaver.write produces.
 */
package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from internal storage into an AudioCacheMap, registers the map with
 * AudioCacheService under the file name, then answers LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev180329.app414528.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev180329.app414528.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing file is reported as FILE_NOT_FOUND instead of being treated as an empty cache,
        // so nothing is registered.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, read(this, fileName));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev180329.app414528.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag is passed through unchanged, or false when absent, so the reply's receiver sees
        // the request's choice.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // The format AudioCacheSaver.write writes
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Records are put straight into items, bypassing the setters, so no listener fires and no
        // trim runs while reading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name, which is rethrown
                // below as IOException so the caller reports ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}

package com.mivorio.dev180329.app414528;

import android.app.PendingIntent;

/**
 * What the audio cache offers: per-track cache records keyed by source URI, downloads into the
 * cache and removal of cached files.
 */
public interface CacheController {
    /**
     * Told, under the record's key, when the state of a cache record changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setProgress(String key, int percent);

    void updateItem(String key, int percent, CacheItem.CacheState state);

    void setItemState(String key, CacheItem.CacheState state);

    void setDownloaded(String uri, boolean downloaded);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    boolean isAvailable(String key);

    String getCacheDirectory();

    String getCachePath(String key);

    String getCacheFileName(String key);

    void select(String cacheFileName);
}

package com.mivorio.dev180329.app414528;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by source URI, in the order they were added. The
 * downloaded files live in one directory; when they grow beyond the size limit the oldest ones
 * are deleted and reported to deleteListener. Every change of a record is reported to
 * statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        // key is the source URI of the deleted file's record
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    CacheController.StatusListener statusListener;
    FileDeleteCallback deleteListener;
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final long maxSizeBytes;

    public AudioCacheMap(int maxSizeMb, FileDeleteCallback deleteListener) {
        // The 1024L factors make the product a long. For example, 2048 MB gives 2147483648 bytes,
        // which would overflow an int.
        this.maxSizeBytes = maxSizeMb * 1024L * 1024L;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null: an unknown key gets CacheItem.empty(), and no record is added for it.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // The full path of the key's file, or "" when it has no file name yet
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    // A file name of its own for each URI: the URI's hash, then its last path segment
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" + (segment != null ? segment.replace('/', '_') : "audio");
    }

    public void setFileName(String uri, String fileName) {
        // Each setter changes the record under the lock but notifies outside it. Setting the
        // current value returns early and reports nothing.
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (fileName.equals(item.fileName)) {
                return;
            }
            item.fileName = fileName;
        }
        notifyChanged(uri);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
        }
        notifyChanged(uri);
        // Only a newly downloaded file can grow the directory, so only then is it trimmed. The new
        // file itself is never deleted, even when it alone exceeds the limit.
        if (downloaded) {
            trim(uri);
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        notifyChanged(key);
    }

    public void setProgress(String key, int percent) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.progress == percent) {
                return;
            }
            item.progress = percent;
        }
        notifyChanged(key);
    }

    public void update(String key, int percent, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.progress == percent && item.state == state) {
                return;
            }
            item.progress = percent;
            item.state = state;
        }
        notifyChanged(key);
    }

    // Takes in every record of other; where both hold a key, other's record wins
    public void merge(AudioCacheMap other) {
        // other's records are copied under other's lock before this map is locked. The two locks
        // are never held together, so two maps merging each other cannot deadlock.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll replaces the value of a key both maps hold but keeps that key's place in the
            // order. Keys new to this map go to the end.
            items.putAll(otherItems);
        }
    }

    /**
     * The caller must hold the lock. A missing record is created at the end of the order, so trim
     * counts it as the newest.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            // The state is read again after the change, so the listener may see a value newer than
            // the change it is told about.
            listener.onStatusChanged(key, getState(key));
        }
    }

    // Deletes the oldest downloaded files, never keepKey's, until the rest fit the size limit
    private void trim(String keepKey) {
        List<String> evicted = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<Boolean> results = new ArrayList<>();
        String directory = getDirectory();
        synchronized (this) {
            long total = 0;
            // Sizes are measured from the files on disk. A missing file counts as 0.
            for (CacheItem item : items.values()) {
                if (item.downloaded) {
                    total += new File(directory, item.fileName).length();
                }
            }
            // The walk is in insertion order, so the oldest records are evicted first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (total <= maxSizeBytes) {
                    break;
                }
                CacheItem item = entry.getValue();
                if (item.downloaded && !entry.getKey().equals(keepKey)) {
                    File file = new File(directory, item.fileName);
                    long length = file.length();
                    boolean deleted = file.delete();
                    // A failed delete leaves the record downloaded and the total unchanged, so the
                    // walk goes on to the next file. It is still reported, with deleted false.
                    if (deleted) {
                        total -= length;
                        item.downloaded = false;
                        item.state = CacheItem.CacheState.READY;
                    }
                    evicted.add(entry.getKey());
                    paths.add(file.getAbsolutePath());
                    results.add(deleted);
                }
            }
        }
        // Listeners run after the lock is released, in eviction order.
        for (int i = 0; i < evicted.size(); i++) {
            notifyChanged(evicted.get(i));
            FileDeleteCallback listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(evicted.get(i), paths.get(i), results.get(i));
            }
        }
    }
}

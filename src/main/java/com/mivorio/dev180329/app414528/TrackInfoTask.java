package com.mivorio.dev180329.app414528;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

/**
 * A track-info lookup that the screens start from the "getting track info" dialog and cancel with
 * {@link #cancel(boolean)}. The result goes to the listener on the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    interface OnTrackInfoLoadedListener {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        /**
         * A live stream's status page could not be had; error is the stream address and
         * resultCode -1 (no status page there), -2 (timed out) or -3 (not a status line). Called
         * before onTrackInfoLoaded; listeners that keep no error leave this out.
         */
        default void onTrackLoadError(String error, int resultCode) {
        }
    }

    final OnTrackInfoLoadedListener listener;

    TrackInfoTask(OnTrackInfoLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask skips this once the task is cancelled, so the listener hears nothing after cancel.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }

    /** Artist, album and year of the retriever's source. */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a missing key, so these fields can end up null instead of
        // empty.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure to release is only logged, and the lookup's result stands.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** An asset track: its own metadata, read from the asset's file descriptor. */
    static final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
        AssetInfoTask(OnTrackInfoLoadedListener listener) {
            super(listener);
        }

        @Override
        protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
            // Only the first descriptor is used. It is closed here in every case, so the caller
            // must not reuse it.
            AssetFileDescriptor afd = afds[0];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length pick the asset out of the larger file that the descriptor
                // refers to.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readMetadata(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A failed read yields null rather than empty(), so listeners must accept null.
                return null;
            } finally {
                release(retriever);
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** A remote file: its metadata, read from its address. */
    static final class StreamInfoTask extends TrackInfoTask<String> {
        StreamInfoTask(OnTrackInfoLoadedListener listener) {
            super(listener);
        }

        @Override
        protected TrackInfo doInBackground(String... uris) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                return readMetadata(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            } finally {
                release(retriever);
            }
        }
    }

    /**
     * A live stream: its server's status page, &lt;stream address&gt;/7.html, whose body is one line
     * "current listeners,status,peak,max,unique listeners,bitrate,song title". When the page cannot
     * be had the result is {@link TrackInfo#empty()}, after onTrackLoadError.
     */
    static final class ShoutcastInfoTask extends TrackInfoTask<String> {
        /**
         * failed() sets these on the worker thread and onPostExecute reads them. AsyncTask runs
         * the two in that order.
         */
        private String error;
        private int resultCode;

        ShoutcastInfoTask(OnTrackInfoLoadedListener listener) {
            super(listener);
        }

        @Override
        protected TrackInfo doInBackground(String... urls) {
            String url = urls[0];
            String[] fields;
            try {
                // With or without a trailing slash, exactly one slash goes before 7.html.
                String address = url.endsWith("/") ? url + "7.html" : url + "/7.html";
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                // A SHOUTcast server answers 7.html only to a browser; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Ten seconds each for connecting and reading. Either timeout gives code -2.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    // Any answer other than 200 counts as no status page.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return failed(url, -1);
                    }
                    // Tags are stripped from the page. The split stops at 7 fields, so commas in
                    // the song title stay in it: "12,1,40,100,9,128,Artist, Song" gives the title
                    // "Artist, Song".
                    fields = new String(Playlist.readAll(connection.getInputStream()), "UTF-8")
                            .replaceAll("<[^>]*>", "").trim().split(",", 7);
                } finally {
                    // The connection is disconnected on every path, including the early -1 return.
                    connection.disconnect();
                }
            } catch (SocketTimeoutException e) {
                // This must come before the IOException catch, since it is a subclass. A timeout
                // reports -2, not -1.
                return failed(url, -2);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return failed(url, -1);
            }
            // Fewer than seven fields means the body is not a status line.
            if (fields.length < 7) {
                return failed(url, -3);
            }
            try {
                TrackInfo info = new TrackInfo();
                // If any of the first six fields is not a number, the whole line fails with -3.
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.status = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.streamTitle = fields[6].trim();
                return info;
            } catch (NumberFormatException e) {
                return failed(url, -3);
            }
        }

        /**
         * Returns the shared empty instance so the screens can recognise the failure by reference.
         */
        private TrackInfo failed(String url, int code) {
            error = url;
            resultCode = code;
            return TrackInfo.empty();
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // The error goes out first, then the empty result, as the listener contract states.
            if (error != null) {
                listener.onTrackLoadError(error, resultCode);
            }
            super.onPostExecute(trackInfo);
        }
    }
}

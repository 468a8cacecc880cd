/*
 * Downloads one URL per queued intent to a file and reports each stage as a local broadcast.
 * onStartCommand runs on the main thread and may set the shared volatile cancel flags before the
 * intent is queued. onHandleIntent runs on the worker thread: it reads the extras, calls
 * downloadFile, then broadcasts either cancelled or downloaded. downloadFile resolves the target
 * file, holds a wifi lock and hands the connection to HttpHelper with a ProgressReporter, whose
 * return value tells the transfer to stop. Every broadcast copies the request intent's extras so
 * receivers can match events to requests.
 */
package com.mivorio.dev180329.app414528;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Actions
    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app414528.FileDownloader.action.CANCEL";

    // Broadcast events
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev180329.app414528.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev180329.app414528.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev180329.app414528.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev180329.app414528.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev180329.app414528.FileDownloader.broadcast.PROGRESS";

    // Parameters
    public static final String EXTRA_FROM_URI = "com.mivorio.dev180329.app414528.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev180329.app414528.extra.ACCEPT_HEADER";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev180329.app414528.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev180329.app414528.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev180329.app414528.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev180329.app414528.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev180329.app414528.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev180329.app414528.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev180329.app414528.extra.TIMESTAMP";

    /**
     * Timestamp of the current request, compared with a cancel intent's timestamp in
     * onStartCommand; 0 means none was supplied.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read after the download to choose the
     * cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * URI of the current request, read on the main thread so a cancel intent can be matched
     * against it.
     */
    private volatile String fromUri;

    /**
     * Reporter of the running download, null until the first download starts; written on the
     * worker thread and flagged from the main thread.
     */
    volatile ProgressReporter progressReporter;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a transfer still running stops at its next progress report.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand: there is nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Extract parameters
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp defaults to 0, which turns off the timestamp check for cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast carries fromUri even when that value is null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first because downloadFile still returns the file after a
        // stopped transfer; a null result without cancellation means downloadFile has already
        // broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelledFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel is rejected only when both timestamps are set and the cancel is older,
                // e.g. request 1000 and cancel 900; a cancel with 900 is accepted if either value
                // is 0.
                boolean isValidCancel = cancelledTimestamp == 0L || timestamp == 0L || cancelledTimestamp >= timestamp;
                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the current one and pass the timestamp check.
                if (cancelledFromUri == null || (cancelledFromUri.length() > 0 && cancelledFromUri.equals(fromUri) && isValidCancel)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    stopSelf();
                }
            }
        }

        // Cancel intents still reach the queue, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file after a transfer or when an existing file is kept, and null after an
     * IOException that has already been broadcast; throws IllegalArgumentException when no
     * filename can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            // For a directory the name is guessed from the URL, e.g. toPath "/sdcard/dl" with
            // ".../report.pdf" gives "/sdcard/dl/report.pdf".
            if (toFile.isDirectory()) {
                // The supplied path is a directory.
                // Try to generate an appropriate filename based on the URL
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // We cannot guess an appropriate filename to use - raise an exception
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // Without overwrite, an existing file counts as success with no network access, so the
            // caller broadcasts it as downloaded.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // Hold a wifi lock so wifi stays active during the transfer
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio" + "-" + "FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged; the download goes on without the lock.
                        e.printStackTrace();
                    }
                }

                // DOWNLOADING is sent before the connection opens and carries the resolved
                // absolute path rather than the requested one.
                broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);

                // The reporter gets a copy of the request intent for its progress broadcasts; it
                // is kept in a field so cancels can flag it.
                progressReporter = new ProgressReporter(fromUri, new Intent(intent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // The content-type rejection is raised as FileNotFoundException, an
                    // IOException, so the catch below turns it into an error broadcast.
                    if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.downloadToFile(connection, toFile, progressReporter);
                }
                // Also reached when the transfer ended early because reportProgress returned true.
                result = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Releasing in finally frees the lock after success, an IOException or any
                // exception that escapes.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    private void broadcastDownloading(String fromUri, String toFilename, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Source extras are copied first so the explicit puts below replace them, e.g.
            // EXTRA_TO_PATH becomes the resolved path.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toFilename, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the source extras plus the message, which may be null if the exception had
     * none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends PROGRESS with bytes so far and the total; the total is 0 until setTotalBytes has been
     * called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends CANCELLED with only the source extras and the URI.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener passed to HttpHelper.downloadToFile; it turns progress callbacks into PROGRESS
     * broadcasts and signals cancellation back to the transfer.
     */
    final class ProgressReporter implements HttpHelper.ProgressListener {
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread polls
         * it.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, with a floor of 1 << 21 = 2,097,152 bytes; 100 MiB gives 5,242,880,
            // while 10 MiB or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (0.05d * totalBytes), 1 << 21);
        }

        // Returns true when the download should stop
        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by later progress broadcasts and buffer-size requests.
            this.totalBytes = totalBytes;
        }
    }
}

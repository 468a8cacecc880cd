package com.mivorio.dev180329.app414528;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP requests for FileDownloader: opens a connection, checks its content type and copies its
 * body into a file while reporting progress.
 */
public class HttpHelper {
    public interface ProgressListener {
        // Bytes between two progress reports
        int getBufferSize();

        // Returns true when the download should stop
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Returns null for an address that is not served over HTTP (for example a file: URL).
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // A malformed address throws MalformedURLException, an IOException.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the reply's content type (without parameters such as charset) is one of mimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A reply with no content type is not refused.
        if (contentType == null) {
            return false;
        }
        // Example: "text/html; charset=utf-8" is compared as "text/html", ignoring case.
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into file, reporting progress every getBufferSize() bytes and at the end. When
     * the listener asks to stop, or the transfer fails, the partial file is removed.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            // -1 when the length is unknown.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Reports once at least getBufferSize() bytes have arrived since the last
                    // report; e.g. with 65536 and full 8192-byte reads, every eighth read.
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        if (listener.reportProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Reports the remainder unless the last read already did; this answer can still
                // stop the download and delete the file.
                if (!stopped && total != reported) {
                    stopped = listener.reportProgress(total);
                }
            } catch (IOException e) {
                // Removed before rethrowing, so a partial file is never left behind after a
                // failure.
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            // Runs on every path, including a failure to open the input stream.
            connection.disconnect();
        }
    }
}

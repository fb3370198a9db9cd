/*
 * Static helpers for one HTTP GET. openConnection sends the request and lets through only a 200
 * answer, handing back a live connection. The caller may check its type with hasContentTypeIn,
 * then pass it to downloadToFile, which streams the body and always disconnects. Progress goes
 * through ProgressCallback, which sets how often it is called and can cancel the copy.
 */
package net.mivorio.dev260045.app406796;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: opening a connection, checking its content type and copying
 * its body to a file with progress callbacks.
 */
final class HttpUtils {
    interface ProgressCallback {
        int getProgressInterval();

        /** Returns true to cancel the transfer. */
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection and returns it once the server answered 200, else throws.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int readTimeout, int connectTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the timeouts and headers must be set before this
        // line.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Disconnects before throwing, so a failed call leaves no open connection behind for
            // the caller.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * True when the response's content type (without parameters) is one of the given types.
     */
    static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> contentTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Only the media type is compared, and case is ignored; e.g. "Audio/MPEG; charset=x"
        // becomes "audio/mpeg".
        type = type.split(";")[0].trim().toLowerCase();
        for (String t : contentTypes) {
            if (type.equals(t.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to the file. A cancel from the callback deletes the partial file.
     */
    static void downloadToFile(HttpURLConnection connection, File toFile, ProgressCallback callback)
            throws IOException {
        File parent = toFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (callback != null) {
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on unchanged.
            callback.setTotalBytes(connection.getContentLength());
        }
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // Starting at 0 makes the first chunk always report.
            long nextReport = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (callback != null && total >= nextReport) {
                    // Throttles reports. With an interval of 65536, a report at 8192 bytes sets
                    // the next one at 73728, so the reads in between are not reported.
                    nextReport = total + callback.getProgressInterval();
                    if (callback.onProgress(total)) {
                        cancelled = true;
                        break;
                    }
                }
            }
        } finally {
            // Runs on every path, including a cancel and a read or write error.
            connection.disconnect();
        }
        if (cancelled) {
            // The streams are already closed by try-with-resources here, so the partial file can
            // be deleted.
            toFile.delete();
        }
    }
}

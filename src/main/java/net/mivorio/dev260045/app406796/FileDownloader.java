/*
 * Downloads a URL to a local file on the IntentService worker thread, one queued request at a
 * time, and reports each stage through LocalBroadcastManager. Stage broadcasts are DOWNLOADING,
 * then PROGRESS, then DOWNLOADED, CANCELLED or ERROR, and each copies the request intent's extras.
 * onStartCommand runs on the main thread and handles cancel requests before they are queued,
 * matching them against the fromUri and timestamp of the current download. It stops that download
 * through the shared cancelled flags here and in the current ProgressListener. onCreate must set
 * broadcastManager before any broadcast.
 */
package net.mivorio.dev260045.app406796;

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
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app406796.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app406796.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app406796.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app406796.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app406796.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app406796.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app406796.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app406796.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app406796.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE";

    public static final String BROADCAST_PROGRESS = "net.mivorio.dev260045.app406796.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app406796.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app406796.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app406796.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406796.FileDownloader.broadcast.ERROR";

    /**
     * One mebibyte; getProgressInterval never reports less than two of these between progress
     * callbacks.
     */
    private static final int BYTES_PER_MEGABYTE = 1048576;
    /**
     * Timeouts in milliseconds, passed to HttpUtils.openConnection.
     */
    private static final int READ_TIMEOUT = 30000;
    private static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Written on the main thread by onStartCommand or onDestroy and read by the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp are set by onHandleIntent for the current request so that cancel
     * requests arriving on the main thread can be matched against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the download in progress, kept so that cancellation can reach its own cancelled
     * flag.
     */
    ProgressListener progress;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file when it was downloaded or already existed without overwrite. Returns
     * null when fromUri or toPath is null, or after an IOException that has already been broadcast
     * as an error. An IllegalArgumentException from filename guessing is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            File toDirectory = toFile;
            // A directory target gets a name guessed from the URL, so a directory toPath and a URL
            // ending in /report.pdf would typically give a report.pdf file inside it.
            if (toDirectory.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFilename != null) {
                    toFile = new File(toDirectory, guessedFilename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file is reused when overwriting is not requested
            if (!overwrite && toFile.exists()) {
                // No DOWNLOADING broadcast is sent in this case, so receivers get DOWNLOADED
                // straight away from onHandleIntent.
                return toFile;
            }
            // Hold a wifi lock while downloading to a local file
            WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however often it was
                    // acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire is unsupported, the failure is only logged and the download
                        // runs without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String filePath = toFile.getAbsolutePath();

                // Broadcast downloading
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // Extras from the request are copied first so that receivers can match the
                    // broadcast to their request. The lines below then override FROM_URI, and
                    // TO_PATH becomes the resolved file path instead of a possible directory.
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Download from source URI
                progress = new ProgressListener(fromUri, new Intent(sourceIntent));
                ProgressListener listener = progress;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection response = HttpUtils.openConnection(fromUri, acceptHeader, null, READ_TIMEOUT, CONNECTION_TIMEOUT);
                if (response != null) {
                    if (unacceptableMimeTypes != null) {
                        // FileNotFoundException is an IOException, so a rejected content type ends
                        // up in the catch below and is reported as an ERROR with this message.
                        if (HttpUtils.hasContentTypeIn(response, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    // The listener reports cancellation through the return value of onProgress
                    // during the transfer.
                    HttpUtils.downloadToFile(response, toFile, listener);
                }
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // After the error broadcast, execution falls through to return null, so
                // onHandleIntent sends no DOWNLOADED broadcast.
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // Runs on success and on every exception, so the lock is released however the
                // download ends.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Carries the request extras and FROM_URI but no resolved TO_PATH.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service lifecycle calls onCreate before onStartCommand and onHandleIntent, so both
        // find the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so that an active transfer sees
        // cancellation on its next progress check.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still arrive here because onStartCommand hands every intent to super,
        // which queues it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancels are handled in onStartCommand and carry no work of their own.
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel check treats as unknown and never as
        // too old.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloadFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);
            // Cancellation is checked before the result, so a cancelled request reports CANCELLED
            // even if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadFile != null) {
                broadcastResult(fromUri, downloadFile, intent);
            }
        } else {
            // Sent when either fromUri or toPath is missing; FROM_URI may then be null in the
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastResult(String fromUri, File resultFile, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The absolute path of the resolved file replaces the caller's TO_PATH, which may have
        // named a directory.
        broadcastIntent.putExtra(EXTRA_TO_PATH, resultFile.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel is ignored only when both timestamps are non-zero and the cancel's
                    // is older: with the current timestamp at 200, a cancel stamped 150 is
                    // ignored, while one stamped 0, 200 or 300 is accepted.
                    boolean validTimestamp = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                    // A cancel without FROM_URI stops whatever is running; otherwise it must name
                    // the current, non-empty fromUri.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
                        cancelled = true;
                        if (progress != null) {
                            progress.cancelled = true;
                        }
                        // The broadcast names the service's current fromUri, not the one from the
                        // cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils transfer callbacks into PROGRESS broadcasts and hands its cancelled flag
     * back to the transfer through the return value of onProgress.
     */
    final class ProgressListener implements HttpUtils.ProgressCallback {
        boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Stays 0 until setTotalBytes is called, and is then broadcast as the total.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Returns the size of data to skip between invocations of {@link #onProgress(long)}.
         *
         * @return size of data to skip in bytes
         */
        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but at least 2 MiB: 104857600 bytes give 5242880, while
            // 10485760 bytes or an unknown total of 0 give 2097152.
            return Math.max((int) (0.05 * totalBytes), BYTES_PER_MEGABYTE * 2);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled) {
                // Broadcast download progress
                broadcastProgress(fromUri, bytesRead, totalBytes, sourceIntent);
            }
            // True tells the caller to stop the transfer; no progress is broadcast once cancelled.
            return cancelled;
        }

        /**
         * Sets the total size of the data to be processed.
         *
         * @param totalBytes the total size of the data in bytes
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                       Intent sourceIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcastIntent.putExtras(sourceIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}

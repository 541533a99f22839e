/*
 * Downloads one URI per queued request to a file on IntentService's worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the
 * request's extras. onHandleIntent reads the request, and downloadFile resolves the target, holds
 * a Wi-Fi lock and hands the transfer to DownloadManager with a ProgressTracker. Cancel requests
 * are seen on the main thread in onStartCommand before they are queued. They set the volatile
 * cancelled flags that the worker and tracker read, matching the request against the fromUri and
 * timestamp fields of the running download.
 */
package com.brivario.jihanaudy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so they all rely on onCreate having run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising the tracker's flag as well lets a download that is still running see the
        // cancellation through onProgress.
        cancelled = true;
        if (progressTracker != null)
            progressTracker.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is answered in onStartCommand; it is queued here too, but is no download.
        if ("com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These fields are written on the worker thread and read by onStartCommand on the main
        // thread to decide whether a cancel targets this download.
        fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");

        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", true);

        // A missing URI or path is reported as ERROR, and no file is touched.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A raised cancel flag wins even when a file came back, so only CANCELLED is sent. A null
        // file means downloadFile already broadcast ERROR or got null input, so nothing more is
        // sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);

        } else if (file != null) {
            String absolutePath = file.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                Bundle extras = intent.getExtras();
                // The request's extras go in first, so the FROM_URI and TO_PATH set next replace
                // any caller values, and TO_PATH becomes the resolved absolute path.
                downloadedIntent.putExtras(extras);
            }

            downloadedIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.example.player.extra.TO_PATH", absolutePath);

            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null on null
     * input or after an IOException, which it broadcasts as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File targetFile = new File(toPath);

        // When the path names an existing directory, the file name URLUtil derives from the URI is
        // placed inside it; if none can be derived, the request fails with an exception.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            targetFile = new File(targetFile, filename);
        }

        // With overwrite off, an existing file counts as finished and is returned without network
        // access, so onHandleIntent still sends DOWNLOADED.
        if (!overwrite && targetFile.exists())
            return targetFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();

                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String finalToPath = targetFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                Bundle extras = intent.getExtras();
                downloadingIntent.putExtras(extras);
            }

            downloadingIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.example.player.extra.TO_PATH", finalToPath);

            localBroadcastManager.sendBroadcast(downloadingIntent);

            // The tracker gets a copy of the request, so PROGRESS broadcasts carry the same
            // extras. Storing it in the field lets onStartCommand and onDestroy flag it.
            progressTracker = new ProgressTracker(fromUri, new Intent(intent));

            DownloadManager.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressTracker);

            return targetFile;

        } catch (IOException e) {
            e.printStackTrace();

            broadcastError(fromUri, e.getMessage(), intent);

        } finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues every start command for the worker, so handling a cancel here is
        // what lets it reach a download that is already running.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.example.player.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");

                long queueTimestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0);
                // A zero timestamp on either side always matches. Otherwise the cancel must be at
                // least as new as the running request: 100 against a running 90 matches, but 80
                // against 90 does not.
                boolean timestampMatches = queueTimestamp == 0 || timestamp == 0 || queueTimestamp >= timestamp;

                // A cancel with no URI stops whatever is running, and an empty URI matches
                // nothing. Any other cancel must name the current URI and pass the timestamp
                // check.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressTracker != null)
                        progressTracker.cancelled = true;

                    // CANCELLED reports the running download's URI, not the cancel's, along with
                    // the cancel request's extras.
                    broadcastCancelled(fromUri, intent);

                    // Stop the service once the download is cancelled
                    stopSelf();

                    // The cancel still reaches the superclass, so it is queued and later skipped
                    // by onHandleIntent, just as a cancel that did not match falls through below.
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both broadcast helpers copy the request extras when present, then set their own keys so
     * those take these values.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.player.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            errorIntent.putExtras(extras);
        }

        errorIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.player.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            cancelledIntent.putExtras(extras);
        }

        cancelledIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Turns download progress callbacks into PROGRESS broadcasts and hands the cancel flag back
     * through onProgress's return value.
     */
    final class ProgressTracker implements DownloadManager.ProgressCallback {
        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.sourceIntent = intent;
        }

        /**
         * The main thread writes this flag in onStartCommand or onDestroy, and the download thread
         * reads it, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * A 100 MiB total gives 5 MiB. A 10 MiB total would give 0.5 MiB, so the 2 MiB floor
         * applies, as it does while the total is still zero.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2 MiB
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        private String fromUri;

        private long totalBytes;

        private Intent sourceIntent;

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.player.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (sourceIntent != null) {
                    Bundle extras = sourceIntent.getExtras();
                    progressIntent.putExtras(extras);
                }

                progressIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.example.player.extra.PROGRESS_BYTES", progressBytes);
                // TOTAL_BYTES holds whatever setTotalBytes last stored, or zero if it was never
                // called.
                progressIntent.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes);

                localBroadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }

    /**
     * These fields describe the one download the worker is handling; IntentService processes
     * requests one at a time.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;
    volatile ProgressTracker progressTracker;
}

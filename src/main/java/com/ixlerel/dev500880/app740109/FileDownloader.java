/*
 * Downloads a file from a URI to a path on the IntentService worker thread, one queued intent at a
 * time, and reports each stage as a local broadcast carrying the caller's extras. onHandleIntent
 * reads the extras, and downloadFile resolves the target file, holds a Wi-Fi lock and runs
 * HttpDownloader with a ProgressListener that broadcasts PROGRESS. A CANCEL intent is handled in
 * onStartCommand on the main thread; it sets the shared volatile cancelled flags, which the
 * running listener reports back to the downloader. After the transfer, onHandleIntent sends
 * CANCELLED or DOWNLOADED, while downloadFile sends ERROR itself.
 */
package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * URI of the download in progress, written by the worker and compared by onStartCommand
     * against CANCEL requests.
     */
    private volatile String fromUri;
    /**
     * TIMESTAMP extra of the current download, 0 when absent; CANCEL requests older than this are
     * ignored.
     */
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy, and checked after the transfer to report CANCELLED
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current transfer; its own cancelled flag is how a cancel reaches
     * HttpDownloader through onProgress.
     */
    ProgressListener downloadListener;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live listener, so a transfer still running on the worker
        // stops at its next progress callback.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A CANCEL was handled in onStartCommand; queued here it has nothing to download.
        if ("com.ixlerel.dev500880.app740109.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev500880.app740109.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev500880.app740109.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app740109.extra.OVERWRITE", true);

        // Missing URI or destination is reported as ERROR, and FROM_URI in that broadcast may be
        // null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means an IOException was already reported as ERROR, so nothing more is
        // sent; cancelled is checked first because a cancelled transfer still returns the file.
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile, intent);
        }
    }

    /**
     * Returns the target file, or null when a parameter is null or the transfer throws
     * IOException; an IllegalArgumentException for an underivable file name propagates to the
     * caller.
     */
    private File downloadFile(@NonNull String fromUri, @NonNull String toPath, @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File f = new File(toPath);
        // A directory target gets a name guessed from the URI; for example, a URI whose last path
        // segment is report.pdf and the directory Download give Download/report.pdf.
        if (f.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, fileName);
        }

        // With OVERWRITE false (it defaults to true) and an existing file, nothing is fetched and
        // no DOWNLOADING is sent, but onHandleIntent still broadcasts DOWNLOADED for it.
        if (!overwrite && f.exists()) {
            return f;
        }

        // The lock keeps Wi-Fi on during the transfer; it is not reference counted, so the single
        // release below frees it; a failed acquire is only logged and the download proceeds.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Receivers get the resolved absolute path, which differs from TO_PATH when a
            // directory was given.
            broadcastDownloading(fromUri, f.getAbsolutePath(), originalIntent);

            ProgressListener downloadListener = new ProgressListener(fromUri, new Intent(originalIntent));
            // Published in the field so onStartCommand and onDestroy can flag this listener while
            // download blocks.
            this.downloadListener = downloadListener;
            HttpDownloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, downloadListener);
            return f;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success, on IOException and on any other exception, so the lock never
            // outlives the call.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach a download
            // already running on the worker; the intent still goes to super and is queued, where
            // onHandleIntent ignores it.
            if (action != null && action.equals("com.ixlerel.dev500880.app740109.FileDownloader.action.CANCEL")) {

                String uri = intent.getStringExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev500880.app740109.extra.TIMESTAMP", 0);

                // A cancel request older than the running download is ignored
                boolean notOlder = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A null URI cancels whatever is running; an empty URI cancels nothing; otherwise
                // the URI must equal the current fromUri.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && notOlder)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    // The worker reports CANCELLED once the download has stopped.
                    stopSelf();
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts and carries the cancel flag back to
     * it.
     */
    final class ProgressListener implements HttpDownloader.DownloadListener
    {
        private String fromUri;
        /**
         * Set by the downloader through setTotalBytes; 0 until then.
         */
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            int fivePercent = (int)(this.totalBytes * 0.05d);
            // 2 << 10 << 10 is 2,097,152 bytes; a 100 MiB total gives 5 MiB chunks, a 10 MiB total
            // gives 0.5 MiB and so 2 MiB, and a total of 0 gives 2 MiB.
            return Math.max(fivePercent, 2 << 10 << 10);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No PROGRESS is sent once cancelled; the returned flag tells the downloader that a
            // cancel arrived.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastDownloading(String uri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras are copied first so FROM_URI and TO_PATH put afterwards replace any of the
        // same keys; receivers can match the broadcast to its request by any extra they sent.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras layout as DOWNLOADING, with the final absolute path of the file.
     */
    private void broadcastDownloaded(String uri, File f, Intent originalIntent) {
        String toPath = f.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES is 0 when the downloader never reported a size.
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", fromUri);
        // The message comes from the exception or a string resource and may be null.
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by onHandleIntent after the transfer returns with the cancelled flag set.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev500880.app740109.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.ixlerel.dev500880.app740109.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
}

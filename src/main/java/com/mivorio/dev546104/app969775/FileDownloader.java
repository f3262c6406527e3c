/*
 * Downloads a file in a background IntentService and reports each stage as a local broadcast that
 * carries the request's extras. onStartCommand runs on the main thread and handles CANCEL intents
 * at once by setting shared volatile flags. Every intent is then queued for onHandleIntent on the
 * worker thread, which reads the request, calls downloadFile and ends with a CANCELLED, DOWNLOADED
 * or ERROR broadcast. downloadFile holds a Wi-Fi lock, announces DOWNLOADING and hands a
 * ProgressTracker to DownloadManager.download; the tracker sends PROGRESS broadcasts and answers
 * each report with the cancel flag.
 */
package com.mivorio.dev546104.app969775;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a matching CANCEL or by onDestroy, and read on the worker thread
     * after the download returns; volatile so the worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the request the worker is handling, and onStartCommand
     * matches CANCEL intents against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; setting its flag makes the next reportProgress tell
     * DownloadManager to stop.
     */
    ProgressTracker tracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * @return file if downloaded, or destination file exists, and overwrite is false
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimetypes, boolean overwrite, Intent requestIntent) {
        // Returns null when either argument is null or the download throws IOException, after an
        // ERROR broadcast; other exceptions, such as the filename failure below, reach the caller.
        File result = null;
        if (fromUri == null || toPath == null) return result;
        File file = new File(toPath);
        String filename;
        // A directory destination gets a filename guessed from the URI, so a URI ending in
        // /files/report.pdf is saved as report.pdf inside that directory.
        if (file.isDirectory()) {
            filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // An existing file is returned without downloading or sending DOWNLOADING, and the caller
        // still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // Not reference-counted, so the single release in finally frees the lock.
                lock.setReferenceCounted(false);
                // If acquiring is unsupported, the download goes ahead without the lock.
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String uri = file.getAbsolutePath();

            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first, so the FROM_URI and TO_PATH set after them win; TO_PATH
            // is the resolved absolute path, not the requested one.
            if (requestIntent != null)
                downloadingIntent.putExtras(requestIntent.getExtras());
            downloadingIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", uri);
            broadcastManager.sendBroadcast(downloadingIntent);

            tracker = new ProgressTracker(fromUri, new Intent(requestIntent));
            DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimetypes, tracker);
            result = file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // isHeld guards the release because acquire may have failed.
            if (lock != null && lock.isHeld()) lock.release();
        }

        return result;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.CANCELLED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) downloadedIntent.putExtras(requestIntent.getExtras());
        downloadedIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) errorIntent.putExtras(requestIntent.getExtras());
        errorIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev546104.app969775.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be inside DownloadManager.download; the flags make it stop at its
        // next progress report.
        cancelled = true;
        if (tracker != null)
            tracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // get parameters from intent
        fromUri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");
        // 0 means the request carried no timestamp.
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app969775.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimetypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app969775.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing destination is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app969775.extra.OVERWRITE", true);

        // check required parameters
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimetypes, overwrite, intent);

        // A cancel wins over a result: even if downloadFile returned a file, only CANCELLED is
        // broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here means downloadFile already sent ERROR, so nothing more is broadcast.
        if (file != null) {
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.mivorio.dev546104.app969775.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                boolean timestampOk;
                // CANCEL is handled here on the main thread because the worker thread is busy with
                // the running download.
                if (action.equals("com.mivorio.dev546104.app969775.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.mivorio.dev546104.app969775.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.mivorio.dev546104.app969775.extra.TIMESTAMP", 0);
                    // With the current request stamped 100, a cancel stamped 90 is ignored, while
                    // 100, 120 or an unstamped cancel applies.
                    timestampOk = ts == 0 || timestamp == 0 || ts >= timestamp;
                    // A cancel without FROM_URI stops whatever is running; otherwise its non-empty
                    // URI must equal the current fromUri.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOk)) {
                        cancelled = true;
                        if (tracker != null) {
                            tracker.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadManager callbacks into PROGRESS broadcasts and passes the cancel flag back to
     * it.
     */
    final class ProgressTracker implements DownloadManager.ProgressListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;

        ProgressTracker(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // The larger of 5% of the total and 2 MiB: 100,000,000 bytes gives 5,000,000-byte
            // chunks, and 10,000,000 bytes gives 2,097,152. The same 2 MiB floor applies while
            // totalBytes is still 0.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        /**
         * @return true if cancelled
         */
        @Override
        public final boolean reportProgress(long bytesTransferred) {
            // Once cancelled, no more PROGRESS is sent, and returning true asks DownloadManager to
            // stop.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev546104.app969775.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    progressIntent.putExtras(requestIntent.getExtras());
                progressIntent.putExtra("com.mivorio.dev546104.app969775.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev546104.app969775.extra.PROGRESS_BYTES", bytesTransferred);
                progressIntent.putExtra("com.mivorio.dev546104.app969775.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by getChunkSize and sent as the TOTAL_BYTES extra.
            this.totalBytes = totalBytes;
        }
    }
}

/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the caller's extras. onStartCommand runs on the main thread
 * before each intent is queued: it picks out CANCEL intents and raises the cancel flags when the
 * request matches the download in progress, which fromUri and timestamp record. onHandleIntent
 * reads the request extras and calls downloadFile, which holds a Wi-Fi lock and passes a
 * ProgressListener to DownloadUtils.download; onHandleIntent then sends CANCELLED or DOWNLOADED,
 * while I/O errors are reported from downloadFile itself. The cancel flag is reset at the start of
 * each download.
 */
package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so onStartCommand and onDestroy reach the listener of the
     * download that is running.
     */
    ProgressListener listener;
    /**
     * Request timestamp of the current download, written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile long timestamp;
    /**
     * Set by onStartCommand or onDestroy and checked by onHandleIntent after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Source URI of the current download, compared against the URI in CANCEL intents.
     */
    private volatile String fromUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurred,
     * the latter already reported as ERROR. With overwriteExisting false and an existing target it
     * returns at once, with no download and no broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);

        // A directory target gets a file name guessed from the URI alone, since no
        // Content-Disposition or MIME type is passed.
        if (toFile.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        if (!overwriteExisting && toFile.exists())
            return toFile;

        // The lock keeps Wi-Fi active for the length of the transfer.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex)
                {
                    // Acquiring can be unsupported; the download then goes ahead without the lock.
                    ex.printStackTrace();
                }
            }

            String toPathNormalized = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.lorlavio.tflow.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras are copied first so receivers can match the broadcast to their
            // request; FROM_URI and TO_PATH then overwrite any keys of the same name.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", fromUri);
            intent.putExtra("com.lorlavio.tflow.extra.TO_PATH", toPathNormalized);
            broadcastManager.sendBroadcast(intent);

            // A new listener per download, given a copy of the request intent; its flag is what a
            // cancel sets while this call runs.
            DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener = new ProgressListener(fromUri, new Intent(originalIntent)));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            sendErrorBroadcast(fromUri, ex.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return toFile;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorlavio.tflow.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorlavio.tflow.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        // Destruction of the service counts as a cancel for the running download.
        if (listener != null) listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL has done its work in onStartCommand.
        if ("com.lorlavio.tflow.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset per intent so a cancel aimed at the previous download does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.lorlavio.tflow.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lorlavio.tflow.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lorlavio.tflow.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lorlavio.tflow.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.lorlavio.tflow.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

        // Checked after the download returns, so a cancel takes precedence over DOWNLOADED even if
        // the transfer completed.
        if (cancelled)
        {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Null here can only come from an IOException, already reported as ERROR; a file kept
        // without downloading still counts as DOWNLOADED.
        if (toFile != null)
        {
            String fromUriNormalized = fromUri;
            String toPathNormalized = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorlavio.tflow.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", fromUriNormalized);
            broadcastIntent.putExtra("com.lorlavio.tflow.extra.TO_PATH", toPathNormalized);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.lorlavio.tflow.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.lorlavio.tflow.extra.TIMESTAMP", 0);

                // a cancel request older than the running download is ignored
                boolean cancel = true;
                // A 0 on either side means no timestamp, so the age check is skipped; a cancel
                // stamped 1000 against a running download stamped 1500 gives cancel false.
                if (timestamp != 0 && this.timestamp != 0)
                    cancel = timestamp >= this.timestamp;

                // A null URI cancels whatever is running; an empty URI, a different URI or an
                // older request leaves the flags alone.
                if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.fromUri) || !cancel))
                    return super.onStartCommand(intent, flags, startId);

                // The running download stops, reports CANCELLED from onHandleIntent, and the
                // queued ones still run.
                cancelled = true;
                if (listener != null) listener.cancelled = true;
            }
        }

        // Every intent, CANCEL included, is still queued; onHandleIntent drops the CANCEL ones.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns byte counts from DownloadUtils into PROGRESS broadcasts and hands the cancel flag back
     * on each call.
     */
    private final class ProgressListener implements DownloadUtils.ProgressCallback
    {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressIntervalBytes()
        {
            // Five percent of the total, at least 2 MiB: 100,000,000 bytes gives 5,000,000, while
            // 10,000,000 gives 500,000, so 2,097,152 is used instead.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long valueBytes)
        {
            // Once cancelled, no more progress is broadcast and true is returned.
            if (!cancelled)
            {
                FileDownloader fileDownloader = FileDownloader.this;
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent intent = new Intent();
                intent.setAction("com.lorlavio.tflow.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorlavio.tflow.extra.PROGRESS_BYTES", valueBytes);
                intent.putExtra("com.lorlavio.tflow.extra.TOTAL_BYTES", totalBytes);
                fileDownloader.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}

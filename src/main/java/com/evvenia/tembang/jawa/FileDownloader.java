/*
 * Queued worker that fetches one URL at a time over HttpURLConnection into the file at TO_PATH.
 * Each step is reported as a local broadcast that carries all of the request's extras. Cancels
 * travel the same queue, but onStartCommand first marks them in cancelledUrls on the main thread,
 * so the worker sees them between buffers or before a queued download starts. A download sends
 * DOWNLOADING, then PROGRESS broadcasts, then DOWNLOADED, CANCELLED or ERROR. One cancelled before
 * it starts sends only CANCELLED.
 */
package com.evvenia.tembang.jawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File downloader
 *
 * Downloads URLs to files one at a time, and reports by local broadcast.
 *
 */

public class FileDownloader extends IntentService
{
    // URLs whose download is to be cancelled
    private final Set<String> cancelledUrls = ConcurrentHashMap.newKeySet();

    /**
     * File downloader constructor
     */
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * On start command
     * <p>A cancel is marked at once, so that it reaches a running download.</p>
     * @param intent Intent Download or cancel request
     * @param flags int The flags in the intent
     * @param startId int The start ID of the intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs before the intent is queued, so a running download sees the mark at once; the
        // CANCEL intent itself still goes through the queue.
        if ("com.example.tembang.jawa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUrls.add(intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI"));
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast a download result with the request's extras
     * @param action String Broadcast action
     * @param request Intent Download request
     * @return Intent The broadcast, to add extras to
     */
    private Intent answer(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra means each result carries FROM_URI, TO_PATH and whatever
        // else the request held.
        intent.putExtras(request);
        return intent;
    }

    /**
     * Send a broadcast
     * @param intent Intent
     */
    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Handle a request on the worker thread
     * @param intent Intent Download or cancel request
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra("com.example.tembang.jawa.extra.FROM_URI");
        // a cancel that reached no download expires here
        if ("com.example.tembang.jawa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // When the queued CANCEL reaches the worker, its mark is cleared if no download used
            // it up, so it cannot cancel a later request for the same URL. With a cancel queued
            // before a download of u, the cancel clears its mark and the download still runs.
            cancelledUrls.remove(uri);
            return;
        }
        // A download queued before its cancel finds the mark here, uses it up and reports
        // CANCELLED without touching the network or the file.
        if (cancelledUrls.remove(uri)) {
            send(answer("com.example.tembang.jawa.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra("com.example.tembang.jawa.extra.TO_PATH"));
        // created marks when the output file may have been opened; only after that is the file
        // deleted on error, so an existing file refused below stays intact.
        boolean created = false;
        boolean cancelled = false;
        send(answer("com.example.tembang.jawa.FileDownloader.broadcast.DOWNLOADING", intent));
        try {
            // Without OVERWRITE an existing file is an error, and the file stays untouched because
            // created is still false.
            if (file.exists() && !intent.getBooleanExtra("com.example.tembang.jawa.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + file.getPath());
            }
            HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
            try {
                String accept = intent.getStringExtra("com.example.tembang.jawa.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 fails; a 404 gives a message starting "HTTP 404".
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // refuse unacceptable types, parameters aside
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.tembang.jawa.extra.UNACCEPTABLE_MIME_TYPES"
                );
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable type: " + type);
                }
                // An unknown length of -1 is reported as a total of 0.
                long total = Math.max(connection.getContentLengthLong(), 0);
                // Set just before the streams open, so any error from here on deletes whatever
                // this download may have written.
                created = true;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long progress = 0;
                    long lastReport = 0;
                    int n;
                    // cancelled is tested before each read, so a cancel stops the loop right after
                    // the current buffer is written.
                    while (!cancelled && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        progress += n;
                        // report now and then, not for every buffer
                        long now = System.currentTimeMillis();
                        // PROGRESS goes out at most once every 250 ms, and the first buffer always
                        // reports because lastReport starts at 0. Data arriving within 250 ms of
                        // the last report sends no final PROGRESS, so completion is known only
                        // from DOWNLOADED.
                        if (now - lastReport >= 250) {
                            lastReport = now;
                            Intent progressIntent = answer("com.example.tembang.jawa.FileDownloader.broadcast.PROGRESS", intent);
                            progressIntent.putExtra("com.example.tembang.jawa.extra.PROGRESS_BYTES", progress);
                            progressIntent.putExtra("com.example.tembang.jawa.extra.TOTAL_BYTES", total);
                            send(progressIntent);
                        }
                        // Picks up a mark that onStartCommand set while this download was running,
                        // and clears it.
                        cancelled = cancelledUrls.remove(uri);
                    }
                }
            } finally {
                // disconnect runs on every path, including thrown errors.
                connection.disconnect();
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                send(answer("com.example.tembang.jawa.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            send(answer("com.example.tembang.jawa.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            // no partial file is left
            if (created) file.delete();
            Intent error = answer("com.example.tembang.jawa.FileDownloader.broadcast.ERROR", intent);
            String message = e.getMessage();
            // Some exceptions carry no message; their toString is sent instead, so ERROR_MESSAGE
            // is never null.
            error.putExtra("com.example.tembang.jawa.extra.ERROR_MESSAGE", (message != null) ? message : e.toString());
            send(error);
        }
    }
}

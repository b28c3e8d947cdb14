/*
 * IntentService queues requests, which are intents without an action. A CANCEL intent is recorded
 * at once in onStartCommand, keyed by FROM_URI with its TIMESTAMP. Any request whose own TIMESTAMP
 * is not later than that time counts as cancelled, checked before it starts and between buffers
 * while it runs. Data goes to TO_PATH plus ".part" and is renamed onto TO_PATH only when complete,
 * so TO_PATH never holds a half-written file. Receivers match on the BROADCAST prefix plus the
 * event name.
 */
package com.calralix.ins;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast
 * carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...).
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.calralix.ins.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.calralix.ins.FileDownloader.broadcast.";

    /** The time of the last cancel of each URI; requests made before it are cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, not behind the running download; its queued copy does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without a TIMESTAMP, the cancel takes the current time and so covers every request
            // already made for that uri.
            cancelTimes.put(intent.getStringExtra("com.calralix.ins.extra.FROM_URI"),
                    intent.getLongExtra("com.calralix.ins.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra("com.calralix.ins.extra.FROM_URI"));
        // Example: a cancel stamped 1000 cancels requests stamped 1000 or 900 but not 1200; a
        // request without TIMESTAMP counts as 0, so any cancel of its uri cancels it.
        return cancelled != null && cancelled >= request.getLongExtra("com.calralix.ins.extra.TIMESTAMP", 0);
    }

    private void send(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with an action, such as each CANCEL's queued copy, are skipped; only plain
        // requests download.
        if (request == null || request.getAction() != null) return;
        if (isCancelled(request)) {
            send("CANCELLED", request);
            return;
        }
        final File target = new File(request.getStringExtra("com.calralix.ins.extra.TO_PATH"));
        final File part = new File(target.getPath() + ".part");
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.calralix.ins.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.calralix.ins.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status but 200 becomes an ERROR whose message holds the code and the reason.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.calralix.ins.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length; TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel is polled before each write, so it stops the copy before the next
                    // buffer is saved.
                    if (isCancelled(request)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is sent about twice a second at most; the first buffer always
                    // reports, because lastReport starts at 0.
                    if (System.currentTimeMillis() - lastReport > 500) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = new Intent(request);
                        progress.putExtra("com.calralix.ins.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.calralix.ins.extra.TOTAL_BYTES", total);
                        send("PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that broke the loop, or one that came after the last byte, discards the
            // part file instead of renaming it.
            if (isCancelled(request)) {
                part.delete();
                send("CANCELLED", request);
            } else if (part.renameTo(target)) {
                send("DOWNLOADED", request);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any I/O failure removes the partial file and sends ERROR with the exception's
            // message added to the request's extras.
            part.delete();
            Intent error = new Intent(request);
            error.putExtra("com.calralix.ins.extra.ERROR_MESSAGE", e.getMessage());
            send("ERROR", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

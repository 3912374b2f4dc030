/*
 * Runs each download on the IntentService's single worker thread, in arrival order, while
 * onStartCommand runs on the main thread as each request arrives, so a cancel is recorded at once
 * in the shared cancelled set. A download broadcasts DOWNLOADING, then PROGRESS reports, then ends
 * with DOWNLOADED, CANCELLED or ERROR; a request cancelled before its turn sends only CANCELLED.
 */
package com.drarevio.svip;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH through a part file, one request at a time, and reports each
 * step as a local broadcast echoing AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, so FROM_URI travels as com.drarevio.svip.extra.FROM_URI.
     */
    private static final String EXTRA = "com.drarevio.svip.extra.";

    /**
     * Addresses whose downloads queued so far are cancelled. A CANCEL request also joins the
     * queue, and removes its address when its turn comes, after every download queued before it.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Called on the main thread as each intent arrives, before it waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A running download sees the cancel at its next block of data.
        if (intent != null && "com.drarevio.svip.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A download request has no action; any intent with one, such as CANCEL, only drops its
        // address from the set, so later requests for it download again.
        if (intent.getAction() != null) {
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Bytes go to the part file, which takes the TO_PATH name only once complete.
        File part = new File(toPath + ".part");
        try {
            if (cancelled.contains(fromUri))
                throw new IOException("cancelled");
            send(reply("DOWNLOADING", intent));
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut and case lowered, so audio/MPEG; charset=x is checked as
                // audio/mpeg; list entries must be in that form.
                if (type != null && refused != null && refused.contains(type.replaceFirst(";.*", "").trim().toLowerCase()))
                    throw new IOException(fromUri + ": unacceptable type " + type);
                // -1 when the server sends no length; it is reported as TOTAL_BYTES unchanged.
                long total = connection.getContentLength();
                // reported starts at 0, so the first block always sends a report.
                long done = 0, reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        if (cancelled.contains(fromUri))
                            throw new IOException("cancelled");
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second, and one at the end.
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            send(progress(intent, done, total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Final report with the full count, even within 500 ms of the last one.
                send(progress(intent, done, total));
            } finally {
                connection.disconnect();
            }
            // A cancel that arrives after the last block still discards the file; a failed rename
            // is an error.
            if (cancelled.contains(fromUri) || !part.renameTo(new File(toPath)))
                throw new IOException(toPath + ": not written");
            Intent downloaded = reply("DOWNLOADED", intent);
            // Only DOWNLOADED carries the autoplay flag and intent, copied from the request.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException ex) {
            // The part file is removed on every caught failure.
            part.delete();
            // Membership decides: any failure while the address is cancelled is reported as
            // CANCELLED, not ERROR.
            if (cancelled.contains(fromUri)) {
                send(reply("CANCELLED", intent));
            } else {
                Intent error = reply("ERROR", intent);
                error.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage());
                send(error);
            }
        }
    }

    private static Intent progress(Intent request, long done, long total) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        return intent;
    }

    /**
     * Echoes the request's three addressing extras so receivers can match a broadcast to its
     * request.
     */
    private static Intent reply(String what, Intent request) {
        Intent intent = new Intent("com.drarevio.svip.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * Reaches only receivers registered with this app's LocalBroadcastManager.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

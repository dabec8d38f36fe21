/*
 * Takes download requests as start intents and works through them on one IntentService worker
 * thread, so each download holds up the next. Cancelling spans both threads: onStartCommand on the
 * main thread records urls in pending and marks them in cancelled, and the worker checks cancelled
 * between chunks. Each download streams into a .part file beside the target and is renamed only
 * after the whole body has arrived. Every outcome is broadcast in the default category with
 * FROM_URI and TO_PATH, so a receiver can match it to its request.
 */
package com.sylarel.lasersounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED (after a CANCEL for that url) or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    /**
     * Sent with FROM_URI naming the url to stop. A url that is not pending is ignored.
     */
    public static final String ACTION_CANCEL = "com.sylarel.lasersounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.sylarel.lasersounds.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.sylarel.lasersounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.sylarel.lasersounds.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.sylarel.lasersounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.sylarel.lasersounds.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.sylarel.lasersounds.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sylarel.lasersounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.sylarel.lasersounds.extra.ERROR_MESSAGE";
    /**
     * Applies to connecting and, separately, to each read, not to the download as a whole.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Urls queued or downloading, and those of them that a CANCEL asked to stop. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Both sets are touched from the main thread and the worker thread, which is why they use
     * synchronized wrappers.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is taken here on the main thread, as the download it stops holds the worker thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Only a url that is already queued or downloading can be marked, so a cancel that
                // arrives first does not block a later request for it.
                if (pending.contains(url)) cancelled.add(url);
            } else if (url != null) {
                pending.add(url);
            }
        }
        // The cancel intent is also queued to the worker, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        try {
            download(intent, from, to);
        } catch (IOException e) {
            Intent error = broadcast("ERROR", from, to);
            error.putExtra(EXTRA_ERROR_MESSAGE, "Unable to download " + from + ": " + e.getMessage());
            sendBroadcast(error);
        } finally {
            // Clearing both sets whatever the outcome lets the same url be requested and cancelled
            // again later.
            pending.remove(from);
            cancelled.remove(from);
        }
    }

    private void download(Intent intent, String from, String to) throws IOException {
        File file = new File(to);
        // An existing target is reported as DOWNLOADED without any network traffic unless
        // OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendDownloaded(intent, from, to);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        File part = new File(to + ".part");
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code but 200, such as 206 or 404, becomes ERROR with the code in the message.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            String type = connection.getContentType();
            // Parameters and case are dropped before comparing, so "Text/HTML; charset=utf-8"
            // becomes "text/html". A missing header becomes "", so listing "" rejects responses
            // that have no type.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((refused != null) && refused.contains(type)) throw new IOException("unacceptable type " + type);

            // DOWNLOADING goes out only after both the status and the type checks have passed.
            sendBroadcast(broadcast("DOWNLOADING", from, to));
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The flag is checked only after a chunk has been read, so a cancel takes
                        // effect within the next 8192 bytes, and a body that ends first completes
                        // normally.
                        if (cancelled.contains(from)) {
                            out.close();
                            // The partial file is removed and CANCELLED is sent instead of
                            // DOWNLOADED or ERROR. The outer finally blocks still close the input
                            // and disconnect.
                            part.delete();
                            sendBroadcast(broadcast("CANCELLED", from, to));
                            return;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The rename happens only after both streams are closed, and a failed rename reaches
            // the caller as ERROR through the IOException.
            if (!part.renameTo(file)) throw new IOException("unable to write " + to);
            sendDownloaded(intent, from, to);
        } finally {
            // After a successful rename the .part file is already gone and this does nothing. On
            // any failure it removes whatever was written.
            part.delete();
            connection.disconnect();
        }
    }

    private void sendDownloaded(Intent request, String from, String to) {
        Intent done = broadcast("DOWNLOADED", from, to);
        // AUTOPLAY is copied unchanged from the request and defaults to false.
        done.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(done);
    }

    private static Intent broadcast(String what, String from, String to) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        return intent;
    }
}

/*
 * Runs as an IntentService. Each start intent is queued and handled in order on one worker thread,
 * where onHandleIntent checks the target file, calls download to fetch the URI over HTTP and write
 * it, and broadcasts the outcome to this app's own package. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets the shared volatile flag and disconnects the shared
 * connection, so the worker's copy loop ends. currentUri, cancelled and connection are the state
 * the two threads share, and onHandleIntent resets them for every download.
 */
package com.mivorio.dev245803.app307233;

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
import java.util.Locale;

/**
 * Downloads files one after another, in the order they were asked for. Each request names the
 * URI and the exact path to write; the outcome is broadcast (DOWNLOADING when the transfer starts,
 * then DOWNLOADED, CANCELLED or ERROR). A CANCEL request stops the running download at once.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app307233.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app307233.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app307233.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app307233.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app307233.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app307233.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app307233.extra.UNACCEPTABLE_MIME_TYPES";

    private static final int TIMEOUT = 30000; // ms to connect, and to wait for data

    // The running download, as seen by a CANCEL request on the main thread
    private volatile String currentUri;
    /**
     * Set by a CANCEL for the running URI. The copy loop and onHandleIntent read it, and it is
     * reset to false before each download.
     */
    private volatile boolean cancelled;
    /**
     * Published by download as soon as the connection is opened, so a cancel can disconnect it
     * even while it is still connecting or waiting for data.
     */
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel cannot wait in the queue behind the download it stops. It still goes through
        // the queue (and is ignored there), so the service stops only once the queue is empty.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Only the download in progress can be cancelled. A cancel for a URI still waiting in
            // the queue matches nothing here, so that download still runs when its turn comes.
            if (uri.equals(currentUri)) {
                // The flag is set before the disconnect, so the IOException a disconnect can cause
                // on the worker is already treated as a cancel when onHandleIntent sees it.
                cancelled = true;
                HttpURLConnection running = connection;
                if (running != null) {
                    running.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        // An existing file is kept unless the request allows overwriting. In that case the ERROR
        // broadcast carries the message but no path.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_ERROR, uri, null, "File exists: " + path);
            return;
        }
        // Both values are set before the transfer starts, so a cancel that arrives while
        // connecting already matches this URI. Resetting the flag also drops any cancel left over
        // from the previous download.
        cancelled = false;
        currentUri = uri;
        try {
            download(intent, uri, path);
        } catch (IOException e) {
            // After a cancel, an exception is the expected result of the disconnect, so control
            // falls through to the CANCELLED branch. Otherwise the partial file is deleted and
            // ERROR is sent with the exception's message.
            if (!cancelled) {
                file.delete();
                broadcast(BROADCAST_ERROR, uri, null, e.getMessage());
                return;
            }
        } finally {
            // Cleared on every outcome, so a late cancel for this URI matches nothing while the
            // queue moves on.
            currentUri = null;
            connection = null;
        }
        // A cancel can also end the loop quietly between two reads, with no exception. Either way
        // the partial file is removed and CANCELLED is reported.
        if (cancelled) {
            file.delete();
            broadcast(BROADCAST_CANCELLED, uri, null, null);
        } else {
            Intent done = reply(BROADCAST_DOWNLOADED, uri, path);
            // Only the DOWNLOADED reply carries back the request's autoplay flag; it defaults to
            // false when the request had none.
            done.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            sendBroadcast(done);
        }
    }

    /**
     * Writes the URI's content to the path, unless the response is not OK or its content type is
     * unacceptable. It stops early when cancelled.
     */
    private void download(Intent intent, String uri, String path) throws IOException {
        File file = new File(path);
        HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
        connection = http;
        try {
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            // The Accept header is taken as given in the request's extra.
            http.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = http.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, trimmed and lowercased, so
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg". A response with no content type
            // always passes. A request must carry the unacceptable list whenever the server sends
            // a type.
            if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // DOWNLOADING, with the path, is sent only after the status and type checks pass and
            // just before the file is created.
            broadcast(BROADCAST_DOWNLOADING, uri, path, null);
            file.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read of up to 8192 bytes, so a cancel stops the
                // copy within one buffer even when the disconnect does not interrupt the read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Every reply names this app's package and the default category, and always carries the
     * requested URI. The path is added only when one is given.
     */
    private Intent reply(String action, String uri, String path) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        if (path != null) {
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        }
        return intent;
    }

    /**
     * The message is added only when given. The ERROR broadcasts carry it; the other outcomes do
     * not.
     */
    private void broadcast(String action, String uri, String path, String message) {
        Intent intent = reply(action, uri, path);
        if (message != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }
        sendBroadcast(intent);
    }
}

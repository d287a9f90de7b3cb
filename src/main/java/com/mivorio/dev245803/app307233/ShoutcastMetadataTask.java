/*
 * Fetches and parses a Shoutcast v1 status page on a worker thread and hands the result to a
 * MetadataCallback on the main thread. doInBackground builds the page URL from the stream URL,
 * read collects the whole body as UTF-8 text, and parse turns that text into a ShoutcastMetadata.
 * Every failure the code catches gives the shared empty instance, so the callback receives a
 * value, never null.
 */
package com.mivorio.dev245803.app307233;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast v1 station's status page, /7.html on the host and port of the stream URL it
 * is given, in the background and hands the status to its callback on the main thread: the empty
 * metadata when the page cannot be read.
 */
class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * Applies both to connecting and to each read, so a server that stays silent ends a wait after
     * ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /** Receives the station's status. */
    interface MetadataCallback {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final MetadataCallback callback;

    ShoutcastMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Shoutcast v1 servers give the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any answer other than 200 counts as no status.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastMetadata.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE inside HTML tags; the song title may hold commas.
     */
    private static ShoutcastMetadata parse(String page) {
        // Html.fromHtml drops the tags. The split limit of 7 keeps commas in the last field, so
        // "12,1,40,100,9,128,Band, The - Song" gives the title "Band, The - Song"; fewer than
        // seven fields means the text is not a status line.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        try {
            return new ShoutcastMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // A field that is not a whole number, such as an empty field, gives the empty status
            // rather than a partial one.
            return ShoutcastMetadata.empty();
        }
    }
}

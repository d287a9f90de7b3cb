/*
 * Looks up the artist, album and year tags of a remote audio file on a worker thread and passes
 * them to a TagsCallback. AsyncTask runs doInBackground off the main thread, then runs
 * onPostExecute with its result on the main thread, so the callback gets either the tags or null.
 */
package com.mivorio.dev245803.app307233;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL in the background; the callback gets them on the
 * main thread.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackTags> {
    private final TagsCallback callback;

    RemoteTrackInfoTask(TagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... uris) {
        // Only the first URL is read, and the empty header map adds no request headers. The
        // retriever is released in finally on both the success path and the failure path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTagsLoaded(tags);
    }
}

/*
 * Runs on a TrackInfoTask worker. doInBackground takes the first asset descriptor, points a
 * MediaMetadataRetriever at its slice of the package file and reads the tags. onPostExecute hands
 * the result, or null on failure, to the callback. The task closes the descriptor passed in,
 * whether reading succeeds or not.
 */
package com.mivorio.dev245803.app307233;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets in the background, and closes the
 * file; the callback gets them on the main thread.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TagsCallback callback;

    AssetTrackInfoTask(TagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor covers a region inside
            // the package file, not a whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
            try {
                file.close();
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

/*
 * Callback through which the tag lookup tasks hand their result to a screen on the main thread.
 */
package com.mivorio.dev245803.app307233;

/**
 * Receives a file's tags from AssetTrackInfoTask or RemoteTrackInfoTask; null when the file could
 * not be read.
 */
interface TagsCallback {
    void onTagsLoaded(TrackTags tags);
}

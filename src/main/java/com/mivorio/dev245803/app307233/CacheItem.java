/*
 * Holds one cache entry's state, download progress, file path and saved flag. The fields are
 * package-private, so classes in this package write them directly, while outside code only reads
 * the state and whether the file is saved.
 */
package com.mivorio.dev245803.app307233;

/**
 * One item of the audio cache: its status, download progress, file path and whether the file is
 * saved. AudioCacheMap changes it.
 */
public class CacheItem {

    /**
     * The status of an item. The names travel in broadcasts, so they must not change.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    CacheState state = CacheState.NONE;
    int progress;
    String path = "";
    boolean fileSaved;

    /**
     * An item with no status, progress, path or saved file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    public boolean isCached() {
        return fileSaved;
    }
}

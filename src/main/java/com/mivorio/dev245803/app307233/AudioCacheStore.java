/*
 * Defines the cache operations its users call, implemented by AudioCacheMap. Items are keyed by
 * URI string, and setStatus is the change a StatusListener hears of.
 */
package com.mivorio.dev245803.app307233;

import com.mivorio.dev245803.app307233.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one item per URI, with its status, download progress,
 * file path and whether the file is saved.
 */
public interface AudioCacheStore {

    /**
     * Told of every status change of an item.
     */
    interface StatusListener {
        void setStatus(String uri, CacheState status);
    }

    String getDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean hasFile(String uri);

    void setFileSaved(String uri, boolean saved);

    void setProgress(String uri, int progress);

    CacheState getStatus(String uri);

    void setStatus(String uri, CacheState status);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setPath(String uri, String path);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Returns a new path on each call without recording it; setPath is what stores a path for a
     * URI.
     */
    String generatePath(String uri);

    void setListener(StatusListener listener);
}

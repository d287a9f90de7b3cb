/*
 * Holds one reading of a Shoutcast v1 station's status as ShoutcastMetadataTask parses it from the
 * status page: six numbers and the current song title.
 */
package com.mivorio.dev245803.app307233;

/**
 * A Shoutcast v1 station's status, as its status page (/7.html) gives it.
 */
final class ShoutcastMetadata {
    /**
     * All zeros and an empty title. A real reading can hold the same values, for example a station
     * with no listeners, so callers tell a failed read apart by comparing with empty() by
     * identity, not by the values.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status could be read"; compare it by identity. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** 1 while the station is on the air, 0 otherwise. */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    /** In kbit/s. */
    int getBitrate() {
        return bitrate;
    }
}

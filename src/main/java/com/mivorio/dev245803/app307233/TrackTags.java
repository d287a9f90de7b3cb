/*
 * Holds the artist, album and year tags read from an audio file, which the track info lookups pass
 * to their callback.
 */
package com.mivorio.dev245803.app307233;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows; a tag the file lacks is null.
 */
final class TrackTags {
    private final String artist;
    private final String album;
    private final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the file the retriever was given. */
    static TrackTags read(MediaMetadataRetriever retriever) {
        // Each tag is read as text, and extractMetadata gives null for a key the file lacks, so
        // any of the three fields can be null.
        return new TrackTags(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}

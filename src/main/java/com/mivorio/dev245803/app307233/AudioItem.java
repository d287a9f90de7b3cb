/*
 * Holds an immutable track description: URI, display texts, optional tags, and a SourceType that
 * decides whether the track is cached, shared or opened from assets. Identity is isSameAs, which
 * compares only the kind and the URI; equals is left as Object's. The parcel form writes the seven
 * fields in constructor order and reads them back the same way, with the kind sent as its enum
 * name.
 */
package com.mivorio.dev245803.app307233;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from and what the screens show about it. It is
 * Parcelable, as it travels in Bundles and Intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source a track plays from. The lower-case names are the values of the track
     * types arrays: a live stream, an asset of the app, a remote file, or a remote playlist that
     * the managers replace by the streams it lists.
     */
    public enum SourceType {
        STREAM, ASSET, FILE, PLAYLIST;

        /** True for a live stream, which has no end and nothing to download. */
        public boolean isStream() {
            return this == STREAM;
        }

        /** The kind named by a track types array value, e.g. "stream". */
        static SourceType fromName(String name) {
            // Trimming and upper-casing in the US locale let " Stream " match STREAM whatever the
            // device locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** The item nothing plays from: it is the same as no other item. */
    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.STREAM);

    private final String uri;
    private final String title;
    private final String description;
    private final SourceType sourceType;
    private final String artist;
    private final String album;
    private final String year;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        // The short form leaves artist, album and year null.
        this(uri, title, description, sourceType, null, null, null);
    }

    public AudioItem(String uri, String title, String description, SourceType sourceType,
            String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both name the same source. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check covers two nulls; a null a with a non-null b gives false, and so does
        // a non-null a with a null b, through isSameAs.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    /** Same source: the same kind and the same URI. */
    public boolean isSameAs(AudioItem other) {
        // The kind is compared first; a null URI equals only another null URI, so no
        // NullPointerException arises.
        return (other != null) && (sourceType == other.sourceType)
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /** Only remote files can be downloaded to the cache: streams have no end, assets are local. */
    public boolean isCacheable() {
        return sourceType == SourceType.FILE;
    }

    /** The URI is worth sharing when others can open it: a stream or a remote file. */
    public boolean isUriShared() {
        return (sourceType == SourceType.STREAM) || (sourceType == SourceType.FILE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in createFromParcel exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The kind goes by enum name and is read back with SourceType.valueOf; name() needs a
        // non-null kind.
        dest.writeString(sourceType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads come in the order writeToParcel
            // wrote them: uri, title, description, kind, artist, album, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Keeps one mutable CacheItem per URI in a HashMap, plus the directory for downloaded files.
 * Setters create the item on first use through add, while getters fall back to CacheItem.empty(),
 * so a lookup never inserts. Only setStatus calls the listener. writeTo/readFrom and the
 * Parcelable pair write the same fields in the same order, and each reader must match its writer
 * exactly. The listener is never written, so a map read back has none until setListener.
 */
package com.mivorio.dev245803.app307233;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev245803.app307233.CacheItem.CacheState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: its items by URI and the directory their files go to. Every status change is
 * told to the listener. The map travels in intents (to AudioCacheSaver, back from
 * AudioCacheLoader) without its listener, and is written to a cache file in a format of its own.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared empty map. Nobody may change it or set its listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A HashMap's iteration order is unspecified, so items may be written in a different order on
     * each save; readers key them by URI and do not depend on the order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private String directory;
    private StatusListener listener;

    public AudioCacheMap() {
        // Android points java.io.tmpdir at the app's cache directory, so no Context is needed.
        directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The item of the URI, added with no status if the map has none yet.
     */
    private CacheItem add(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives the shared empty item instead of null, so hasFile, getStatus and
        // getPath work on unknown URIs without adding them.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean hasFile(String uri) {
        return getItem(uri).fileSaved;
    }

    @Override
    public void setFileSaved(String uri, boolean saved) {
        add(uri).fileSaved = saved;
    }

    @Override
    public void setProgress(String uri, int progress) {
        add(uri).progress = progress;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        add(uri).state = status;
        if (listener != null) {
            listener.setStatus(uri, status);
        }
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        add(uri).progress = progress;
        // The progress is stored before setStatus, so a listener called from there that reads the
        // item sees the new progress.
        setStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        add(uri).path = path;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        // Only the last path component is kept; for a generated path that is the random name plus
        // its extension.
        return new File(getPath(uri)).getName();
    }

    /**
     * A new path in the directory for the URI's file; it keeps the URI's file extension. The path
     * is not stored.
     */
    @Override
    public String generatePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // Example: a URI ending in song.mp3 gives a random UUID name followed by .mp3; when no
        // extension is found, the name is the bare UUID.
        String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
        return new File(directory, name).getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the directory and the items for readFrom.
     */
    void writeTo(DataOutput out) throws IOException {
        out.writeUTF(directory);
        // The count goes before the entries so that readFrom knows how many to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The state is written by enum name, so renaming a CacheState constant makes older
            // files fail in valueOf.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.fileSaved);
        }
    }

    /**
     * Reads a map written by writeTo.
     */
    static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.directory = in.readUTF();
        // A count of zero or below reads no items.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.add(in.readUTF());
            // valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
            // catches as an unreadable file.
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.fileSaved = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            // The boolean goes as an int, 1 or 0, and is read back as true when nonzero.
            dest.writeInt(item.fileSaved ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // The directory comes from the parcel and replaces the one the constructor derived on
            // this side.
            map.directory = source.readString();
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = map.add(source.readString());
                item.state = CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                item.path = source.readString();
                item.fileSaved = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

/*
 * Holds an unmodifiable list of AudioItem tracks together with mutable play state: the current
 * index, the advance, shuffle and repeat modes, and the service's player state. previous and
 * advance move the index according to those modes. Builder makes playlists from string-array
 * resources, PlaylistBuilder replaces PLAYLIST entries with the streams listed in fetched PLS
 * files, and PlaylistLoader writes and reads a playlist as JSON in the app's private files. Every
 * construction happens inside a lock on Playlist.class, and prepare takes the same lock, so a
 * playlist built on a worker thread is fully visible to a thread that calls prepare afterwards.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a current track and the modes that choose the next one. The screens build
 * it from their resource arrays ({@link Builder}); the playlist managers replace its remote
 * playlist entries by the streams they list ({@link PlaylistBuilder}) and keep it in the app's
 * private files ({@link PlaylistLoader}).
 */
public class Playlist {

    /** Whether the playlist moves on by itself when a track ends, or only when asked. */
    public enum AdvanceMode {
        AUTOMATIC, MANUAL
    }

    /** Why the playlist moves on: the user asked for it, or the track ended. */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    private static final Random random = new Random();

    /** The base file path the screen gave, e.g. "Radio46021/radio_playlist_...". */
    private final String id;
    private final String name;
    private final String description;
    private final String author;
    private final String imageUrl;
    /**
     * Milliseconds since the epoch. A screen's playlist takes the time it was built.
     */
    private final long createdDate;
    /**
     * Null for screen playlists. Only a PlaylistBuilder or a loaded file sets it, and toJson
     * leaves it out when null.
     */
    private final AudioItem.SourceType trackType;
    /**
     * Only the screens' Builder sets an owner; expanded playlists carry null.
     */
    private final String ownerName;
    /**
     * An unmodifiable copy, so neither the builder's list nor a caller can change the tracks after
     * construction.
     */
    private final List<AudioItem> tracks;
    /**
     * The three modes can change after construction, and toJson saves them by name.
     */
    private AdvanceMode advanceMode;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    /**
     * Always either -1 (no current track) or a valid index into tracks; the constructor,
     * setCurrentIndex, previous and advance keep it so.
     */
    private int currentIndex;
    /**
     * Never written to JSON, so a loaded playlist always starts Stopped.
     */
    private AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private Playlist(String id, String name, String description, String author, String imageUrl,
            long createdDate, AudioItem.SourceType trackType, String ownerName, List<AudioItem> tracks,
            AdvanceMode advanceMode, ShuffleMode shuffleMode, RepeatMode repeatMode, int currentIndex) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.author = author;
        this.imageUrl = imageUrl;
        this.createdDate = createdDate;
        this.trackType = trackType;
        this.ownerName = ownerName;
        this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
        this.advanceMode = advanceMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        // An out-of-range index, such as 5 in a 3-track list, becomes -1 instead of failing the
        // construction.
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * True when an entry of the resource arrays is a playlist that must be fetched before it can
     * play (its type is "playlist").
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Stops at the shorter of the two arrays. An entry counts only when its type names
        // PLAYLIST and its file is not empty.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.SourceType.fromName(types[i]) == AudioItem.SourceType.PLAYLIST) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the playback service's. Those
     * playlists may have been built on a manager's worker thread; entering the lock the builders
     * build under makes all they wrote visible to this thread.
     */
    public static void prepare() {
        // This works only because every playlist is constructed inside this same lock; a playlist
        // constructed elsewhere without the lock would not be covered.
        synchronized (Playlist.class) {
            // Entering and leaving the lock is all that is needed.
        }
    }

    /** The tracks of the resource arrays, in order. */
    private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        // The files array sets the count. The titles, descriptions and types arrays must be at
        // least as long, or an ArrayIndexOutOfBoundsException ends the read.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.fromName(types[i])));
        }
        return items;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public AudioItem.SourceType getTrackType() {
        return trackType;
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    /** The folder part of the base file path, e.g. "Radio46021"; "" when it has none. */
    public String getFolder() {
        // For example, "a/b/c" gives "a/b", "x/list" gives "x", and an id without a slash gives
        // "".
        final int slash = id.lastIndexOf('/');
        return (slash < 0) ? "" : id.substring(0, slash);
    }

    public int getCount() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The URI of the track at the index, or null when there is none. */
    public String getTrackFile(int index) {
        return isValidIndex(index) ? tracks.get(index).getUri() : null;
    }

    /** The first index of a track with the same source, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matches by isSameAs, not by object identity.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index of a track with this URI, or -1. */
    public int indexOfFile(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Exact, case-sensitive match on the URI string.
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; -1 sets none, and an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // -1 passes only through the first test. In a 3-track list, 2 is taken, while 3 and -2
        // leave the index unchanged.
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even though currentIndex may also be -1, so no row counts as current when
        // no track is.
        return (index != -1) && (index == currentIndex);
    }

    /** A valid index whose track plays itself, i.e. is not a playlist entry. */
    public boolean isPlayableAt(int index) {
        return isValidIndex(index) && (tracks.get(index).getSourceType() != AudioItem.SourceType.PLAYLIST);
    }

    /** The current track, or null when none is. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public RepeatMode getRepeat() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** The playback service's state while this is its playlist; Stopped until then. */
    public AudioService.PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(AudioService.PlayerState playerState) {
        this.playerState = playerState;
    }

    /**
     * Steps back one track. Before the first track it goes round to the last when all tracks
     * repeat, and otherwise stays on the first.
     */
    public void previous() {
        // Shuffle is ignored here: stepping back is always by position.
        if (tracks.isEmpty()) {
            return;
        }
        // With 3 tracks: 2 goes to 1. 0 goes to 2 under ALL_TRACKS and otherwise stays 0. -1 (no
        // current track) is handled like 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? tracks.size() - 1 : 0;
        }
    }

    /**
     * Moves to the track to play next and tells whether there is one. A track that ended moves
     * the playlist on only in automatic advance mode, and stays current when it repeats. Shuffle
     * picks another track at random; otherwise the next one follows, and after the last comes
     * the first only when all tracks repeat.
     */
    public boolean advance(AdvanceType type) {
        final int count = tracks.size();
        if (count == 0) {
            return false;
        }
        // Only an automatic advance, when a track ends, is bound by the advance mode and by
        // one-track repeat. A MANUAL advance skips both, so an explicit next moves on even under
        // ONE_TRACK.
        if (type == AdvanceType.AUTOMATIC) {
            if (advanceMode == AdvanceMode.MANUAL) {
                return false;
            }
            // Returning true without moving replays the current track. With no current track, the
            // normal choice below runs instead.
            if ((repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
                return true;
            }
        }
        int next;
        // A single track never shuffles, so with one track shuffle acts as sequential, and
        // playback ends after that track unless all tracks repeat.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (count > 1)) {
            if (currentIndex == -1) {
                next = random.nextInt(count);
            } else {
                // Draws from count-1 values and skips past the current index, so the pick is
                // uniform over the other tracks. With 4 tracks and current index 1, the draws 0, 1
                // and 2 become 0, 2 and 3.
                next = random.nextInt(count - 1);
                if (next >= currentIndex) {
                    next++;
                }
            }
        } else {
            // Sequential: from -1 this gives 0, the first track. Past the last track it wraps to 0
            // only under ALL_TRACKS; otherwise it returns false and leaves the index unchanged.
            next = currentIndex + 1;
            if (next >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /** The very same playlist object: the service already plays this one. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** The same playlist, though it may since have been loaded or expanded again. */
    public boolean isSame(Playlist other) {
        // Compares only the ids (the base paths), so a reloaded or re-expanded copy still matches.
        // A null argument never matches.
        return (other != null) && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEquivalent(Playlist other) {
        // Sizes are compared first, so the loop can index both lists.
        if (!isSame(other) || (other.tracks.size() != tracks.size())) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes every field except playerState, saves enums by name, and stores the given save time
     * under "saved". fromJson reads the same keys, so a key renamed here must be renamed there
     * too.
     */
    private JSONObject toJson(long savedMillis) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("saved", savedMillis);
        json.put("id", id);
        // org.json's put removes the key when the value is null, so null texts are simply absent,
        // and the optString reads in fromJson return null for them again.
        json.put("name", name);
        json.put("description", description);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("createdDate", createdDate);
        // Left out when null; fromJson's optString then reads it back as null.
        if (trackType != null) {
            json.put("trackType", trackType.name());
        }
        json.put("owner", ownerName);
        json.put("advanceMode", advanceMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        final JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            final JSONObject item = new JSONObject();
            item.put("uri", track.getUri());
            item.put("title", track.getTitle());
            item.put("description", track.getDescription());
            item.put("type", track.getSourceType().name());
            item.put("artist", track.getArtist());
            item.put("album", track.getAlbum());
            item.put("year", track.getYear());
            items.put(item);
        }
        json.put("tracks", items);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Missing required keys (tracks, each track's uri and type, id, createdDate, the three
        // modes, currentIndex) throw JSONException. An unknown enum name throws
        // IllegalArgumentException from valueOf, and PlaylistLoader.build turns both into an
        // IOException.
        final JSONArray items = json.getJSONArray("tracks");
        final List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            tracks.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                    item.optString("description", null), AudioItem.SourceType.valueOf(item.getString("type")),
                    item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
        }
        final String trackType = json.optString("trackType", null);
        return new Playlist(json.getString("id"), json.optString("name", null), json.optString("description", null),
                json.optString("author", null), json.optString("imageUrl", null), json.getLong("createdDate"),
                (trackType == null) ? null : AudioItem.SourceType.valueOf(trackType), json.optString("owner", null),
                tracks, AdvanceMode.valueOf(json.getString("advanceMode")),
                ShuffleMode.valueOf(json.getString("shuffleMode")), RepeatMode.valueOf(json.getString("repeatMode")),
                json.getInt("currentIndex"));
    }

    /**
     * The screens' builder: a playlist of the tracks in their resource arrays, named by a base file
     * path whose folder holds the screen's assets.
     */
    public static class Builder {
        private String filebase;
        /**
         * Stays empty until setTracks is called, so a playlist built without it has no tracks.
         */
        private List<AudioItem> tracks = new ArrayList<AudioItem>();
        private AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private String ownerName;

        /** The tracks come with their own context, in setTracks. */
        public Builder(Context context) {
        }

        public Builder setFilebase(String filebase) {
            this.filebase = filebase;
            return this;
        }

        /** The tracks of the four string arrays: files, titles, descriptions and track types. */
        public Builder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            // Each call replaces the tracks instead of adding to them.
            tracks = readTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Builder setAdvanceMode(AdvanceMode advanceMode) {
            this.advanceMode = advanceMode;
            return this;
        }

        public Builder setShuffleMode(ShuffleMode shuffleMode) {
            this.shuffleMode = shuffleMode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode repeatMode) {
            this.repeatMode = repeatMode;
            return this;
        }

        /** The class name of the screen that owns the playlist. */
        public Builder setOwnerName(String ownerName) {
            this.ownerName = ownerName;
            return this;
        }

        /** Null without a base file path: it names the playlist. */
        public Playlist build() {
            if (filebase == null) {
                return null;
            }
            // Constructed inside the class lock, so a later prepare on another thread sees every
            // field.
            synchronized (Playlist.class) {
                // The name is the part after the last slash: "x/list" gives "list", and "list"
                // stays "list". The created date is the current time, and no track is current.
                return new Playlist(filebase, filebase.substring(filebase.lastIndexOf('/') + 1), null, null, null,
                        System.currentTimeMillis(), null, ownerName, tracks, advanceMode, shuffleMode, repeatMode, -1);
            }
        }
    }

    /**
     * The managers' expander: it takes a playlist's fields and tracks, and its build puts in place
     * of each playlist entry the streams that the entry's PLS file lists, fetched over HTTP. A
     * manager cancels it from the main thread while build runs on the worker thread.
     */
    public static class PlaylistBuilder {

        /** Taking fields and tracks, fetching the playlist entries, storing the result, done. */
        enum BuilderState {
            PREPARING, EXPANDING, SAVING, DONE, CANCELLED
        }

        /**
         * Applies both to connecting and to each wait for data while a PLS file is fetched.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        private final String id;
        private final String name;
        private String description;
        private String author;
        private String imageUrl;
        /**
         * Defaults to the time the builder was made, unless setCreatedDate changes it.
         */
        private long createdDate = System.currentTimeMillis();
        private AudioItem.SourceType trackType;
        /**
         * build iterates over this list, so it must not be changed while build runs.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that the main thread's cancel and the worker's checks see each other's
         * writes. Changes go through the synchronized moveTo and cancel, so a state change can
         * never overwrite a cancel.
         */
        private volatile BuilderState state = BuilderState.PREPARING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks by these. */
        public PlaylistBuilder setTracks(List<AudioItem> tracks) {
            this.tracks.clear();
            // Copies the given tracks into this builder's own list.
            this.tracks.addAll(tracks);
            return this;
        }

        /** Appends the tracks of the four arrays: files, titles, descriptions and track types. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Appends after any tracks already present, unlike setTracks.
            tracks.addAll(readTracks(files, titles, descriptions, types));
            return this;
        }

        public PlaylistBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public PlaylistBuilder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public PlaylistBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public PlaylistBuilder setCreatedDate(long createdDate) {
            this.createdDate = createdDate;
            return this;
        }

        public PlaylistBuilder setTrackType(AudioItem.SourceType trackType) {
            this.trackType = trackType;
            return this;
        }

        /**
         * The playlist with every playlist entry expanded, or null when it was cancelled or an
         * entry could not be fetched or listed no stream.
         */
        public Playlist build() {
            // A builder that was cancelled before build started returns null at once, with no
            // network access.
            if (!moveTo(BuilderState.EXPANDING)) {
                return null;
            }
            final List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                for (AudioItem track : tracks) {
                    // Cancellation is checked before each entry and does not interrupt a fetch in
                    // progress, so a cancel during a fetch takes effect when that fetch ends.
                    if (isCancelled()) {
                        return null;
                    }
                    if (track.getSourceType() == AudioItem.SourceType.PLAYLIST) {
                        // One PLAYLIST entry can become several streams, placed where the entry
                        // was, so the surrounding tracks keep their order.
                        expanded.addAll(fetchStreams(track));
                    } else {
                        expanded.add(track);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failed fetch drops the whole result. moveTo keeps CANCELLED if a cancel
                // arrived in the meantime.
                moveTo(BuilderState.DONE);
                return null;
            }
            // A cancel that arrives after the last fetch still wins here, so no playlist is
            // returned.
            if (!moveTo(BuilderState.SAVING)) {
                return null;
            }
            final Playlist playlist;
            synchronized (Playlist.class) {
                // The expanded playlist has no owner and starts with automatic advance, sequential
                // order, no repeat and no current track.
                playlist = new Playlist(id, name, description, author, imageUrl, createdDate, trackType, null, expanded,
                        AdvanceMode.AUTOMATIC, ShuffleMode.SEQUENTIAL, RepeatMode.OFF, -1);
            }
            // A cancel that arrives after SAVING is too late: the result of this moveTo is ignored
            // and the playlist is returned.
            moveTo(BuilderState.DONE);
            return playlist;
        }

        /**
         * The streams of the entry's PLS file ("FileN=" lines, titled by "TitleN=" or else by the
         * entry), in the order of their numbers.
         */
        private static List<AudioItem> fetchStreams(AudioItem entry) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(entry.getUri()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A sorted map, so streams come out by number (File1, File2, File10) rather than by
            // line order. When a number repeats, the last line wins.
            final Map<Integer, String> files = new TreeMap<Integer, String>();
            final Map<Integer, String> titles = new HashMap<Integer, String>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.getUri());
                }
                final BufferedReader reader =
                        new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final int equals = line.indexOf('=');
                        // equals > 0 skips lines without '=' and lines that start with it, such as
                        // a "[playlist]" header.
                        if (equals > 0) {
                            // Keys are trimmed and lowercased, so "File1", "file1" and " FILE1 "
                            // all match; values are only trimmed.
                            final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                            final String value = line.substring(equals + 1).trim();
                            // A key that parses to file number 1 or more is a stream, even when
                            // its value is empty. A title is kept only when it is not empty. Keys
                            // such as "file0" and "NumberOfEntries" match neither test and are
                            // ignored.
                            if (plsNumber(key, "file") > 0) {
                                files.put(plsNumber(key, "file"), value);
                            } else if ((plsNumber(key, "title") > 0) && (value.length() > 0)) {
                                titles.put(plsNumber(key, "title"), value);
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            // A PLS file with no FileN line counts as a failure, which makes build return null.
            if (files.isEmpty()) {
                throw new IOException("No stream in " + entry.getUri());
            }
            final List<AudioItem> streams = new ArrayList<AudioItem>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // A stream without its own TitleN takes the entry's title. Every stream keeps the
                // entry's description and becomes a STREAM.
                final String title = titles.containsKey(file.getKey()) ? titles.get(file.getKey()) : entry.getTitle();
                streams.add(new AudioItem(file.getValue(), title, entry.getDescription(), AudioItem.SourceType.STREAM));
            }
            return streams;
        }

        /** N of a PLS key "prefixN", or -1. */
        private static int plsNumber(String key, String prefix) {
            if (key.startsWith(prefix)) {
                try {
                    // For example, ("file12", "file") gives 12, while "file" alone, "filex" and
                    // "title2" give -1. "file-3" gives -3, which callers reject by testing for >
                    // 0.
                    return Integer.parseInt(key.substring(prefix.length()));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            return -1;
        }

        /** A cancelled builder stays cancelled. */
        private synchronized boolean moveTo(BuilderState next) {
            // Once CANCELLED, every later move is refused, so build stops at its next check.
            if (state == BuilderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public synchronized void cancel() {
            // Synchronized with moveTo, so a cancel lands either before a state change, which then
            // fails, or after it.
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /** Still taking fields and tracks: build has not started. */
        public boolean isPreparing() {
            return state == BuilderState.PREPARING;
        }

        public boolean isExpanding() {
            return state == BuilderState.EXPANDING;
        }

        /** Storing the expanded tracks into the new playlist. */
        public boolean isSaving() {
            return state == BuilderState.SAVING;
        }
    }

    /**
     * Reads a saved playlist from the app's private files in two steps (load the file and its save
     * time, then build the playlist), or saves one there. A manager cancels a load by setting
     * {@link #state} from the main thread.
     */
    public static class PlaylistLoader {

        enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Package-visible so a manager can set CANCELLED directly, and volatile so the worker sees
         * it. Only the load path respects CANCELLED; save overwrites the state without going
         * through moveTo.
         */
        volatile LoaderState state = LoaderState.IDLE;

        /** When the loaded or saved file was saved, in milliseconds since the epoch. */
        volatile long timestamp;

        /**
         * Null for a reading loader; only save uses it.
         */
        private final Playlist playlist;
        /**
         * The parsed JSON of a load, kept for build. It stays null when the load failed or was
         * cancelled before starting.
         */
        private JSONObject loaded;

        /** A loader for reading a saved playlist. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader for saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. It throws FileNotFoundException when there is no such
         * file, and fails without an exception when the file holds no saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing, and build then returns null.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final FileInputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                int n;
                // The whole file is read into memory before it is parsed.
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                // Here the JSON is parsed only far enough to read "saved". The fields are checked
                // in build, so a file with a save time but broken fields loads and then fails
                // later.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("saved");
                loaded = json;
                // A cancel that arrives during the read is kept: moveTo leaves CANCELLED, and
                // build then returns null even though loaded is set.
                moveTo(LoaderState.LOADED);
            } catch (JSONException e) {
                // Unparsable JSON or a missing save time ends in FAILED, with no exception and
                // with loaded still null.
                moveTo(LoaderState.FAILED);
            }
        }

        /** The loaded playlist; null when nothing was loaded. */
        public Playlist build(Context context) throws IOException {
            // build touches no file; it only turns what a successful, uncancelled load kept into a
            // playlist.
            if ((loaded == null) || isCancelled()) {
                return null;
            }
            try {
                // Built inside the class lock like every playlist, so prepare on another thread
                // sees its fields.
                synchronized (Playlist.class) {
                    return fromJson(loaded);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException covers an unknown enum name from valueOf. Both errors
                // are reported as one IOException type.
                throw new IOException("Unreadable playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist with the time now; a save is not cancelled. */
        public void save(Context context, String filename) throws IOException {
            // Set directly instead of through moveTo, so saving proceeds even when the loader was
            // cancelled.
            state = LoaderState.SAVING;
            final long now = System.currentTimeMillis();
            final byte[] data;
            try {
                // Serialised in full before the file is opened, so a JSON error leaves any
                // existing file untouched. The same time goes into the file and into timestamp.
                data = playlist.toJson(now).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved: " + e.getMessage(), e);
            }
            try {
                // MODE_PRIVATE replaces any earlier file with that name in the app's private
                // files.
                final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // timestamp and SAVED are set only after the write and close finish without error.
            timestamp = now;
            state = LoaderState.SAVED;
        }

        /** A cancelled loader stays cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            // Same rule as the builder's moveTo: once CANCELLED, a move to LOADING, LOADED or
            // FAILED is refused.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast, keeping the resulting playlist in a static slot that
 * the rest of the app reads. A load reads a file and rejects it if it is too old, an expand builds
 * a new playlist from the current one plus tracks taken from string-array resources and may then
 * save it, and a save writes the current playlist to a file. Every step records its status through
 * setStatus, both in a field that broadcasts reuse and in shared preferences that the static read
 * helpers query. Cancel requests arrive through onStartCommand on the main thread, where they set
 * a flag and cancel the active loader or builder, and the worker checks these after each long
 * step.
 */
package com.mivorio.dev245803.app307233;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves a Playlist in the background and reports the
 * results through broadcasts. The current status is also stored in the shared preferences.
 */
public class Radio46021_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers outside the service; it is replaced only after a
     * successful load or expand, so a failed or cancelled request leaves the previous playlist in
     * place.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing shown here ever sets it back to false.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio46021_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile for the same cross-thread reason: the worker replaces these objects, and
     * onStartCommand and onDestroy cancel whichever ones are current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last value passed to setStatus, so broadcasts can include it without reading
     * preferences back.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Radio46021_PlaylistManager() {
        super("Radio46021_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops work that is still running when the service goes away. A loader is left alone while
     * the status is SAVING, so a save in progress can finish writing its file.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isSaving())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called for every call to {@code Context.startService(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent keeps an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by requests and broadcasts: the file extra names the file to read or
     * write, and the resource-id extras point to string arrays used when expanding.
     */
    private static final String EXTRA_PARAM_FILE = "com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE =
            "com.mivorio.dev245803.app307233.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev245803.app307233.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID =
            "com.mivorio.dev245803.app307233.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev245803.app307233.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
            "com.mivorio.dev245803.app307233.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev245803.app307233.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app307233.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app307233.PlaylistManager.extra.STATUS";

    /**
     * Handles one queued request on the worker thread, so load, expand and save never overlap
     * within a single service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILE);
                // The default maximum age of 24 * 3600 * 1000 = 86,400,000 ms is one day, and it
                // fits in an int before widening to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, 24 * 3600 * 1000);

                // A missing or empty filename skips loading and is reported as ERROR_LOADING
                // through the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result is used, because a cancel from the main thread may
                    // have landed during the load; a cancelled load is sent as an error broadcast
                    // with status CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // can fetch it through getCurrentPlaylist.
                            Radio46021_PlaylistManager.setCurrentPlaylist(playlist);
                            newIntent.putExtra(EXTRA_PARAM_FILE, filename);
                            sendBroadcast(newIntent);
                        }
                    }
                    else {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist is STALE, NOT_FOUND or ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_PARAM_FILE, filename);
                        sendBroadcast(newIntent);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expanding works on the playlist left by an earlier load or expand; with none
                // there, the request fails with ERROR_EXPANDING and no ids.
                final Playlist basePlaylist = Radio46021_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                if (basePlaylist != null) {
                    currentPlaylistId = basePlaylist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILE);
                    // An empty filename turns off saving after the expand. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                    }
                    else if (basePlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before building so that onStartCommand or
                            // onDestroy can cancel it while the tracks are being added.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
                            if (playlistExpander != null) {
                                final String[] filesFromRes = res.getStringArray(filesResId);
                                final String[] titlesFromRes = res.getStringArray(titlesResId);
                                final String[] descrFromRes = res.getStringArray(descrResId);
                                final String[] trackTypesFromRes = res.getStringArray(trackTypesResId);
                                // The new playlist copies the base playlist's tracks and metadata
                                // and then appends the tracks from the four resource arrays.
                                expandedPlaylist = playlistExpander
                                        .setTracks(basePlaylist.getTracks())
                                        .setDescription(basePlaylist.getDescription())
                                        .setAuthor(basePlaylist.getAuthor())
                                        .setImageUrl(basePlaylist.getImageUrl())
                                        .addTracks(filesFromRes, titlesFromRes, descrFromRes, trackTypesFromRes)
                                        .build();
                            }
                        }
                    }
                    // Checked after the build because a cancel can arrive while it runs; this
                    // takes priority over a non-null result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio46021_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(newIntent);
                        }
                        // Saving happens only after the expanded broadcast is sent, so the save
                        // adds its own SAVED or error broadcast later.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILE);

                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Radio46021_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * This methods decides whether the stored playlist is "fresh" enough, given maxAgeMillis. If it is, then it
     * returns the playlist instance, otherwise it returns null. It returns null also if some I/O problem occurred or if
     * the file could not be opened.
     * 
     * @param maxAgeMillis
     *            if positive, means the maximum allowed age of the stored playlist. If the playlist is older than the
     *            allowed age, null is returned.
     * @return the requested playlist or null if it was not found on disk, or if it is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a fresh, successful read, and the status set here tells
        // the caller why.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(Radio46021_PlaylistManager.this, filename);

                // Returns null; a failed read is reported as ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // A load that is only cancelled keeps the LOADING status, and the caller
                    // reports it as a cancellation instead.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long ageMillis = now - playlistLoader.timestamp;

                // A non-positive maxAgeMillis turns off the age check. With 86,400,000 and a
                // timestamp 90,000,000 ms before now, the age exceeds the limit, so the status
                // becomes STALE. A timestamp in the future gives a negative age and is also
                // treated as STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistManagerStatus.STALE);
                }
                else {
                    // The playlist is built only when it is fresh, so a stale file is read but
                    // never turned into a playlist.
                    playlist = playlistLoader.build(Radio46021_PlaylistManager.this);
                    setStatus(PlaylistManagerStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach the successful return falls through to ERROR_SAVING: a null
     * playlist, a null or empty filename, or an IOException while writing.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Replaces the loader field so that onDestroy sees a loader that is saving.
                playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(Radio46021_PlaylistManager.this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    final Intent newIntent = new Intent();
                    newIntent.setAction(ACTION_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_PARAM_FILE, filename);
                    sendBroadcast(newIntent);
                    // Returning here is what keeps the error report at the end from firing after a
                    // successful save.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // if I am here, no saving was performed. An error message should be sent!
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and preferences together. commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp =
                this.getSharedPreferences("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to its enum constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus pmStatus = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences sp =
                context.getSharedPreferences("com.mivorio.dev245803.app307233.Radio46021.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            pmStatus = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return pmStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * True while a request is still in progress or after a process ended mid-step, since only
     * setStatus ever changes the stored value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = Radio46021_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = Radio46021_PlaylistManager.readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Takes the status from the field, so callers must call setStatus before this to send the
     * right reason; the file and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            newIntent.putExtra(EXTRA_PARAM_FILE, filename);
        if (playlistId != null)
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(newIntent);
    }
}

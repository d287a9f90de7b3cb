package com.mivorio.dev245803.app307233;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves a playlist on a background thread (ie not blocking the
 * UI thread), and announces the outcome via the Android broadcast mechanism
 */
public class Radio46022_PlaylistManager extends IntentService {

    /**
     * The playlist currently in memory (does not apply to the on-disk version). Once a new playlist has been loaded or expanded
     * this field will be updated.
     */
    static private Playlist currentPlaylist;

    /**
     * The PlaylistLoader instance responsible for on-disk operations (load/save).
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The PlaylistBuilder instance responsible for expanding playlist entries from a compact form to a more verbose
     * in-memory form.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * If true, indicates the whole operation (ie load and/or expand and/or save) should be cancelled as soon as possible.
     */
    private volatile boolean cancelled;

    /**
     * The current status of the service, UNKNOWN if the service has not been used yet
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Creates the service, naming its worker thread.
     */
    public Radio46022_PlaylistManager () {
        super ("Radio46022_PlaylistManager");
    }

    /**
     * Sets the current in-memory playlist
     *
     * @param playlist The last playlist instance
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Obtains whatever is the current in-memory playlist
     *
     * @return The last playlist instance, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @see {@link IntentService#onCreate()}
     */
    @Override
    public void onCreate () {
        super.onCreate ();
    }

    /**
     * @see {@link IntentService#onDestroy()}
     */
    @Override
    public void onDestroy () {

        // While a save is in progress the loader is left alone so the file write can finish. The
        // expander below is cancelled either way.
        if (status == PlaylistManagerStatus.SAVING) {
            // A file is being written - don't interrupt it
        }
        else if (loader != null && (loader.isLoading () || loader.isSaving ())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPreparing () || expander.isExpanding ())) {
            expander.cancel ();
        }

        super.onDestroy ();
    }

    /**
     * @see {@link android.app.Service#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL command sent - stop!
        if (intent != null && "com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.CANCEL".equals (intent.getAction ())) {
            // This runs on the main thread before the intent joins the worker queue, so a CANCEL
            // reaches a job that is already running instead of waiting behind it. The flag is
            // volatile so the worker sees it. It is never reset, so any later LOAD or EXPAND
            // handled by this instance also reports cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel ();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued. onDestroy then repeats the cancellation.
            stopSelf ();
        }

        // CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see {@link IntentService} #onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.LOAD".equals(action)) {

                // The status is stored first so other components see LOADING through
                // isLoadingOrExpanding while the work runs.
                setStatus (PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME");
                // A zero or negative limit turns off the staleness check in loadPlaylist. The
                // default is 24 × 3,600,000 ms.
                final long maxAgeMs = intent.getLongExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // Attempt to load
                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING), and the broadcasts below carry that status.
                    Playlist playlist = loadPlaylist (filename, maxAgeMs);

                    // Cancellation is checked after loading and wins over a result, so a playlist
                    // read just before CANCEL is dropped. The expander may be left over from an
                    // earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
                        setStatus (PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }

                    else if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on an uncancelled, non-null
                            // load. It is replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new one. The status stays FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast (broadcastIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING.
                        Intent broadcastIntent = new Intent ();
                        broadcastIntent.setAction ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.STATUS", status.name ());
                        broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast (broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus (PlaylistManagerStatus.EXPANDING);

                Playlist workingPlaylist = null;
                // The static field is read once, so a setCurrentPlaylist call during the build
                // cannot switch the source halfway.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
                else {

                    final String playlistId = sourcePlaylist.getId ();

                    // All four resource ids must be supplied. A missing extra leaves 0, which is
                    // never a valid resource id, so getStringArray throws
                    // Resources.NotFoundException, and nothing here catches it.
                    final int filesResId = intent.getIntExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResId = intent.getIntExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app307233.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);

                    final String filename = intent.getStringExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean isSaveAfterExpand = !"".equals (filename) &&
                            intent.getBooleanExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        workingPlaylist = null;
                        setStatus (PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError (null, sourcePlaylist.getId ());
                    }
                    else if (sourcePlaylist != null) {

                        Resources resources = getResources ();
                        if (resources != null) {
                            // The builder is kept in a field so CANCEL and onDestroy can reach it
                            // while build() runs.
                            expander = new Playlist.PlaylistBuilder (sourcePlaylist.getId (), sourcePlaylist.getName ());
                            if (expander != null) {
                                String[] files = resources.getStringArray (filesResId);
                                String[] titles = resources.getStringArray (titlesResId);
                                String[] descrs = resources.getStringArray (descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                workingPlaylist = expander
                                        .setDescription (sourcePlaylist.getDescription ())
                                        .setImageUrl (sourcePlaylist.getImageUrl ())
                                        .setCreatedDate (sourcePlaylist.getCreatedDate ())
                                        .setTrackType (sourcePlaylist.getTrackType())
                                        .addTracks (files, titles, descrs, trackTypes)
                                        .build ();
                            }
                        }
                    }

                    // A cancel that arrives during build() discards the result, even if one was
                    // produced.
                    if (expander != null && expander.isCancelled ()) {
                        workingPlaylist = null;
                        setStatus (PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (workingPlaylist != null) {

                        // EXPANDED is stored and the shared playlist swapped before sending, so
                        // receivers see both the new status and the new playlist.
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // (Re)loaded
                        if (workingPlaylist != null) {
                            Intent broadcastIntent = new Intent ();
                            broadcastIntent.setAction ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist = workingPlaylist;
                            broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.getId ());
                            sendBroadcast (broadcastIntent);
                        }

                        if (isSaveAfterExpand) {
                            // Saving follows the EXPANDED broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            savePlaylist(workingPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.SAVE".equals(action)) {
                // The playlist saved is whatever is current at this moment. If there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus (PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME");
                savePlaylist (currentPlaylist, filename);
            }
            else if ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the specified on-disk playlist, and reports status
     *
     * @param filename The filename from which to load the playlist
     * @param ageLimitMs The maximum age of the file; if positive, older files are reported as stale
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long ageLimitMs) {

        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader ();
        if (this.loader != null) {
            final long now = System.currentTimeMillis ();
            try {
                this.loader.load (this, filename);
                if (this.loader.isCancelled () || this.loader.hasFailed ()) {
                    // Cancelled or failed - nothing to return; a failed read is an error
                    if (this.loader.hasFailed ()) {
                        setStatus (PlaylistManagerStatus.ERROR_LOADING);
                    }
                }
                else {
                    // The age comes from the header's timestamp. For example, with the 86,400,000
                    // ms default, a file modified 90,000,000 ms ago is STALE and its body is not
                    // read. A negative age means a timestamp in the future, which is also treated
                    // as stale.
                    final long ageMs = now - this.loader.timestamp;
                    if (ageLimitMs > 0 && (ageMs < 0 || ageMs > ageLimitMs)) {
                        setStatus (PlaylistManagerStatus.STALE);
                    }
                    else {
                        // FRESH is set even if build returns null. The caller then reports
                        // PLAYLIST_NOT_LOADED with status FRESH.
                        loadedPlaylist = this.loader.build (this);
                        setStatus (PlaylistManagerStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fne) {
                // This catch must come before IOException, its superclass, or the code does not
                // compile.
                setStatus (PlaylistManagerStatus.NOT_FOUND); // the playlist wasn't found locally
            }
            catch (IOException e) {
                e.printStackTrace ();
                setStatus (PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Save the specified playlist to disk
     *
     * @param playlist The playlist to save
     * @param filename The filename to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus (PlaylistManagerStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else {
            setStatus (PlaylistManagerStatus.SAVING);
            // The status was set to SAVING first, and that is what keeps onDestroy from cancelling
            // this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }
            else {
                try {
                    // On success the method returns here. Only an IOException falls through to the
                    // error report below.
                    this.loader.save (this, filename);
                    setStatus (PlaylistManagerStatus.SAVED);

                    Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast (broadcastIntent);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            setStatus (PlaylistManagerStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    }

    /**
     * Sets the status of this service and stores it in SharedPreferences so other components can read it.
     *
     * @param status The new status
     */
    private void setStatus(PlaylistManagerStatus status) {

        this.status = status;

        // Each manager class has its own preferences file, so two managers never overwrite each
        // other's status. The value persists, so after the process dies it keeps whatever was last
        // written.
        SharedPreferences prefs = getSharedPreferences ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit ();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that follows. This blocks only the worker thread.
                prefEditor.commit();
            }
        }
    }

    /**
     * Reads the {@link PlaylistManagerStatus} of this service. This is a static method which means it's OK to
     * call this method from another object without "constructing" an instance of the service
     *
     * @param context The current Context
     * @return The current status, or UNKNOWN if none has been set
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {

        PlaylistManagerStatus s = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains ("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // constant. Renaming a constant therefore breaks reading a status saved under the old
            // name.
            s = PlaylistManagerStatus.valueOf (prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Determines whether a Radio46022_PlaylistManager instance is busy expanding a playlist. This is a static method which means it's
     * OK to call this method from another object without "constructing" an instance of the service
     *
     * @param context The current Context
     * @return True if the status value of this Radio46022_PlaylistManager instance is {@link PlaylistManagerStatus#EXPANDING}. Recall the
     * status is read from SharedPreferences.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Determines whether a Radio46022_PlaylistManager instance is busy loading or expanding a playlist. This is a static method which
     * means it's OK to call this method from another object without "constructing" an instance of the service
     *
     * @param context The current Context
     * @return True if the status value of this Radio46022_PlaylistManager instance is {@link PlaylistManagerStatus#LOADING} or
     * {@link PlaylistManagerStatus#EXPANDING}. Recall the status is read from SharedPreferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Determines whether a Radio46022_PlaylistManager instance is busy saving or expanding a playlist. This is a static method which
     * means it's OK to call this method from another object without "constructing" an instance of the service
     *
     * @param context The current Context
     * @return True if the status value of this Radio46022_PlaylistManager instance is {@link PlaylistManagerStatus#SAVING} or
     * {@link PlaylistManagerStatus#EXPANDING}. Recall the status is read from SharedPreferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Broadcasts an error message carrying the current status
     *
     * @param filename (Optional) indicates which filename the error originated from, if applicable
     * @param playlistId (Optional) indicates which playlist was being expanded when the error occurred, if applicable
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent ();
        // STATUS is read when the error is sent, so callers must set the status before calling
        // this.
        broadcastIntent.setAction ("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.STATUS", status.name ());
        if (filename != null) {
            broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra ("com.mivorio.dev245803.app307233.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast (broadcastIntent);
    }
}

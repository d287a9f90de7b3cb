/*
 * Tests the Radio46021 playlist manager's save, load, expand and cancel jobs. It starts the
 * manager with intents built like the screen's and delivers them through Host.runStartedServices.
 * Every broadcast of the manager's action set is recorded, and last() reduces the latest one to
 * its action suffix plus its STATUS extra, such as "PLAYLIST_NOT_LOADED STALE". The playlist goes
 * in and out through the manager's static current-playlist accessors, so a test sets it before a
 * job runs and reads it afterwards. Jobs that are started together are delivered in the order they
 * were started.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/** The playlist manager's jobs, started with the intents Radio46021 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions carry the owner's name while the extra names are shared, so EXTRA also serves the
     * Radio46022 manager.
     */
    private static final String MANAGER = "com.mivorio.dev245803.app307233.Radio46021.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev245803.app307233.PlaylistManager.extra.";
    /**
     * Kept in the app's private files, which is why deleteFile removes it and openFileOutput can
     * write another.
     */
    private static final String FILE = "Radio46021_playlist.json";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // ERROR carries the failed and cancelled cases through its STATUS extra.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The screen's playlist, as Radio46021 builds it. */
    private Playlist.Builder screenBuilder() {
        // Tracks are added by each test. saveThenLoad expects the loaded folder to be Radio46021,
        // the part of the filebase before the slash.
        return new Playlist.Builder(app)
                .setFilebase("Radio46021/radio_playlist_307233_245803_46021")
                .setAdvanceMode(Playlist.AdvanceMode.AUTOMATIC)
                .setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwnerName("com.mivorio.dev245803.app307233.Radio46021");
    }

    private Intent job(String action) {
        // The explicit component lets runStartedServices find the manager class, and every job
        // names the same file.
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Radio46021_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private void save(Playlist playlist) {
        // SAVE writes whatever the static current playlist holds when it runs, so it is set first.
        Radio46021_PlaylistManager.setCurrentPlaylist(playlist);
        // Only queued; the write happens on the next runStartedServices.
        app.startService(job("SAVE"));
    }

    private void load(long maxAge) {
        // A saved file older than maxAge is reported as STALE rather than loaded.
        app.startService(job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void expand() {
        // Expansion starts from a playlist with no tracks and builds them from the resource
        // arrays. SAVE_AFTER_EXPANDING makes it save too, giving PLAYLIST_EXPANDED then
        // PLAYLIST_SAVED.
        Radio46021_PlaylistManager.setCurrentPlaylist(screenBuilder().build());
        app.startService(job("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio46021_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio46021_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio46021_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio46021_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** The last broadcast's action (without its prefix) and status extra. */
    private String last() {
        // Throws if nothing has been broadcast yet.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, PLAYLIST_NOT_LOADED with STATUS STALE gives "PLAYLIST_NOT_LOADED STALE",
        // and PLAYLIST_LOADED with no status gives just "PLAYLIST_LOADED".
        return intent.getAction().substring((MANAGER + "broadcast.").length()) + (status == null ? "" : " " + status);
    }

    @Test
    public void loadPublishesAFreshPlaylistAndReportsStaleAndMissingOnes() throws Exception {
        save(screenBuilder().setTracks(app, R.array.Radio46021_track_files, R.array.Radio46021_track_titles,
                R.array.Radio46021_track_descriptions, R.array.Radio46021_track_types).build());
        Host.runStartedServices();
        // Cleared so that only the load can put a playlist back for the count check.
        Radio46021_PlaylistManager.setCurrentPlaylist(null);

        // One day, so a file written moments ago counts as fresh.
        load(86400000L);
        Host.runStartedServices();
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(3, Radio46021_PlaylistManager.getCurrentPlaylist().getCount());

        // Waits 5 ms so the file is older than the 1 ms maximum age that follows.
        Thread.sleep(5);
        load(1L);
        Host.runStartedServices();
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        app.deleteFile(FILE);
        load(86400000L);
        Host.runStartedServices();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void aFileHoldingNoPlaylistEndsTheLoadWithALoadError() throws Exception {
        // The Radio46022 manager is checked through getStatus, because the receiver here only
        // listens for Radio46021's actions.
        try (FileOutputStream out = app.openFileOutput("Radio46022_playlist.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        app.startService(new Intent("com.mivorio.dev245803.app307233.Radio46022.PlaylistManager.action.LOAD", null, app,
                Radio46022_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Radio46022_playlist.json"));
        Host.runStartedServices();
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Radio46022_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandFetchesThePlaylistEntryIntoItsStreamsAndSavesIt() throws Exception {
        expand();
        Host.runStartedServices();
        // With no server on the fetched entry's port, expansion fails and ends with
        // ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", last());

        // Stopped in finally even if delivery throws, so the port is freed for later tests.
        RadioServer server = RadioServer.start(46213);
        try {
            expand();
            Host.runStartedServices();
        } finally {
            server.stop();
        }
        // With saving after expanding on, the expanded broadcast comes just before the saved one.
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = Radio46021_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.getCount());
        // The second item keeps its listed file, while the third is replaced by what the server
        // returned, with its title and a stream source type.
        assertEquals("http://127.0.0.1:46212/stream", expanded.getTrackFile(1));
        AudioItem fetched = expanded.getItem(2);
        assertEquals("http://127.0.0.1:46213/stream", fetched.getUri());
        assertEquals("Station 46213", fetched.getTitle());
        assertTrue(fetched.getSourceType().isStream());
    }

    @Test
    public void saveThenLoadGivesBackTheSameTracks() throws Exception {
        Playlist saved = screenBuilder().setTracks(app, R.array.Radio46021_track_files, R.array.Radio46021_track_titles,
                R.array.Radio46021_track_descriptions, R.array.Radio46021_track_types).build();
        save(saved);
        // Save and load are delivered in the order they were started, so the load reads the file
        // the save has just written.
        load(86400000L);
        Host.runStartedServices();

        assertEquals("PLAYLIST_LOADED", last());
        Playlist loaded = Radio46021_PlaylistManager.getCurrentPlaylist();
        // The load builds a new object that is equivalent to the saved one rather than handing the
        // same playlist back.
        assertTrue(loaded != saved && loaded.isEquivalent(saved));
        assertEquals("News and talk", loaded.getItem(1).getDescription());
        assertEquals("Radio46021", loaded.getFolder());
    }

    @Test
    public void cancelDuringALoadReportsCancelledLoading() throws Exception {
        Playlist saved = screenBuilder().build();
        save(saved);
        Host.runStartedServices();

        load(86400000L);
        // Both intents reach onStartCommand in the same round before any queued work runs, so the
        // load sees the cancel. The current playlist stays the very object that was saved.
        app.startService(new Intent(MANAGER + "action.CANCEL", null, app, Radio46021_PlaylistManager.class));
        Host.runStartedServices();

        assertEquals("ERROR CANCELLED_LOADING", last());
        assertSame(saved, Radio46021_PlaylistManager.getCurrentPlaylist());
    }
}

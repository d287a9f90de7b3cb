/*
 * Robolectric tests that drive AudioCacheService only through its start intents and check the
 * broadcasts it sends back. setUp starts the local RadioServer on a free port and registers one
 * receiver that appends every cache broadcast to received, in arrival order. send starts the
 * service and runs it, and await idles until a broadcast with the given action has arrived.
 * tearDown deletes the files named by DOWNLOADED broadcasts still in received, then stops the
 * services and the server.
 */
package com.mivorio.dev245803.app307233;

import static com.mivorio.dev245803.app307233.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivorio.dev245803.app307233.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.RadioServer;

/** The download cache's jobs, asked for through AudioCacheService's intents, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private RadioServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed so the server can
        // bind that port next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = RadioServer.start(port);
        base = "http://127.0.0.1:" + port;
        // The filter lists every broadcast the tests read; an action left out here would never
        // reach received, and await would fail.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_CACHED,
                BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (Intent intent : received) {
            if (BROADCAST_DOWNLOADED.equals(intent.getAction())) {
                new File(intent.getStringExtra(EXTRA_TO_PATH)).delete();
            }
        }
        Host.stopServices();
        server.stop();
    }

    private void send(String action, String extra, String value) throws Exception {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
        // Each request is run at once, so the broadcasts it causes can be awaited straight after.
        Host.runStartedServices();
    }

    /** Waits for the broadcast and returns it. */
    private Intent await(String action) throws Exception {
        Host.idleUntil(() -> find(action) != null);
        // find gives the earliest matching broadcast, so after several requests of the same kind,
        // await returns the first one.
        Intent intent = find(action);
        assertNotNull(action, intent);
        return intent;
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return statuses;
    }

    private File download(String uri) throws Exception {
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        File file = new File(await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        // Clearing drops this download's broadcasts, so a test sees only the broadcasts of its
        // later requests. It also means tearDown no longer finds the file, so the test itself must
        // make sure the file is removed.
        received.clear();
        return file;
    }

    @Test
    public void downloadsOnceThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/files/one.mp3";
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        File file = new File(await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        // A fresh download passes through exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(file.length() > 0);

        // A second request for the same URI does not download again and names the same path.
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        assertEquals(file.getPath(), await(BROADCAST_ALREADY_CACHED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void htmlEndsInErrorAndNoFile() throws Exception {
        // The server's status page is HTML, which the cache refuses. The error names the URI and
        // the content type, the status goes straight from QUEUED to ERROR, and no file is left at
        // the path the cache would use.
        String uri = base + "/7.html";
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        Intent error = await(BROADCAST_ERROR);
        assertEquals(uri, error.getStringExtra(EXTRA_FILE));
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses());
        assertFalse(new File(Host.service(AudioCacheService.class).getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/files/two.mp3";
        File file = download(uri);
        send(ACTION_DELETE, EXTRA_FROM_URI, uri);
        assertEquals(file.getPath(), await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadInAnotherInstanceGivesTheItemsBack() throws Exception {
        String uri = base + "/files/three.mp3";
        File file = download(uri);
        send(ACTION_SAVE_CACHE, EXTRA_FILENAME, "test_cache.dat");
        await(BROADCAST_SAVED);
        // Stopping the services makes the load below run in a new service instance, so the item
        // can only come from the saved file.
        Host.stopServices();

        send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat");
        await(BROADCAST_LOADED);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(file.getPath(), cache.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.hasFile(uri));
        // download cleared this file's broadcast from received, so tearDown would not delete it.
        file.delete();
    }
}

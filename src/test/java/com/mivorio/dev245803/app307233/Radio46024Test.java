/*
 * Tests the Radio46024 list screen in the same way as the other radio screens. RadioScreens starts
 * a RadioServer on this screen's three ports around each test, and opens the screen with
 * AudioService bound and the started services run. The tests cover the expanded station list,
 * play, pause and stop from the buttons, the shuffle and repeat indicators, refresh, and the Track
 * info and Share context items. Services are run after each step that starts one, so the asserted
 * views and player state reflect that service's work.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The Radio46024 station screen's jobs, started as the launcher starts it, with its stand-in stations. */
@RunWith(RobolectricTestRunner.class)
public class Radio46024Test extends RadioScreens<Radio46024> {

    /**
     * These ports are the ones setUp passes to RadioServer.start for every test in this class.
     */
    public Radio46024Test() {
        super(Radio46024.class, 46241, 46242, 46243);
    }

    @Test
    public void opensWithTheStationsOfTheExpandedList() throws Exception {
        // open returns after the started services have run, so the list already holds its three
        // expanded stations.
        ListView list = open().getListView();
        assertEquals(3, list.getCount());
        assertEquals("Station Seven", text(list.getChildAt(0), R.id.title_text));
        assertEquals("Weather and traffic", text(list.getChildAt(1), R.id.description_text));
        assertEquals("Station 46243", text(list.getChildAt(2), R.id.title_text));
    }

    @Test
    public void aTappedStationPlaysAndTheButtonsPauseAndStopIt() throws Exception {
        Host.media(3600000);
        Radio46024 activity = open();
        View screen = activity.getWindow().getDecorView();
        ListView list = activity.getListView();
        // Tapping the second row starts playback, and running the started services lets the title
        // and the row's track_state marker update before they are checked.
        shadowOf(list).performItemClick(1);
        Host.runStartedServices();
        assertEquals("Station Eight", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.track_state).getVisibility());
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        // 2100 ms of looper time is a little over two seconds, which the elapsed-time view shows
        // as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));

        // The pause button swaps with play, and the service reports Paused once click has run the
        // started services.
        click(activity, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, Host.service(AudioService.class).getPlayerState());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));

        // Stopping clears the title, resets the time to "0:00" and leaves the play button showing.
        click(activity, R.id.stop);
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void theShuffleIndicatorTurnsShuffleOnAndOffAndTheRepeatIndicatorGoesRoundItsModes() throws Exception {
        // Two shuffle taps, then three repeat taps. Each entry is the playlist's mode read right
        // after one tap.
        assertEquals("[SHUFFLE, SEQUENTIAL, ONE_TRACK, ALL_TRACKS, OFF]", tapIndicators(open()));
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsTheListAgain() throws Exception {
        Radio46024 activity = open();
        View window = activity.getWindow().getDecorView();
        // The item is held so that, after refresh, the test can prove the row was rebuilt as a new
        // object.
        Object fetched = activity.getListAdapter().getItem(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The spinner shows while the refresh's service is pending and hides once
        // Host.runStartedServices has run it.
        assertTrue(showsSpinner(window));
        Host.runStartedServices();
        assertFalse(showsSpinner(window));
        assertNotSame(fetched, activity.getListAdapter().getItem(2));
        assertEquals("Station 46243", ((AudioItem) activity.getListAdapter().getItem(2)).getTitle());
    }

    @Test
    public void trackInfoShowsTheStationStatusAndShareSendsItsText() throws Exception {
        Radio46024 activity = open();
        // The title joins the first station's name and its current track with a blank line. The
        // status block lists the server's figures, one a line.
        View info = trackInfo(activity);
        assertEquals("Station Seven\n\nStation 46241 track 1", text(info, R.id.title_text));
        assertEquals("On the air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("Classical music", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Share must start an ACTION_SEND activity whose text names the first station and its
        // stream address.
        contextItem(activity, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Station Seven http://127.0.0.1:46241/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

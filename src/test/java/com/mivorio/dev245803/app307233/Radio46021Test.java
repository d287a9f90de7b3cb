package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import stubs.RadioServer;

/** The station screen's jobs, started as the launcher starts it, with the stand-in stations. */
@RunWith(RobolectricTestRunner.class)
public class Radio46021Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;

    @Before
    public void setUp() throws Exception {
        radio = RadioServer.start(46211, 46212, 46213);
    }

    @After
    public void tearDown() {
        Host.stopServices();
        radio.stop();
    }

    /** Launches the screen with the playback service to bind, and runs what it starts. */
    private Radio46021 open() throws Exception {
        Host.bindable(AudioService.class);
        Radio46021 activity = Host.launch(Radio46021.class, new Intent(app, Radio46021.class)).get();
        Host.runStartedServices();
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean shown(Radio46021 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Radio46021 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    /** Long-presses the station's row and picks the context menu item with this title. */
    private static void contextItem(Radio46021 activity, int position, String title) {
        ListView list = activity.getListView();
        assertTrue(list.getChildAt(position).performLongClick());
        Host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No context menu item " + title);
    }

    @Test
    public void opensWithTheStationsOfTheExpandedList() throws Exception {
        ListView list = open().getListView();
        assertEquals(3, list.getCount());
        assertEquals("Station One", text(list.getChildAt(0), R.id.title_text));
        assertEquals("News and talk", text(list.getChildAt(1), R.id.description_text));
        assertEquals("Station 46213", text(list.getChildAt(2), R.id.title_text));
    }

    @Test
    public void aTappedStationPlaysAndTheButtonsAndTheMenuPauseAndStopIt() throws Exception {
        Host.media(3600000);
        Radio46021 activity = open();
        View screen = activity.getWindow().getDecorView();
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(1);
        Host.runStartedServices();
        assertEquals("Station Two", text(screen, R.id.track_title));
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.track_state).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.track_state).getVisibility());
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));

        click(activity, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, Host.service(AudioService.class).getPlayerState());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        click(activity, R.id.play);
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertTrue(shown(activity, R.id.pause));

        click(activity, R.id.stop);
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));

        click(activity, R.id.play);
        assertEquals("Station Two", text(screen, R.id.track_title));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        Host.runStartedServices();
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(activity, R.id.play));
    }

    private static boolean showsSpinner(View view) {
        if (!view.isShown()) return false;
        if (view instanceof ProgressBar) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsSpinner(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsTheListAgainOrKeepsItWhenTheServerIsDown() throws Exception {
        Radio46021 activity = open();
        View window = activity.getWindow().getDecorView();
        Object fetched = activity.getListAdapter().getItem(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(showsSpinner(window));
        Host.runStartedServices();
        assertFalse(showsSpinner(window));
        assertNotSame(fetched, activity.getListAdapter().getItem(2));
        assertEquals("Station 46213", ((AudioItem) activity.getListAdapter().getItem(2)).getTitle());

        radio.stop();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(showsSpinner(window));
        Host.runStartedServices();
        assertFalse(showsSpinner(window));
        assertEquals(3, activity.getListView().getCount());
    }

    /** Picks Track info for the first station and returns the info dialog once it shows. */
    private static AlertDialog trackInfo(Radio46021 activity) throws Exception {
        contextItem(activity, 0, activity.getString(R.string.audio_context_menu_track_info));
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheStationStatusOrTheTitleAloneWhenTheServerIsDown() throws Exception {
        Radio46021 activity = open();
        AlertDialog info = trackInfo(activity);
        assertEquals("Station One\n\nStation 46211 track 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("On the air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbit/s",
                text(info.getWindow().getDecorView(), R.id.shoutcast_text));
        assertEquals("Music all day", text(info.getWindow().getDecorView(), R.id.description_text));
        info.dismiss();

        // A new screen: Robolectric prepares a managed dialog only when it creates it.
        radio.stop();
        info = trackInfo(open());
        assertEquals("Station One", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToTheStation() throws Exception {
        Radio46021 activity = open();
        contextItem(activity, 0, activity.getString(R.string.audio_context_menu_share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Station One http://127.0.0.1:46211/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStartShowsThisScreenWithItsStations() throws Exception {
        String texts = Start.show(Radio46021.class.getName());
        assertTrue(texts.contains("Station One\nMusic all day\nStation Two\nNews and talk\nStation 46213\nJazz and blues"));
        assertTrue(new File("target/Radio46021.png").length() > 0);
    }
}

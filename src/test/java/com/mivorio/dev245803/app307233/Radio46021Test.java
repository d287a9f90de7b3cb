/*
 * Runs the Radio46021 station screen as the launcher does, through the RadioScreens helpers, with
 * three radio servers on the given ports. The tests cover the listed stations, playback driven by
 * row taps, buttons and menus, the shuffle and repeat indicators, refresh, the track info dialog,
 * sharing, the overflow menu and the Start screenshot. Playback intents are delivered by
 * Host.runStartedServices, and Host.service(AudioService.class) returns the same instance they
 * reached, so the player's state can be read directly.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The station screen's jobs, started as the launcher starts it, with the stand-in stations. */
@RunWith(RobolectricTestRunner.class)
public class Radio46021Test extends RadioScreens<Radio46021> {

    public Radio46021Test() {
        // The third station's title, Station 46213, comes from the server on the third port, as
        // the first test shows.
        super(Radio46021.class, 46211, 46212, 46213);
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
        // One-hour media, so no station ends on its own during the test.
        Host.media(3600000);
        Radio46021 activity = open();
        View screen = activity.getWindow().getDecorView();
        ListView list = activity.getListView();
        shadowOf(list).performItemClick(1);
        // The row tap starts AudioService; delivering it makes the screen show the station and
        // switch its buttons.
        Host.runStartedServices();
        assertEquals("Station Two", text(screen, R.id.track_title));
        // Only the playing row shows its state indicator.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.track_state).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.track_state).getVisibility());
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        // 2.1 s of looper time shows as 0:02 in the current-time field.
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
        // Stop clears the title and resets the time to 0:00, while the play button remains.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));

        click(activity, R.id.play);
        assertEquals("Station Two", text(screen, R.id.track_title));
        // clickMenuItem returns true when the screen handled the item; the menu's stop is a
        // started intent, so it needs its own delivery.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        Host.runStartedServices();
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void theShuffleIndicatorTurnsShuffleOnAndOffAndTheRepeatIndicatorGoesRoundItsModes() throws Exception {
        // The order of modes that successive taps on the shuffle indicator and then the repeat
        // indicator produce.
        assertEquals("[SHUFFLE, SEQUENTIAL, ONE_TRACK, ALL_TRACKS, OFF]", tapIndicators(open()));
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsTheListAgainOrKeepsItWhenTheServerIsDown() throws Exception {
        Radio46021 activity = open();
        View window = activity.getWindow().getDecorView();
        // Kept to show that a refresh replaces the fetched item with a new object.
        Object fetched = activity.getListAdapter().getItem(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(showsSpinner(window));
        Host.runStartedServices();
        assertFalse(showsSpinner(window));
        assertNotSame(fetched, activity.getListAdapter().getItem(2));
        assertEquals("Station 46213", ((AudioItem) activity.getListAdapter().getItem(2)).getTitle());

        // With the server down, the refresh still hides its spinner and keeps all three stations.
        radio.stop();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(showsSpinner(window));
        Host.runStartedServices();
        assertFalse(showsSpinner(window));
        assertEquals(3, activity.getListView().getCount());
    }

    @Test
    public void trackInfoShowsTheStationStatusOrTheTitleAloneWhenTheServerIsDown() throws Exception {
        Radio46021 activity = open();
        View info = trackInfo(activity);
        // With the server up, the title also carries the station's current track line and a status
        // block is shown; with it down, that block is GONE.
        assertEquals("Station One\n\nStation 46211 track 1", text(info, R.id.title_text));
        assertEquals("On the air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        assertEquals("Music all day", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A new screen: Robolectric prepares a managed dialog only when it creates it.
        radio.stop();
        info = trackInfo(open());
        assertEquals("Station One", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToTheStation() throws Exception {
        Radio46021 activity = open();
        // Shares the first row through its context menu; the sent intent is read back from the
        // shadow activity.
        contextItem(activity, 0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Station One http://127.0.0.1:46211/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOverflowItemsSetRepeatAndShuffleAndGoToThePlayingStation() throws Exception {
        Host.media(3600000);
        Radio46021 activity = open();
        shadowOf(activity.getListView()).performItemClick(0);
        Host.runStartedServices();
        // The action bar's own menu, as the screen built it; what the bar leaves out is its overflow.
        Menu menu = ReflectionHelpers.getField(activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar", "id", "android")), "mOptionsMenu");
        List<MenuItem> overflow = ReflectionHelpers.callInstanceMethod(menu, "getNonActionItems");
        assertEquals("[Stop, Shuffle on, Shuffle off, Repeat off, Repeat this station, Repeat all, Go to the playing station, About]",
                overflow.toString());
        // The file the screen's repeat and shuffle modes are saved to.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev245803.app307233.AudioActivity", Context.MODE_PRIVATE);

        pick(menu, overflow, "Repeat all");
        // One pick changes the activity's playlist and the service's playlist, and persists the
        // mode, all at once.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getRepeat());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getPlaylist().getRepeat());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        pick(menu, overflow, "Shuffle on");
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        pick(menu, overflow, "Go to the playing station");
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private static void pick(Menu menu, List<MenuItem> overflow, String title) {
        for (MenuItem item : overflow) {
            if (item.getTitle().toString().equals(title)) {
                // Performs the item by id, as a tap on the overflow entry would, then idles so the
                // screen's handling finishes.
                menu.performIdentifierAction(item.getItemId(), 0);
                Host.idle();
                return;
            }
        }
        // A title not in the overflow fails the test rather than passing silently.
        throw new AssertionError("No overflow item " + title);
    }

    @Test
    public void theStartShowsThisScreenWithItsStations() throws Exception {
        // Start.show returns the shown texts of the screen and also writes its image under target,
        // which the second check requires to be non-empty.
        String texts = Start.show(Radio46021.class.getName());
        assertTrue(texts.contains("Station One\nMusic all day\nStation Two\nNews and talk\nStation 46213\nJazz and blues"));
        assertTrue(new File("target/Radio46021.png").length() > 0);
    }
}

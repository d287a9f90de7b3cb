/*
 * Drives the playback service through the same channels the screens use. Binding yields the
 * service object, start intents are delivered through Host.runStartedServices, and every broadcast
 * matching the screens' filter is recorded in order. Each test installs a three-track playlist and
 * sends play, pause or stop intents. It then advances the main looper's clock with runFor so the
 * shadow MediaPlayer moves on, and checks the recorded broadcast extras, the service's getters and
 * the posted notifications. Because setUp gives every source the same length, one
 * runFor(TRACK_MILLIS) ends exactly one track.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback jobs, asked for as the screens do: a bound service, started intents, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.mivorio.dev245803.app307233.";
    /**
     * Every source lasts this long through Host.media, so running the clock by this amount ends
     * the current track and lets the tests step through the playlist one track at a time.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only when the main looper runs and delivers a broadcast, so the checks read it after
     * a send or a runFor, never straight after a direct call.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Must be set before any MediaPlayer prepares, because the provider decides each source's
        // length and its zero prepare delay.
        Host.media(TRACK_MILLIS);
        // The screens' receiver filter.
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + "broadcast.POSITION_CHANGED");
        filter.addAction(PKG + "broadcast.TRACK_CHANGED");
        filter.addAction(PKG + "broadcast.ERROR");
        // The intents need no category of their own to match: a filter only requires that an
        // intent's categories are among the filter's.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Binds as the screens do and sets a playlist of three remote files through the binder. */
    private <T extends AudioService> T bindWithPlaylist(Class<T> serviceClass) {
        // Registers the running instance's binder first; without it the shadow bindService has no
        // binder to hand the connection.
        Host.bindable(serviceClass);
        final List<AudioService> bound = new ArrayList<>();
        app.bindService(new Intent(PKG + "audio.action.START", null, app, serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add((AudioService) ((ServiceBinder<?>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, so bound stays empty until this
        // idle runs and bound.get(0) would throw.
        Host.idle();
        AudioService service = bound.get(0);
        // The sources are only keys for the shadow MediaPlayer: it takes every length from
        // Host.media, and a test can attach an exception to one of them with addException.
        service.setPlaylist(new Playlist.PlaylistBuilder("Test/list", "list").setTracks(Arrays.asList(
                new AudioItem("http://127.0.0.1:1/a.mp3", "Track A", "", AudioItem.SourceType.FILE),
                new AudioItem("http://127.0.0.1:1/b.mp3", "Track B", "", AudioItem.SourceType.FILE),
                new AudioItem("http://127.0.0.1:1/c.mp3", "Track C", "", AudioItem.SourceType.FILE))).build());
        service.applyPlaylist();
        // The cast lets the soundboard test get a SoundboardService back from the same helper.
        return serviceClass.cast(service);
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, as pause and stop send it; the intent and
     * anything it starts are delivered before this returns.
     */
    private void send(String action, Uri data, int trackIndex, Class<?> serviceClass) throws Exception {
        Intent intent = new Intent(action, data, app, serviceClass);
        if (trackIndex >= 0) intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        Host.runStartedServices();
    }

    private void play(AudioService service, int trackIndex) throws Exception {
        // The action string comes from the service itself, so the same helper plays on
        // AudioService and on SoundboardService.
        send(service.getPlayAction(), null, trackIndex, service.getClass());
    }

    private void runFor(int millis) {
        // Moves the main looper's clock forward and runs everything that falls due, which advances
        // the player's position and fires its completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the order of delivery and adds null when a matching broadcast lacks the extra.
            if ((PKG + "broadcast." + action).equals(intent.getAction())) values.add(intent.getStringExtra(PKG + "extra." + extra));
        }
        return values;
    }

    private String notificationText(int id) {
        // The shadow returns null for an id with no posted notification, which the tests read as
        // that notification being removed.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return (notification == null) ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playsTheTrackAskedForWithItsTitleAndANotification() throws Exception {
        AudioService service = bindWithPlaylist(AudioService.class);
        // Index 1 is the second item, so Track B is announced. Preparing is followed straight by
        // Playing because the prepare delay is zero.
        play(service, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Track B"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track B", service.getNowPlayingText());
        // In AudioService, id 3 holds the playing notification and id 4 the paused one, as the
        // next test shows.
        assertEquals("Track B (playing)", notificationText(3));
        runFor(300);
        // Position follows the looper clock exactly: 300 ms run gives 300.
        assertEquals(300, service.getPosition());
    }

    @Test
    public void pausePlayAgainAndStopMoveTheStateAndTellIt() throws Exception {
        AudioService service = bindWithPlaylist(AudioService.class);
        play(service, 0);
        runFor(200);
        send(service.getPauseAction(), null, -1, AudioService.class);
        // While paused, the 500 ms run leaves the position at the 200 it had at pause.
        runFor(500);
        assertEquals(200, service.getPosition());
        assertEquals("Track A (paused)", notificationText(4));
        assertNull(notificationText(3));
        // Playing the same index again resumes rather than restarts: 200 plus 100 gives 300, and
        // no second Preparing is broadcast.
        play(service, 0);
        runFor(100);
        assertEquals(300, service.getPosition());
        send(service.getStopAction(), null, -1, AudioService.class);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertNull(notificationText(3));
        assertNull(notificationText(4));
    }

    @Test
    public void anEndedTrackMovesOnAsTheRepeatModeSaysAndTheLastStops() throws Exception {
        AudioService service = bindWithPlaylist(AudioService.class);
        play(service, 0);
        // Track A ends after 1000 ms and the default mode moves on to B.
        runFor(TRACK_MILLIS);
        assertEquals("Track B", service.getNowPlayingText());
        // With ONE_TRACK, B ends and starts again, which is why B is announced twice below.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        runFor(TRACK_MILLIS);
        assertEquals("Track B", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        runFor(TRACK_MILLIS);
        assertEquals("Track C", service.getNowPlayingText());
        // C is the last track, so with repeat OFF its end stops both the service and the playlist,
        // and the playing notification goes away.
        runFor(TRACK_MILLIS);
        assertEquals(Arrays.asList("Track A", "Track B", "Track B", "Track C"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().getPlayerState());
        assertNull(notificationText(3));
    }

    @Test
    public void aSourceThatCannotOpenStopsWithAnError() throws Exception {
        // Registered before binding, so opening C throws. The state list then holds only Stopped,
        // so the failure comes before any Preparing is announced.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/c.mp3"), new IOException("refused"));
        AudioService service = bindWithPlaylist(AudioService.class);
        play(service, 2);
        assertEquals(Arrays.asList("Stopped"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Cannot play Track C"), extras("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void soundboardPlaysSoundsByIndexAndUrlPausesAndStops() throws Exception {
        SoundboardService service = bindWithPlaylist(SoundboardService.class);
        play(service, 2);
        runFor(100);
        assertEquals(100, service.getPosition());
        // SoundboardService posts under id 1, unlike AudioService.
        assertEquals("Track C (playing)", notificationText(1));
        // The URL action carries its source as the intent's data instead of a track index, and the
        // service shows that URI as its now-playing text.
        send("com.mivorio.dev245803.app307233.soundboard.action.URL", Uri.parse("http://127.0.0.1:1/d.mp3"), -1, SoundboardService.class);
        runFor(100);
        // The new source starts from zero, so 100 ms run gives 100 again, after a second Preparing
        // and Playing.
        assertEquals(100, service.getPosition());
        assertEquals("http://127.0.0.1:1/d.mp3", service.getNowPlayingText());
        send(service.getPauseAction(), null, -1, SoundboardService.class);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        send(service.getStopAction(), null, -1, SoundboardService.class);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Paused", "Stopped"),
                extras("STATE_CHANGED", "STATE"));
        assertNull(notificationText(1));
    }
}

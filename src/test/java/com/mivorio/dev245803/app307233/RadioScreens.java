/*
 * Shared base of the radio screen tests, typed by the ListActivity under test. Before each test it
 * starts a RadioServer on the subclass's ports; after each test it stops the host's services and
 * then the server. The helpers launch the screen with AudioService bindable, read texts and
 * visibility from views, press buttons and context menu items, and drive the shuffle and repeat
 * indicators. Helpers that trigger work run Host.runStartedServices or Host.idle afterwards, so
 * callers can assert straight away.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/**
 * The radio screens' tests' shared part: each test runs with the screen's stand-in stations, and
 * these helpers launch the screen, look at its views and press them.
 */
public abstract class RadioScreens<T extends ListActivity> {

    /**
     * The activity class that open launches, with an Intent aimed at it.
     */
    private final Class<T> screen;
    private final int[] ports;
    /**
     * Protected so that tests can stop the server partway through and check how the screen behaves
     * without it.
     */
    protected RadioServer radio;

    protected RadioScreens(Class<T> screen, int... ports) {
        this.screen = screen;
        this.ports = ports;
    }

    @Before
    public void setUp() throws Exception {
        radio = RadioServer.start(ports);
    }

    @After
    public void tearDown() {
        // Services stop before the server, so none is still talking to it when it goes away.
        Host.stopServices();
        radio.stop();
    }

    /** Launches the screen with the playback service to bind, and runs what it starts. */
    T open() throws Exception {
        // AudioService must be made bindable before launch, because the screen binds to it as it
        // starts.
        Host.bindable(AudioService.class);
        T activity = Host.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
        // Runs the services the launch started, so the station list is loaded before the activity
        // is returned.
        Host.runStartedServices();
        return activity;
    }

    static String text(View view, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        // Checks only this view's own flag; a hidden parent does not make this false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    /** Long-presses the station's row and picks the context menu item with this title. */
    static void contextItem(ListActivity activity, int position, int title) {
        // performLongClick returns false if nothing handled the press, which fails the test here.
        assertTrue(activity.getListView().getChildAt(position).performLongClick());
        Host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their shown title against the string resource, so a renamed
            // string still matches.
            if (items.getItem(i).toString().equals(activity.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                Host.idle();
                return;
            }
        }
        // Reached only when no item carries the title, such as a menu that lacks Share.
        throw new AssertionError("No context menu item " + activity.getString(title));
    }

    /** Picks Track info for the first station and returns the info dialog's view once it shows. */
    static View trackInfo(ListActivity activity) throws Exception {
        contextItem(activity, 0, R.string.audio_context_menu_track_info);
        // Waits until the newest dialog is an AlertDialog, is showing and has inflated the info
        // layout, so its views can be read.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Taps the shuffle indicator twice, then the repeat indicator three times, and gives the
     * screen's playlist mode after each tap.
     */
    static String tapIndicators(ListActivity activity) {
        // Reads the activity's private playlist field, so it breaks if that field is renamed.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Bare views that carry only the indicator ids are passed to onClick, so the id is all
        // that tells the two taps apart.
        View shuffle = new View(activity);
        shuffle.setId(R.id.indicator_shuffle_box);
        View repeat = new View(activity);
        repeat.setId(R.id.indicator_repeat_box);
        List<Object> modes = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ((View.OnClickListener) activity).onClick(shuffle);
            modes.add(playlist.getShuffleMode());
        }
        for (int i = 0; i < 3; i++) {
            ((View.OnClickListener) activity).onClick(repeat);
            modes.add(playlist.getRepeat());
        }
        return modes.toString();
    }

    /** Whether a progress spinner shows in the view or under it. */
    static boolean showsSpinner(View view) {
        // isShown is false when the view or any ancestor is hidden or detached, which ends the
        // search for that branch.
        if (!view.isShown()) return false;
        if (view instanceof ProgressBar) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsSpinner(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}

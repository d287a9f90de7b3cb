/*
 * Checks the pull-to-refresh list by placing it in a plain activity's window and dispatching real
 * touch sequences to it. drag sends down, move, move, up; the first move just passes the touch
 * slop, so the second move's distance is the pull itself. settle runs one second of main-looper
 * time so animations and posted work finish before the checks. shownTexts gathers the text of
 * every visible TextView, which is how the refreshing label's visibility is read. refreshes counts
 * the listener's calls.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    /**
     * A new activity per test instance, so each test starts with an empty window and a zero
     * refresh count.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final String refreshingLabel = activity.getString(R.string.pull_to_refresh_refreshing_label);
    private int refreshes;

    /** A list of two rows in the activity's window, built as a layout builds it unless a mode is given. */
    private PullToRefreshListView show(PullToRefreshListView view) {
        view.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "one", "two" }));
        view.setOnRefreshListener(new PullToRefreshAdapterViewBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        activity.setContentView(view);
        settle();
        return view;
    }

    @Test
    public void pullDownPastTheHeaderRefreshesUntilCompleted() {
        PullToRefreshListView view = show(new PullToRefreshListView(activity, Robolectric.buildAttributeSet().build()));

        // Half the header's height does not pull past the header, so releasing neither refreshes
        // nor shows the label.
        drag(view, view.getHeaderHeight() / 2);
        assertEquals(0, refreshes);
        assertFalse(shownTexts(view).contains(refreshingLabel));

        // Twice the header's height pulls past it: one refresh, and the label stays shown until
        // onRefreshComplete.
        drag(view, 2 * view.getHeaderHeight());
        assertEquals(1, refreshes);
        assertTrue(shownTexts(view).contains(refreshingLabel));

        view.onRefreshComplete();
        settle();
        assertFalse(shownTexts(view).contains(refreshingLabel));
        // After completion and a settle, the view has scrolled back to its resting position.
        assertEquals(0, view.getScrollY());

        // The list's own setEmptyView goes through the outer view and back without looping.
        TextView empty = new TextView(activity);
        view.getRefreshableView().setEmptyView(empty);
        assertSame(empty, view.getRefreshableView().getEmptyView());
    }

    @Test
    public void pullUpListRefreshesFromTheBottom() {
        // In pull-up mode a downward pull does nothing; only the upward pull from the bottom
        // refreshes.
        PullToRefreshListView view = show(new PullToRefreshListView(activity, PullToRefreshListView.MODE_PULL_UP_TO_REFRESH));

        drag(view, 2 * view.getHeaderHeight());
        assertEquals(0, refreshes);

        drag(view, -2 * view.getHeaderHeight());
        assertEquals(1, refreshes);
        assertTrue(shownTexts(view).contains(refreshingLabel));
    }

    /** Drags by distance beyond the touch slop (positive: down) and releases. */
    private void drag(View view, int distance) {
        // One more than the slop, so the first move strictly exceeds it and the drag is
        // recognised.
        final float slop = ViewConfiguration.get(activity).getScaledTouchSlop() + 1;
        final float from = view.getHeight() / 2f;
        // If the slop were 9 and distance 100, the first move lands at from+10 and the last at
        // from+110, so the pull beyond the recognised point is exactly 100; a negative distance
        // mirrors this upward.
        final float to = from + Math.signum(distance) * slop + distance;
        // All four events share one timestamp, so no velocity comes into play.
        final long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, from + Math.signum(distance) * slop, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, to, 0));
        settle();
    }

    private static void settle() {
        // One second of looper time is enough for the scroll animations to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String shownTexts(View view) {
        // isShown also checks ancestors, so a hidden view contributes nothing, nor do its
        // children.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text ends with a newline, so one label can be found with contains in the joined
            // result.
            return ((TextView) view).getText() + "\n";
        }
        final StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}

/*
 * Checks that a ScrollingTextView keeps its marquee running after focus moves to another view. It
 * builds a narrow single-line text set to marquee forever, beside an EditText, and shows the
 * window. It reads TextView's private marquee through reflection after each focus change, letting
 * the looper settle each time.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {

    /** TextView keeps its marquee private: it runs while Marquee.isRunning(). */
    @Test
    public void keepsItsMarqueeWhenFocusLeaves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new ScrollingTextView(activity);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee repeat without end, so it cannot stop on its own
        // during the test.
        text.setMarqueeRepeatLimit(-1);
        text.setFocusableInTouchMode(true);
        text.setText("A station name far too long to fit in the width it is given");
        EditText other = new EditText(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(other);
        // A width of 10 px is far narrower than the text, so the text must scroll.
        layout.addView(text, 10, LinearLayout.LayoutParams.WRAP_CONTENT);
        activity.setContentView(layout);
        Host.showWindow(activity);
        settle();
        text.requestFocus();
        settle();
        assertTrue(marqueeRunning(text));

        // Moving focus to the EditText would normally stop a plain TextView's marquee; here it
        // must keep running.
        other.requestFocus();
        settle();
        assertTrue(marqueeRunning(text));
    }

    private static boolean marqueeRunning(TextView text) {
        Object marquee = ReflectionHelpers.getField(text, "mMarquee");
        // mMarquee is null until a marquee has been created.
        return marquee != null && ReflectionHelpers.<Boolean>callInstanceMethod(marquee, "isRunning");
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}

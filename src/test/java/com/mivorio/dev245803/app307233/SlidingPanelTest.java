/*
 * Checks that a SlidingPanel built by the layout inflater takes its fade duration from the
 * animationDuration attribute. Without that attribute the duration is 300 ms. The duration is read
 * from the panel's private animation field.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    @Test
    public void inflatedPanelTakesItsDurationAttribute() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the attribute set to 500 the fade lasts 500 ms; with an empty attribute set it
        // falls back to 300 ms.
        assertEquals(500, durationOf(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build()));
        assertEquals(300, durationOf(activity, Robolectric.buildAttributeSet().build()));
    }

    /** The duration of the fade of a panel the layout inflater creates from attrs. */
    private static long durationOf(Activity activity, AttributeSet attrs) throws ClassNotFoundException {
        // A null prefix makes createView load the fully qualified class name as given and call the
        // constructor that takes attrs.
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(activity).createView(activity, SlidingPanel.class.getName(), null, attrs);
        // Reads the private field animation, so the test depends on that name.
        return ReflectionHelpers.<Animation>getField(panel, "animation").getDuration();
    }
}

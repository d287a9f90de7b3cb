package com.mivorio.dev245803.app307233;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric leaves out, shared by the start and the tests: it starts a
 * screen as the launcher does and lets the main thread run what was posted to it.
 */
public final class Host {

    private Host() {
    }

    /** Creates, starts and resumes the activity with its window shown, as the launcher does. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** Runs what is posted to the main thread, such as delivered broadcasts. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tells the activity's window that the app is visible, as the window manager does on a device;
     * views such as a marquee run only in a visible window.
     */
    public static void showWindow(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
    }
}

/*
 * Counts started activities through static lifecycle hooks that each activity calls itself, and
 * logs every event with the current count. The count rises in onStart and falls in onStop, so
 * isAppVisible is right only if every activity calls both as a pair.
 */
package com.mivorio.dev245803.app307233;

import android.app.Activity;
import android.util.Log;

/**
 * The app's own record of its activities' lifecycle: how many are started, and each event in
 * the log.
 */
final class ActivityTracker {
    private static final String TAG = "ActivityTracker";
    /**
     * Never reset; an onStart without its onStop leaves it one too high.
     */
    private static int startedCount;

    private ActivityTracker() {
    }

    static void onCreate(Activity activity) {
        log(activity, "create");
    }

    static void onStart(Activity activity) {
        startedCount++;
        log(activity, "start");
    }

    /** A stopped activity starts again; onStart follows and names it. */
    static void onRestart() {
        Log.i(TAG, "restart, started: " + startedCount);
    }

    static void onResume(Activity activity) {
        log(activity, "resume");
    }

    static void onPause(Activity activity) {
        log(activity, "pause");
    }

    static void onStop(Activity activity) {
        startedCount--;
        log(activity, "stop");
    }

    static void onBackPressed(Activity activity) {
        log(activity, "back");
    }

    static void onDestroy(Activity activity) {
        log(activity, "destroy");
    }

    /** True while any activity of the app is started (visible). */
    static boolean isAppVisible() {
        return startedCount > 0;
    }

    private static void log(Activity activity, String event) {
        Log.i(TAG, activity.getClass().getSimpleName() + " " + event + ", started: " + startedCount);
    }
}

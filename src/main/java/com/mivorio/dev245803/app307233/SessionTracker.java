/*
 * Records a new usage session in private preferences only while no screen of the app is visible,
 * so moving between screens adds nothing.
 */
package com.mivorio.dev245803.app307233;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Counts the app's usage sessions in its own preferences: a session starts when a screen is
 * created while no screen of the app is visible.
 */
final class SessionTracker {

    private SessionTracker() {
    }

    /**
     * Call this while a screen is being created, before it shows; once any screen is visible the
     * call does nothing. From the default of 0, the first session stores count 1 and its start
     * time in milliseconds, and apply writes asynchronously.
     */
    static void start(Activity activity) {
        if (ActivityTracker.isAppVisible()) return;
        SharedPreferences prefs = activity.getSharedPreferences("sessions", Activity.MODE_PRIVATE);
        prefs.edit()
                .putInt("count", prefs.getInt("count", 0) + 1)
                .putLong("started", System.currentTimeMillis())
                .apply();
    }
}

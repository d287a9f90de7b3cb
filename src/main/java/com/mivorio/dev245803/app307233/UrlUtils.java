/*
 * Sends URLs to outside apps with a view intent and tells which URLs belong to the app store or
 * video sites.
 */
package com.mivorio.dev245803.app307233;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app: app store and video web links go to the app that views them.
 */
final class UrlUtils {

    private UrlUtils() {
    }

    /** Throws ActivityNotFoundException when no app views the URL. */
    static void openExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static boolean isSpecialUrl(String url) {
        // A URL with no host, such as a relative one, is never special; the suffix test also
        // matches subdomains such as m.youtube.com.
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals("play.google.com") || host.endsWith("youtube.com") || host.equals("youtu.be"));
    }

    /** True when an outside app took the URL. */
    static boolean openSpecialUrl(Activity activity, String url) {
        try {
            openExternal(activity, url);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no app views the URL the result is false, so the caller can fall back to
            // opening it some other way.
            return false;
        }
    }
}

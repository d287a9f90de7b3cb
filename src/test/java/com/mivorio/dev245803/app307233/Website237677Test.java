/*
 * Robolectric tests that launch the Website237677 activity through open, which adds the page extra
 * only when one is given, and then drive it from outside. The tests reach the WebView's shadow and
 * its WebViewClient to call navigation callbacks by hand. They check which page loads, the refresh
 * item and spinner, back-key history, hand-off of outside links to other apps, the toast when
 * there is no dialer, and the about dialog.
 */
package com.mivorio.dev245803.app307233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website237677Test {

    /**
     * A null page leaves the extra unset, so the activity picks its own default. The first test
     * shows what that default is and how a given page is placed under the asset folder.
     */
    private Website237677 open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website237677.class);
        if (page != null) intent.putExtra("com.mivorio.dev245803.app307233.NAVIGATION_PAGE", page);
        return Host.launch(Website237677.class, intent).get();
    }

    @Test
    public void opensTheAssetPageOrTheNamedOne() {
        assertEquals("file:///android_asset/Website237677/index.html",
                shadowOf(open(null).webView).getLastLoadedUrl());
        // The extra "/contact.html" is appended to the same asset folder that holds index.html.
        assertEquals("file:///android_asset/Website237677/contact.html",
                shadowOf(open("/contact.html").webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsWithTheSpinnerWhileLoading() {
        Website237677 activity = open(null);
        ShadowWebView webView = shadowOf(activity.webView);
        WebViewClient client = webView.getWebViewClient();
        // clickMenuItem returns true only when the activity handled the item. The reload count of
        // exactly 1 shows that refresh went through reload once.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, webView.getReloadInvocations());
        // The callbacks are called directly, so the spinner state is tested against them alone and
        // not against any real page load.
        client.onPageStarted(activity.webView, webView.getLastLoadedUrl(), null);
        assertTrue(RadioScreens.showsSpinner(activity.getWindow().getDecorView()));
        client.onPageFinished(activity.webView, webView.getLastLoadedUrl());
        assertFalse(RadioScreens.showsSpinner(activity.getWindow().getDecorView()));
    }

    @Test
    public void backGoesThroughThePageHistoryFirst() {
        Website237677 activity = open(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String contact = "file:///android_asset/Website237677/contact.html";
        // An asset link must still count as handled by the client. The history is then filled in
        // by hand so that the back key has one page to return to.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, contact));
        // The shadow keeps no history of its own: record the two pages as the WebView would.
        shadowOf(activity.webView).pushEntryToHistory("file:///android_asset/Website237677/index.html");
        shadowOf(activity.webView).pushEntryToHistory(contact);
        // The first press finds an earlier entry, so it calls goBack once and the activity stays
        // open. The second press finds none left, so it finishes the activity.
        pressBack(activity);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Website237677 activity) {
        // Both DOWN and UP are sent so that the activity sees a whole press, whichever of the two
        // its back handling reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void outsideSchemesGoToOutsideApps() {
        Website237677 activity = open(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Each row pairs a link with the intent action it must start. Only tel dials; all the
        // others view.
        String[][] links = {{"tel:5550100", Intent.ACTION_DIAL}, {"mailto:radio@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=radio", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, link[0]));
            // getNextStartedActivity takes the queued intent off the queue, so each turn of the
            // loop checks the intent for its own link.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
    }

    @Test
    public void telWithNoDialerShowsTheToast() {
        Website237677 activity = open(null);
        // With activity checking on, an intent that no installed app can take is not started. The
        // tel link must still be reported as handled, and the toast must say that no dialer is
        // available.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "tel:5550100"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutItemShowsTheAboutDialog() {
        Website237677 activity = open(null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cast requires the about dialog to be an android.app.AlertDialog. Its title must be
        // the app name.
        assertEquals(activity.getString(R.string.app_name), shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
    }
}

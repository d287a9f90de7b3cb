/*
 * An activity that hosts a WebView, themes its action bar and configures JavaScript, storage,
 * plugins and zoom. The first page comes from an asset named in an intent extra, otherwise from
 * saved state, otherwise from a URL string resource. PageClient shows a spinner in the refresh
 * item while pages load and routes links by scheme: special URLs, dialer, mail, map, store and
 * video links go to other apps, and everything else loads in the WebView. Lifecycle callbacks go
 * to the trackers, and WebView pause and resume are called by reflection.
 */
package com.mivorio.dev245803.app307233;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;

public class Website237677 extends SherlockActivity {

    WebView webView;
    private int pendingPage = -1;
    /**
     * When true, links that are not asset URLs are handed to an external app instead of loading
     * here.
     */
    private boolean localOnly = false;

    /**
     * The value -1 means the theme id has not been resolved yet.
     */
    int themeId = -1;
    private static UiHelper.ListThemeHelper listThemeHelper = new UiHelper.ListThemeHelper();
    private MenuItem refreshItem;
    private boolean isPageLoading = false;

    /**
     * Both flags start false; geolocationEnabled gates both the WebView setting and the answer to
     * permission prompts, and zoomEnabled drives four zoom settings together.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.website237677);

        if (themeId == -1)
            themeId = UiHelper.getThemeId(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            UiHelper.setupActionBar(ab, false, listThemeHelper.getDisplayOptions(this, "list"));
            UiHelper.applyTheme(this, ab, themeId);
        }

        // The manager has to exist before the getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // SDK_INT above 7 means API 8 or later, the first level with setPluginState.
        if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //Try to launch an activity to handle the download
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Both the URL and the MIME type are set, so the target app is chosen by content
                // type; with no match the URL is opened externally instead.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Couldn't find activity to handle download, try opening it externally
                    UrlUtils.openExternal(webView.getContext(), url);
                }
            }
        });

        String filename = "";
        Intent intent = getIntent();
        if (intent != null) {
            filename = intent.getStringExtra("com.mivorio.dev245803.app307233.NAVIGATION_PAGE");
        }

        if (filename != null && !filename.equals(""))
            webView.loadUrl("file:///android_asset" + "/" + "Website237677" + filename);
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Website237677_webview_content));



        SessionTracker.start(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs only when no page extra is given.
        webView.saveState(outState);
    }

    protected final void showProgress() {

        // refreshItem is null until the menu exists; onCreateOptionsMenu shows the spinner then if
        // a load is already running.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    protected final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView's history; only when no page remains does the activity
        // handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityTracker.onStop(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog id 0 is the about dialog; any other id goes to the base class.
            case 0:
                dialog = DialogFactory.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be built after a load has started, so the spinner is restored from
        // isPageLoading.
        if (isPageLoading) showProgress();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) webView.reload();
                break;
            default:
                // Items UiHelper does not handle go to the base class; all others report true.
                if (!UiHelper.handleOptionsItem(this, item))
                    return super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // WebView is paused by reflection and cookie syncing stops while the activity is paused;
        // onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        ActivityTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only a public no-argument method of that name; if lookup or
                // invocation fails, the exception is dropped and the call does nothing.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    final private class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size: an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Permission is granted without being remembered (retain false); when the flag is off,
            // the callback is not answered here.
            if (geolocationEnabled) callback.invoke(origin, true, false);
        }
    }

    final private class PageClient extends WebViewClient {
        /**
         * Holds the last URL routed by shouldOverrideUrlLoading and replaces about:blank below.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // isPageLoading is read by onCreateOptionsMenu to restore the spinner.
            isPageLoading = true;
            showProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isPageLoading = false;
            hideProgress();
            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true means the link was handled here; false lets the WebView load it itself.
         * Special URLs are checked first, then the known schemes, then localOnly.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = null;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // Perform special handling for special urls.
                if (UrlUtils.isSpecialUrl(url) && UrlUtils.openSpecialUrl(Website237677.this, url)) {
                    return true;
                }

                if (scheme != null) {
                    // tel links open the dialer; if that fails a toast is shown, and true is still
                    // returned so the WebView never tries to load a tel URL.
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            // No applications can handle it
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            // No applications can handle it
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            boolean result = false;
            // In local-only mode every branch returns true: asset URLs load in the WebView, others
            // try an external app and fall back to the WebView.
            if (localOnly) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            UrlUtils.openExternal(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {
                            // Cannot find application to handle request
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception ex) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else {
                // Otherwise the URL is loaded here and true returned, except the webkit asset URL,
                // which returns false; about:blank reloads the previous lastUrl instead.
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                        result = true;
                    } else {
                        view.loadUrl(lastUrl);
                        lastUrl = lastUrl;
                        result = true;
                    }
                }
            }
            return result;
        }
    }
}

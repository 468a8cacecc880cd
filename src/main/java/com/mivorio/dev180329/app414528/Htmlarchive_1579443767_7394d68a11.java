/*
 * Shows a bundled HTML archive in a WebView, with a toolbar refresh item that also serves as a
 * loading indicator, an ad in a content layout, and routing of non-web links to other apps.
 * onCreate configures the WebView and attaches two clients. ArchiveChromeClient handles
 * geolocation prompts and database quota requests, and ArchiveViewClient handles page start and
 * finish, load errors and URL overrides. onCreate then loads an asset page named by the launch
 * intent, the saved state, or a default page from resources, in that order of preference. The
 * clients share activity fields: currentUrl for refresh and retry, pageLoading and refreshItem for
 * the indicator, resumed to gate dialogs, and geoCallback/geoOrigin, which hold a pending
 * geolocation request until a request-code-1 permission result answers it.
 */
package com.mivorio.dev180329.app414528;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1579443767_7394d68a11 extends MivorioActivity {
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is enabled
     * for this activity.
     */
    private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();
    /**
     * Both permissions are always requested together with request code 1, and
     * onRequestPermissionsResult allows location only if every returned result is granted.
     */
    private static String[] locationPermissions;
    WebView webView;
    private String currentUrl;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
     * -1.
     */
    int themeColor = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    private int spareCode = -1;
    /**
     * True between onResume and onPause; showRetryDialog shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * Only assigned here, so handleUrlOverride sends sms/smsto links to openExternalApp and takes
     * its in-WebView branch for other links.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending geolocation answer while the runtime permission is asked;
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    static {
        locationPermissions = new String[] {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
    }

    /**
     * The refresh item's expanded action view acts as the loading indicator; onPageFinished
     * collapses it again. It does nothing before the menu exists.
     */
    protected final void showLoadingIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Htmlarchive_1579443767_7394d68a11_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the color only if it is still the -1 sentinel.
        if (themeColor == -1)
            themeColor = ThemeResolver.getThemeColor(this);
        setToolbarTitle(R.string.Htmlarchive_1579443767_7394d68a11_activity_title);

        // Creates the sync manager instance that onPause, onResume and onPageFinished later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        // The WebView setting is turned on only when the flag allows it; the chrome client still
        // checks the flag for each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
                    true);
        }

        // The plugin state is set only on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons are hidden even when zooming is enabled, so zooming is by
        // gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are never fetched by the WebView itself; each download URL is handed to
        // another app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Try to open the file
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The content is opened first with its MIME type in a viewing app. If no app
                // handles that type, the URL is handed to IntentUtils.openInBrowser instead.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            navPage = startIntent.getStringExtra("com.mivorio.dev180329.app414528.NAVIGATION_PAGE");
        }

        // An intent page wins over saved state; a missing (null) or empty extra falls back to
        // restoring state or to the default page.
        if (navPage != null && !navPage.equals("")) {
            String targetUrl = "file:///android_asset/Htmlarchive_1579443767_7394d68a11" + navPage;
            webView.loadUrl(targetUrl);

        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Used only on a fresh start with no navigation page; the default URL comes from a
                // string resource.
                webView.loadUrl(getString(R.string.Htmlarchive_1579443767_7394d68a11_webview_content));
            }
        }

        // The layout is expected to contain contentAdLayout; onDelayedAdLoad repeats this same
        // load.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted could not expand the
        // item, so the indicator is shown here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            showLoadingIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Same ad placement and container as in onCreate.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check matters because onRenderProcessGone may already have destroyed the view
        // and set the field to null.
        if (webView != null) webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up
        // to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Reloads currentUrl rather than calling reload(). After an error the view shows
            // about:blank, and onPageStarted never stores that URL, so currentUrl still holds the
            // failed page. reload() is used only while currentUrl is null.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                // The item is consumed even when the WebView is gone.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // call the web view's onPause method via reflection
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code used by both permission requests in ArchiveChromeClient.
        // Other codes, or a result with no pending callback, go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = false;
            // Location is allowed only if at least one result arrived and every one is granted.
            // For example, {GRANTED, DENIED} gives false, and an empty array also gives false.
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The last argument false means the decision is not retained, so the page's next
            // geolocation request prompts again.
            geoCallback.invoke(geoOrigin, allowed, false);
            // Cleared so a later permission result cannot answer the same request twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // call the web view's onResume method via reflection
        invokeWebViewMethod("onResume");

        // Restarts the cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's state is saved along with the state of the activity's own views.
        super.onSaveInstanceState(outState);
        // The saved WebView state is restored in onCreate only when the launch intent names no
        // navigation page.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout has to provide webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers the WebView's database quota requests and geolocation prompts, using the activity's
     * geolocation fields and its permission flow.
     */
    final class ArchiveChromeClient extends WebChromeClient {

        @SuppressWarnings("deprecation")
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB is given a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // There are three outcomes. With both permissions already granted, location is allowed
            // at once. With geolocation enabled but permission missing, the request is parked and
            // permission is asked. With geolocation disabled, location is denied.
            if (geolocationEnabled) {
                // Both permissions must already be granted; if either is missing, both are
                // requested again.
                if (ContextCompat.checkSelfPermission(Htmlarchive_1579443767_7394d68a11.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Htmlarchive_1579443767_7394d68a11.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so that onRequestPermissionsResult or the dialog
                    // listeners can answer this prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale dialog comes first when the system reports that an explanation
                    // should be shown for either permission; otherwise permission is requested
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1579443767_7394d68a11.this, "android.permission.ACCESS_FINE_LOCATION")
                            || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1579443767_7394d68a11.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the same request as the direct path; its
                                        // result arrives in onRequestPermissionsResult with code
                                        // 1.
                                        ActivityCompat.requestPermissions(Htmlarchive_1579443767_7394d68a11.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, like dismissing the dialog, denies location
                                        // without retaining the decision.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Htmlarchive_1579443767_7394d68a11.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(oc)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Htmlarchive_1579443767_7394d68a11.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is disabled for this screen, so every prompt is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page start and finish for the indicator and for currentUrl, turns main-page load
     * errors into a retry dialog, and decides which URLs the WebView loads and which go to other
     * apps.
     */
    final class ArchiveViewClient extends WebViewClient {
        /**
         * The last URL dispatched or allowed to load; when the WebView is asked to load
         * about:blank, handleUrlOverride goes back to this URL instead.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, hides the indicator and flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            // When the blank error page finishes loading, the whole back history is dropped, so
            // the back key then leaves the activity instead of stepping through the blank page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry still target the page that failed.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            showLoadingIcon();
        }

        /**
         * Both error callbacks funnel into showRetryDialog, which ignores failures of any URL
         * other than currentUrl, such as subresources.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Display alert regarding error
            showRetryDialog(view, failingUrl);
        }

        /**
         * This overload gets the failing URL from the request; the handling is the same as in the
         * older callback.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Display alert regarding error
            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true tells the system the app handled the renderer crash, so the app process
         * is not killed. The destroyed WebView is set to null, and later uses of webView have to
         * check for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Cleanup the old instance
            if (webView != null) {
                // The crashed view cannot be reused, so it is destroyed and the field is nulled;
                // onDestroy, the menu and invokeWebViewMethod check for null.
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads funnel into handleUrlOverride; the string overload first blocks a
            // null or empty URL.
            return handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl without being dispatched.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        /**
         * Acts only when the failing URL is the current main page. It replaces the error page with
         * about:blank, then offers Retry only if the activity is resumed and not finishing.
         */
        private void showRetryDialog(WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // The blank page loads even when the dialog is not shown, such as when the error
                // arrives while the activity is paused.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Htmlarchive_1579443767_7394d68a11.this);
                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");

                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retry reloads currentUrl, which still names the failed page because
                            // onPageStarted skips about:blank.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    alertDialog.create().show();
                }
            }
        }

        /**
         * Returning true stops the WebView from loading the URL, and false lets it load. App links
         * are checked first, then tel, sms/smsto, mailto, geo, market and vnd.youtube are sent to
         * other apps, and all remaining URLs are split by useExternalHandler.
         */
        private boolean handleUrlOverride(WebView view, Uri u) {
            String scheme = u.getScheme();
            String urlString = u.toString();

            // An app link is always blocked in the WebView; if IntentUtils cannot open it, only a
            // toast with the link's display string is shown.
            if (UriChecker.isAppLink(u)) {
                if (!IntentUtils.handleAppLink(Htmlarchive_1579443767_7394d68a11.this, u))
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriChecker.getDisplayString(u)), Toast.LENGTH_SHORT).show();

                lastUrl = u.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // The tel URI is converted to a dialer URI and sent with ACTION_DIAL, which opens
                // the dialer instead of placing the call.
                Uri telUri = UriChecker.toDialerUri(u);
                launchIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.applyFlags(telUri, 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme)
                    || "smsto".equals(scheme))) {
                // If external handler is requested, we will fall through to it below.
                Uri intentUri = UriIntentFactory.applyFlags(u, 5432);
                // The return value of openExternalApp is ignored; the link is consumed either way.
                openExternalApp(intentUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Each of these schemes goes to launchIntentWithFallback with its own flag value
                // and fallback message, and the link is consumed even if no app is found.
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(u, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(u, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(u, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(u, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode, URLs that UriChecker wants in the WebView load there, and all others
            // are converted and opened in a browser.
            if (useExternalHandler) {
                String urlToOpen = null;
                Uri actualUri = null;
                try {
                    // Checked before any conversion, so these URLs load in place with lastUrl
                    // updated.
                    if (UriChecker.shouldLoadInWebView(u)) {
                        lastUrl = urlString;
                        return false;
                    }

                    actualUri = UriIntentFactory.toExternalUri(u);
                    urlToOpen = actualUri.toString();

                    // A missing browser produces only a toast; the URL is still consumed and
                    // recorded.
                    try {
                        IntentUtils.openInBrowser(view.getContext(), urlToOpen);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastUrl = urlToOpen;
                    return true;

                } catch (Exception ex) {
                    // Any other exception lands here. The toast names the original URL, the
                    // converted URL when conversion succeeded, or the original again; every path
                    // blocks the load.
                    if (UriChecker.shouldLoadInWebView(u)) {
                        Toast.makeText(getApplicationContext(), Htmlarchive_1579443767_7394d68a11.this.getString(R.string.failed_to_open_url,
                                UriChecker.formatForDisplay(UriChecker.getDisplayString(u))), Toast.LENGTH_SHORT)
                                .show();

                    } else if (actualUri != null) {
                        // Conversion succeeded, so the converted URL is shown and recorded instead
                        // of the original.
                        Toast.makeText(getApplicationContext(), Htmlarchive_1579443767_7394d68a11.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayString(actualUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlToOpen;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), Htmlarchive_1579443767_7394d68a11.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayString(u)),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Records the original URL for the remaining failure paths.
                    lastUrl = urlString;
                    return true;
                }

            } else {
                // This asset URL loads without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }

                // about:blank is never loaded through here. Instead the activity goes back to
                // lastUrl. For example, if lastUrl is "geo:0,0", its scheme matches the list and
                // handleUrlOverride sends it to a map app again.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    boolean isExternalScheme = false;

                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // These are the schemes whose earlier dispatch left the WebView on
                        // about:blank rather than on a real page.
                        if ("mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme)) {
                            isExternalScheme = true;
                        }
                    }

                    // This recursion ends because lastUri has a non-blank scheme, so it never
                    // reaches this about:blank branch again.
                    if (isExternalScheme) {
                        // This recursion ends because lastUri has a non-blank scheme, so it
                        // never reaches this about:blank branch again.
                        handleUrlOverride(view, lastUri);
                    } else {
                        // For any other scheme, lastUrl is loaded back into the WebView.
                        view.loadUrl(lastUrl);
                    }
                    // The blank request itself is always blocked.
                    return true;
                }

                // Every other URL is recorded and loaded by the WebView.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * lastUrl is recorded before launching, so a later about:blank request can re-dispatch the
         * link. Any exception from startActivity produces a toast and false.
         */
        private boolean openExternalApp(Uri u, String scheme) {
            lastUrl = u.toString();
            try {
                startActivity(IntentUtils.createExternalIntent(u, scheme));
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * lastUrl is recorded first for the about:blank branch. A launch failure shows the
         * fallback message unless it is 0, and every caller in this class passes a string
         * resource.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackString) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception ex) {
                if (fallbackString != 0)
                    Toast.makeText(getApplicationContext(), fallbackString, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    // call a web view method via reflection
    private void invokeWebViewMethod(String name) {
        // Looks up the public no-argument WebView method with the given name and calls it; lookup
        // and invocation errors are swallowed, and nothing happens when the view is null.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);

            } catch (NoSuchMethodException e) {
                // do nothing

            } catch (IllegalAccessException e) {
                // do nothing

            } catch (InvocationTargetException e) {
                // do nothing

            }
        }
    }
}

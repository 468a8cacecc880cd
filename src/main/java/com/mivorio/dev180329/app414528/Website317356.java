/*
 * Shows one WebView screen whose first page is chosen in onCreate: a bundled asset page named by
 * an intent extra, else the restored WebView state, else a default URL from resources. PageClient
 * decides for each navigation whether the WebView loads it or an outside activity takes it (app
 * links, tel, sms, mailto, geo, market, vnd.youtube). It records the last URL it handled so an
 * about:blank placeholder can be replaced, and it swaps failed page loads for a blank page plus a
 * retry dialog. ChromeClient links WebView geolocation prompts to Android runtime permissions,
 * keeping the pending callback in fields until onRequestPermissionsResult answers it. Lifecycle
 * methods pause and resume the WebView and cookie sync and keep the resumed flag the error dialog
 * checks, while the refresh menu item doubles as the loading indicator.
 */
package com.mivorio.dev180329.app414528;

import android.Manifest;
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
import java.lang.reflect.Method;

public class Website317356 extends MivorioActivity {
    /**
     * One shared static instance; in this class it is used only by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;

    int themeColor = -1;
    private int unusedIndex = -1;
    /**
     * Last URL a page started loading, other than about:blank; refresh and the dialog's Retry
     * reload it, and handleReceivedError ignores failures whose URL differs from it.
     */
    private String lastUrl;
    /**
     * When true, sms links skip their own branch in handleUrlScheme and every URL not caught
     * earlier goes through the external-open branch instead of loading in place.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
     * indicator at once.
     */
    private boolean loading = false;
    /**
     * True only between onResume and onPause; the network error dialog is not shown while it is
     * false.
     */
    private boolean resumed;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while it is false every prompt is denied.
     */
    private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

    /**
     * Pending geolocation answer and its origin, set only when permissions must still be asked for
     * and cleared once onRequestPermissionsResult answers them.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // themeColor starts at -1 and is resolved only while it still holds that value.
        if (themeColor == -1) {
            themeColor = ThemeResolver.getThemeColor(this);
        }

        setToolbarTitle(R.string.Website317356_activity_title);
        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, which depend on this instance existing.
        CookieSyncManager.createInstance(this); // Enable cookie sync manager.
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some insecure content, and third-party
            // cookies are accepted for this WebView only.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
       	// The database path is built from the package name, so it points inside this app's own
       	// data directory.
       	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // With zoomEnabled true, pinch zoom works while the on-screen buttons stay hidden, and
        // overview mode with a wide viewport makes pages fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, IntentUtils opens the URL in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }

            }
        });

        // Check the intent for a passed in website address
        String websiteAddress = "";
        Intent intent = getIntent();
        if (intent != null) {
        	websiteAddress = intent.getStringExtra("com.mivorio.dev180329.app414528.NAVIGATION_PAGE");
        }

        if (websiteAddress != null && !websiteAddress.equals("")) {
        	websiteAddress = "file:///android_asset/" + "Website317356" + websiteAddress;
        	webView.loadUrl(websiteAddress);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website317356_webview_content));
        }

        // onDelayedAdLoad loads an ad into the same layout again.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

	}    

    /**
     * Finds a public no-argument WebView method by name through reflection and calls it. A missing
     * method or a failed call is swallowed, which makes the call a no-op, and nothing happens
     * while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Don't need to do anything, the method will not be callable here
            } catch (IllegalAccessException e) {
                // Don't expect an exception from these methods.
            } catch (InvocationTargetException e) {
                // Don't expect an exception from these methods.
            }
        }
    }
	
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setContentView() {
    	// onCreate looks up webView1 and contentAdLayout, so this layout must provide both.
    	setContentView(R.layout.webview_main);
    }
    
	// Override the back button for helping navigate webviews
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed only while the WebView has history to go back to; otherwise the
    	// activity's default handling runs.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
   	}    

   	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   // The WebView's history goes into the same bundle, which onCreate restores only when no
	   // address extra is present.
	   if (webView != null) webView.saveState(outState);
	}

    /**
     * Decides for each navigation whether the WebView loads it (return false) or the load is
     * cancelled and handled here (return true).
     */
    final class PageClient extends WebViewClient {
        // Last URL handled by this client, used when returning from about:blank
        String lastHandledUrl = "";

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through, so resources load normally.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer API callback; it and the String variant both funnel into handleUrlScheme.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString != null && !urlString.equals("")) {
                Uri uri = Uri.parse(urlString);
                return handleUrlScheme(view, uri);
            } else {
                // A null or empty URL is stored and its load cancelled, without being parsed.
                lastHandledUrl = urlString;
                return true;
            }
        }

        /**
         * Branch order matters: app links are tested first, tel is always taken, and sms only
         * while openExternally is false. For example "tel:123" becomes a dialer URI and opens the
         * dialer through ACTION_DIAL without placing the call. Whether or not an app was found,
         * the tel, sms, mailto, geo, market and vnd.youtube branches all return true, so the
         * WebView never loads those URLs itself.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // IntentUtils tries the app link; if it reports failure a toast names the link, and
            // the link is still recorded and blocked.
            if (UriChecker.isAppLink(uri)) {
                if (!IntentUtils.handleAppLink(Website317356.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastHandledUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                Uri dialUri = UriIntentFactory.applyFlags(UriChecker.toDialerUri(uri), 5432);
                launchActionIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriIntentFactory.applyFlags(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = UriIntentFactory.applyFlags(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriIntentFactory.applyFlags(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriIntentFactory.applyFlags(uri, 5432);
                launchActionIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriIntentFactory.applyFlags(uri, 5383);
                launchActionIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri browserUri = null;
                String redirectUrl = null;

                try {
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        lastHandledUrl = url;
                        //Want to open this in our web view, we can handle it.
                        return false;
                    } else {
                        browserUri = UriIntentFactory.toExternalUri(uri);
                        redirectUrl = browserUri.toString();
                    }

                    try {
                        IntentUtils.openInBrowser(view.getContext(), redirectUrl);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastHandledUrl = redirectUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (browserUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                        lastHandledUrl = redirectUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastHandledUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastHandledUrl);
                boolean isExternalScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // The list holds the schemes given special branches above, plus "mivorio".
                    isExternalScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isExternalScheme) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastHandledUrl);
                }
                return true;
            } else {
                //Default case, let the web view attempt to retrieve it normally.
                lastHandledUrl = url;
                return false;
            }
        }

        /**
         * Records the URI before launching so the about:blank replay can repeat it. Any exception
         * from startActivity shows the given message, and an errorId of 0 suppresses it.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorId) {
            lastHandledUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same as launchActionIntent, but the intent comes from IntentUtils.createExternalIntent
         * and the message on failure is fixed.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastHandledUrl = uri.toString();
            try {
                startActivity(IntentUtils.createExternalIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping the blank placeholder keeps lastUrl on the real page, so Retry and refresh
            // return to it after an error.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            // onPageFinished clears the flag and collapses the indicator again.
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            //Force the cookie manager to sync after every url loaded.
            CookieSyncManager.getInstance().sync();

            // Once the placeholder finishes, the history is cleared, so onKeyDown's canGoBack
            // check stops returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass only the failing URL on; the filtering happens in
            // handleReceivedError.
            handleReceivedError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest req, WebResourceError rerr) {
            handleReceivedError(view, req.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.M)
        private void handleReceivedError (final WebView view, final String url) {
            if (lastUrl != null && lastUrl.equals(url)) {
                // Stop the default error screen
                view.loadUrl("about:blank");

                // The page is still replaced by the blank placeholder even when the dialog is
                // skipped.
                if (!resumed || isFinishing()) {
                    //Suppress the network error message
                    return;
                }

                // We have no internet connection
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(Website317356.this);
                //Set dialog header
                builder.setTitle("No Internet connection");
                //Set dialog body
                builder.setMessage("Please check your connection and try again.");
                //Set positive button and listener
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // lastUrl still names the failed page, because onPageStarted did not
                        // overwrite it for about:blank.
                        if (lastUrl != null) {
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                //Set negative button and listener
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                //Display dialog
                builder.create().show();
            }
        }

        /**
         * After this runs the field is null, and the null checks in onKeyDown,
         * onSaveInstanceState, invokeWebViewMethod, refresh and onDestroy skip the WebView.
         * PageClient's own callbacks use their view parameter, not this field.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){
            // Release the WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // By returning true here, we prevent the app from crashing
            return true;
        }
    }

    /**
     * Handles storage quota requests and geolocation prompts for the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota,
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already held, the origin is allowed at once, and the final
                // false means the grant is not retained.
                if (ContextCompat.checkSelfPermission(Website317356.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website317356.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields because the answer arrives later, from the rationale dialog
                    // or from onRequestPermissionsResult.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // When the system says to explain first, OK requests the permissions, while
                    // Cancel or dismissing the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website317356.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website317356.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website317356.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        (new AlertDialog.Builder(Website317356.this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    } else {
                        // No explanation needed, so the permissions are requested directly and the
                        // pending callback waits in the fields.
                        ActivityCompat.requestPermissions(Website317356.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * An expanded refresh action view serves as the loading indicator; onPageFinished collapses
     * it.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; every other result goes to
        // the superclass.
        if (requestCode != 1 || geolocationCallback == null || geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The grant needs every result to be granted: [GRANTED, GRANTED] allows, [GRANTED, DENIED]
        // denies, and an empty array leaves it false.
        boolean allowed = false;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
                allowed = true;
            }
        }
        geolocationCallback.invoke(geolocationOrigin, allowed, false);
        // Clearing both fields stops a later result from answering the same prompt twice.
        geolocationCallback = null;
        geolocationOrigin = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the indicator is shown right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Repeats the ad load from onCreate into the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloading lastUrl instead of calling reload() returns to the failed page after
                // an error, rather than refreshing the blank placeholder; reload() is used only
                // when no page has started yet.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume undoes both and
        // sets resumed again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public void onDestroy() {
        super.onDestroy();
        // Destroys the WebView after the superclass's teardown, unless onRenderProcessGone already
        // released it.
        if (webView != null) webView.destroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website317356_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached depends on the helper's check for the "material"
        // theme.
        return helper.isThemeEnabled(this, "material");
    }
}

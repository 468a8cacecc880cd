/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity, routing links and downloads and
 * answering location and storage requests from pages. onCreate configures the WebView and picks
 * the first page from an intent extra, saved state or a string resource. After that,
 * UrlWebViewClient decides for each link whether the WebView loads it or an external app receives
 * it, and GeoChromeClient handles location prompts and database quota. The activity and both
 * clients share state: reloadUrl and loading are set as pages start and finish, then read by the
 * refresh item and the retry dialog. resumed decides whether dialogs may be shown, and geoCallback
 * and geoOrigin carry a pending location request over to onRequestPermissionsResult.
 */
package com.mivorio.dev180329.app414528;

import android.Manifest;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1579445758_cd4ecb70c6 extends MivorioActivity  {
	/**
	 * Assigned in onCreate and set to null in onRenderProcessGone, so code that can run after a
	 * renderer crash checks it for null first.
	 */
	WebView webView;
    MenuItem refreshItem;
	int themeColor = -1;
	private int pendingCode = -1;
	/**
	 * When true, handleUrl sends ordinary links to the browser unless UriChecker keeps them in the
	 * WebView, and sms/smsto links skip their own branch.
	 */
	private boolean externalLinks = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu inflated mid-load can still show the
	 * indicator.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt answer; while false, every
	 * location prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Last non-blank URL whose load started. Refresh and the retry dialog reload it even after the
	 * view has been switched to about:blank.
	 */
	private String reloadUrl;
	/**
	 * Held only while a runtime permission request is outstanding; onRequestPermissionsResult
	 * answers it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Tracks onResume/onPause so the retry dialog is not shown on an activity that is not in the
	 * foreground.
	 */
	private boolean resumed;
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ThemeChecker themeChecker = new ThemeChecker();

	// Calls a no-argument WebView method by reflection, ignoring it when unavailable.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException ignore) {
			} catch (IllegalAccessException ignore) {
			} catch (InvocationTargetException ignore) {
			}
		}
	}

    /**
     * Expands the refresh item's action view as the loading indicator, and onPageFinished
     * collapses it. A null item, meaning the menu is not built yet, is skipped;
     * onCreateOptionsMenu catches up through the loading flag.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
 	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Htmlarchive_1579445758_cd4ecb70c6_activity_title);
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
		return themeChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks the colour as not yet resolved.
		if (themeColor == -1) {
			themeColor = ThemeResolver.getThemeColor(this);
		}
		setToolbarTitle(R.string.Htmlarchive_1579445758_cd4ecb70c6_activity_title);
		// The sync manager must exist before the getInstance calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name under the app's private data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some HTTP content; third-party cookies
			// are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview mode and wide viewport together; the on-screen zoom
		// buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that views the URL with its MIME type; if none is
		// installed, the URL opens in the browser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// The start page is chosen in order: intent extra, then saved WebView state, then the
		// default URL resource. For example, an extra "/index.html" is appended to the bundled
		// asset folder path.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev180329.app414528.NAVIGATION_PAGE");
		}
		// An empty or absent extra falls through, so a recreated activity restores its history
		// instead of reloading.
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Htmlarchive_1579445758_cd4ecb70c6" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Htmlarchive_1579445758_cd4ecb70c6_webview_content));
		}
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is looked up on each inflate because showLoadingIndicator and onPageFinished
        // work on this reference.
        refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the activity when there is nothing
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh: {
			if (webView != null) {
				// reloadUrl is used in preference to reload() because after an error the current
				// page is about:blank, and reload() would only reload the blank page.
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView onPause/onResume are called by name so the call is skipped quietly where the
		// method is missing.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// An empty result array, as on a cancelled request, counts as denied; otherwise every
			// permission must be granted.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing the pending request makes a later result with the same code fall through to
			// the base class.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which only runs when no navigation extra was
			// passed.
			webView.saveState(outState);
		}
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
		setContentView(R.layout.webview_main);
	}

	final class GeoChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates, e.g. an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be held to grant at once.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1579445758_cd4ecb70c6.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1579445758_cd4ecb70c6.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The request is stored before asking, since the answer arrives later in
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;
					// If no rationale is needed, the system dialog is shown directly; otherwise an
					// explanation dialog comes first, and OK leads to the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1579445758_cd4ecb70c6.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1579445758_cd4ecb70c6.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Htmlarchive_1579445758_cd4ecb70c6.this, locationPermissions, 1);
					} else {
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Htmlarchive_1579445758_cd4ecb70c6.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or cancelling answers the page with a denial
									// without requesting the permission.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1579445758_cd4ecb70c6.this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed off; the about:blank branch of handleUrl replays
		 * it.
		 */
		String lastUrl = "";

		private void showRetryDialog(final WebView view, String url) {
			// Errors for any URL other than the page whose load last started are ignored, so a
			// failing sub-resource does not blank the page.
			if (reloadUrl != null && reloadUrl.equals(url)) {
				// Replaces the WebView's error page; onPageStarted leaves reloadUrl on the failed
				// URL, so Retry reloads it.
				view.loadUrl("about:blank");
				// A dialog needs a foreground activity that is not finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1579445758_cd4ecb70c6.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI as lastUrl before launching and returns whether an activity started. An
		 * errorResId of 0 suppresses the toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorResId) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception ex) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same as launchIntentWithFallback, but the intent is built by IntentUtils from the URI
		 * and scheme, and failure always shows the generic toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				startActivity(IntentUtils.createExternalIntent(uri, scheme));
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link is consumed here, or false to let the WebView load it. Checks
		 * run in order, so app links and special schemes win over the externalLinks routing.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriChecker.isAppLink(uri)) {
				if (!IntentUtils.handleAppLink(Htmlarchive_1579445758_cd4ecb70c6.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel links always open the dialer, even when no dialer exists; the toast then
				// reports it, and the link is still consumed.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.applyFlags(UriChecker.toDialerUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(UriIntentFactory.applyFlags(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				Uri launchUri = null;
				try {
					if (UriChecker.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					launchUri = UriIntentFactory.toExternalUri(uri);
					url = launchUri.toString();
					try {
						IntentUtils.openInBrowser(view.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch (Exception ignore) {
					if (UriChecker.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (launchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else {
				if ("about:blank".equalsIgnoreCase(url)) {
					// A blank page after an intercepted link: retry that link.
					final Uri lastUri = Uri.parse(lastUrl);
					String lastScheme = null;
					if (lastUri != null) {
						lastScheme = lastUri.getScheme();
					}
					// For the listed schemes, which the WebView cannot load itself, the saved link
					// is dispatched through handleUrl again instead of being loaded.
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Any other URL is remembered and loaded by the WebView.
					lastUrl = url;
					return false;
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and indicator set in onPageStarted, then persists cookies.
			loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page keeps Back from returning to it or to
			// the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so reloadUrl keeps pointing at the real page after
			// showRetryDialog blanks the view.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			// Every main-frame or resource error is handled the same way through showRetryDialog.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The crashed view cannot be reused, so it is destroyed and dropped. Returning true
			// tells the system the crash was handled, so the app process keeps running.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are blocked outright; any other URL is parsed and handed to
			// handleUrl, the same path as the request-based overload.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}
	}
}

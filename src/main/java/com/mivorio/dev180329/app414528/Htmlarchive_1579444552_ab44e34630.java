/*
 * Shows one WebView screen that loads a bundled asset page named in the launching intent, a
 * restored session, or a default address from resources, and sends each clicked link to the
 * WebView or to another app according to its scheme. onCreate configures the WebView and attaches
 * two inner clients: UrlWebViewClient routes links, remembers the last handled address and reports
 * failed page loads, while ChromeWebClient answers storage-quota and geolocation prompts. Shared
 * fields connect them. currentUrl is set when a page starts and reused by refresh and retry, and
 * pageLoading with refreshItem keeps the loading indicator right even when the menu is built
 * mid-load. The pending geolocation callback and origin carry a prompt across the runtime
 * permission request.
 */
package com.mivorio.dev180329.app414528;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1579444552_ab44e34630
        extends MivorioActivity
{
  /**
   * Both permissions are requested together under request code 1, and the result handler allows
   * location only if every one comes back granted.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled.
   */
  private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
  WebView webView;
  MenuItem refreshItem;
  /**
   * -1 marks the colour as not yet resolved, and onCreate fills it only in that case.
   */
  int themeColor = -1;
  private int spareCode = -1;
  /**
   * When false, sms and smsto links go to the generic external launcher. When true, they fall into
   * the custom-scheme branch of handleUrlLoading, which then decides every link not matched
   * earlier.
   */
  private boolean useCustomSchemes = false;
  /**
   * Holds the address of the latest non-blank page that started loading. Refresh and Retry reload
   * it, and showNoConnectionDialog reacts only to errors for this address.
   */
  private String currentUrl;
  /**
   * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can expand
   * the indicator at once.
   */
  private boolean pageLoading = false;
  /**
   * True between onResume and onPause; the no-connection dialog is shown only while it holds.
   */
  private boolean resumed;
  /**
   * While this is false, geolocation stays off in the settings and ChromeWebClient denies every
   * prompt at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives all four zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Filled when a geolocation prompt needs a runtime permission request, and cleared once the
   * result has been delivered.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  
  // Calls a WebView lifecycle method by name, ignoring it when unavailable.
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView != null)
    {
      try
      {
        // The lookup finds only public methods that take no arguments. An exception thrown inside
        // the invoked method is swallowed too, so the caller cannot tell whether the call ran.
        WebView.class.getMethod(methodName).invoke(this.webView);
        return;
      }
      catch (NoSuchMethodException localNoSuchMethodException) {}catch (IllegalAccessException localIllegalAccessException) {}catch (InvocationTargetException localInvocationTargetException) {}
    }
  }
  
  /**
   * The refresh item's expanded action view serves as the loading indicator. Nothing happens
   * before onCreateOptionsMenu has stored the item.
   */
  protected final void startRefreshing()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Htmlarchive_1579444552_ab44e34630_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // The parent screen counts as reachable only when the shared checker reports the "material"
    // theme enabled.
    return parentHelper.isThemeEnabled(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    // Back steps through the page history earlier, in onKeyDown, which consumes the key while the
    // WebView can go back.
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.themeColor == -1) {
      this.themeColor = ThemeResolver.getThemeColor(this);
    }
    setToolbarTitle(R.string.Htmlarchive_1579444552_ab44e34630_activity_title);
    // The getInstance calls in onPause, onResume and onPageFinished depend on this instance having
    // been created first.
    CookieSyncManager.createInstance(this);
    this.webView = findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new ChromeWebClient());
    // Geolocation is enabled in the settings only if the flag is already set at this point.
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new UrlWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Web SQL database files are kept under the app's own data directory.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies can be set only from API 21 on, hence the guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Pinch zoom, overview fit and wide viewport follow zoomEnabled together, while the on-screen
    // zoom buttons stay hidden either way.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // The WebView does not save downloads itself; each download address is handed to an app
    // registered for its MIME type.
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Htmlarchive_1579444552_ab44e34630.this.startActivity(localIntent);
          return;
        }
        catch (ActivityNotFoundException localActivityNotFoundException)
        {
          // Reached when no app handles that address and type; the address is then opened in a
          // browser instead.
          IntentUtils.openInBrowser(Htmlarchive_1579444552_ab44e34630.this.webView.getContext(), url);
        }
      }
    });
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.mivorio.dev180329.app414528.NAVIGATION_PAGE");
    }
    // An explicit page extra wins over saved state, which wins over the default content string.
    // getStringExtra gives null when the extra is absent, hence the null check.
    if ((navigationPage != null) && (!navigationPage.equals(""))) {
      this.webView.loadUrl("file:///android_asset/" + "Htmlarchive_1579444552_ab44e34630" + navigationPage);
    } else if (savedInstanceState != null) {
      // Restores the back and forward list that onSaveInstanceState wrote into this bundle.
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(getString(R.string.Htmlarchive_1579444552_ab44e34630_webview_content));
    }
    // onDelayedAdLoad requests the same content ad again.
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so the page callbacks can expand and collapse it. A load that started before the menu
    // existed is shown here through pageLoading.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      startRefreshing();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The field is null here if the render process died, because onRenderProcessGone has already
    // destroyed the view.
    if (this.webView != null) {
      this.webView.destroy();
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key walks the WebView history first; the activity handles it only when there is no
    // earlier page.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null)
    {
      // Reloads currentUrl rather than calling reload(), because after an error the WebView shows
      // about:blank while currentUrl still names the failed page. reload() is used only before any
      // page has started.
      if (this.currentUrl != null) {
        this.webView.loadUrl(this.currentUrl);
      } else {
        this.webView.reload();
      }
    }
    return true;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 belongs to the geolocation request. Any other code, or a result with no prompt
    // pending, goes to the base class.
    if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location is allowed only when every requested permission was granted.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults)
    {
      if (result != PackageManager.PERMISSION_GRANTED)
      {
        granted = false;
        break;
      }
    }
    // false as the last argument tells the WebView not to remember the decision. Clearing the
    // fields afterwards sends any later code-1 result to the base class.
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    // Set after the WebView and cookie sync resume, paired with the reset in onPause.
    this.resumed = true;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Writes the WebView history into the bundle that onCreate later passes to restoreState.
      this.webView.saveState(outState);
    }
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void setContentView()
  {
    // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
    setContentView(R.layout.webview_main);
  }
  
  /**
   * Answers storage and geolocation requests from pages, using the activity's geolocation flag and
   * pending-prompt fields.
   */
  final class ChromeWebClient
          extends WebChromeClient
  {
    private ChromeWebClient()
    {
      super();
    }
    
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Each time a quota is exceeded, it is raised to twice the estimate; for example, an
      // estimate of 5 MB gives 10 MB.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // When geolocation is disabled the origin is refused without any system permission check.
      if (!Htmlarchive_1579444552_ab44e34630.this.geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      // If both permissions are already granted, location is allowed with no dialog.
      if ((ContextCompat.checkSelfPermission(Htmlarchive_1579444552_ab44e34630.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Htmlarchive_1579444552_ab44e34630.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored before either path asks the user, so the dialog listeners and
      // onRequestPermissionsResult can answer the prompt.
      Htmlarchive_1579444552_ab44e34630.this.pendingGeoCallback = callback;
      Htmlarchive_1579444552_ab44e34630.this.pendingGeoOrigin = origin;
      // If neither permission needs a rationale, the request goes out directly; otherwise a
      // rationale dialog comes first.
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1579444552_ab44e34630.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1579444552_ab44e34630.this, "android.permission.ACCESS_COARSE_LOCATION")))
      {
        ActivityCompat.requestPermissions(Htmlarchive_1579444552_ab44e34630.this, Htmlarchive_1579444552_ab44e34630.locationPermissions, 1);
        return;
      }
      String message = Htmlarchive_1579444552_ab44e34630.this.getString(R.string.location_permission_request);
      DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          // Negative denies the origin at once; positive starts the same request as the direct
          // path.
          case DialogInterface.BUTTON_NEGATIVE: 
            Htmlarchive_1579444552_ab44e34630.this.pendingGeoCallback.invoke(Htmlarchive_1579444552_ab44e34630.this.pendingGeoOrigin, false, false);
            break;
          case DialogInterface.BUTTON_POSITIVE: 
            ActivityCompat.requestPermissions(Htmlarchive_1579444552_ab44e34630.this, Htmlarchive_1579444552_ab44e34630.locationPermissions, 1);
            return;
          default: 
            break;
          }
        }
      };
      // Cancelling the dialog, for example with the back key, denies the origin just as the
      // negative button does.
      DialogInterface.OnCancelListener rationaleCancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Htmlarchive_1579444552_ab44e34630.this.pendingGeoCallback.invoke(Htmlarchive_1579444552_ab44e34630.this.pendingGeoOrigin, false, false);
        }
      };
      // One click listener serves both buttons and tells them apart by the which argument.
      new AlertDialog.Builder(Htmlarchive_1579444552_ab44e34630.this).setMessage(message).setPositiveButton(android.R.string.ok, rationaleClickListener).setNegativeButton(android.R.string.cancel, rationaleClickListener).setOnCancelListener(rationaleCancelListener).create().show();
    }
  }
  
  /**
   * Decides for each link whether the WebView loads it or another app opens it, and turns
   * main-page load errors into a blank page with a retry dialog.
   */
  final class UrlWebViewClient
          extends WebViewClient
  {
    /**
     * Holds the last address handled or launched, starting empty. When a load of about:blank is
     * intercepted, handleUrlLoading replays it.
     */
    String lastUrl = "";
    
    private UrlWebViewClient()
    {
      super();
    }
    
    private void showNoConnectionDialog(final WebView view, String url)
    {
      // Errors for any address other than currentUrl, such as subresources, are ignored.
      if ((Htmlarchive_1579444552_ab44e34630.this.currentUrl == null) || (!Htmlarchive_1579444552_ab44e34630.this.currentUrl.equals(url))) {
        return;
      }
      // Swaps in a blank page. onPageStarted skips about:blank, so currentUrl still names the
      // failed page for Retry and refresh.
      view.loadUrl("about:blank");
      // The dialog is skipped while the activity is paused or finishing, so no window is opened
      // for a screen that is not shown.
      if ((Htmlarchive_1579444552_ab44e34630.this.resumed) && (!Htmlarchive_1579444552_ab44e34630.this.isFinishing()))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1579444552_ab44e34630.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Retry reloads whatever currentUrl holds at the moment of the click.
            if (Htmlarchive_1579444552_ab44e34630.this.currentUrl != null) {
              view.loadUrl(Htmlarchive_1579444552_ab44e34630.this.currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }
    
    private boolean launchExternalIntent(Uri uri, String scheme)
    {
      // Recorded before the launch, so a later about:blank can replay the address even if the
      // launch fails.
      this.lastUrl = uri.toString();
      try
      {
        Htmlarchive_1579444552_ab44e34630.this.startActivity(IntentUtils.createExternalIntent(uri, scheme));
        return true;
      }
      catch (Exception localException)
      {
        // Any exception, not only a missing app, shows this toast and returns false.
        Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    
    /**
     * Returns true when the link is consumed here, whether launched, replayed or refused, and
     * false to let the WebView load it itself.
     */
    private boolean handleUrlLoading(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // App links are checked before any scheme test and are always consumed, even when no app
      // opens them.
      if (UriChecker.isAppLink(uri))
      {
        if (!IntentUtils.handleAppLink(Htmlarchive_1579444552_ab44e34630.this, uri)) {
          Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), Htmlarchive_1579444552_ab44e34630.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        launchIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.applyFlags(UriChecker.toDialerUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Htmlarchive_1579444552_ab44e34630.this.useCustomSchemes) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchExternalIntent(UriIntentFactory.applyFlags(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.applyFlags(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // From here on every remaining link is decided in this branch. Addresses that UriChecker
      // marks for the WebView load inline; any other is converted and opened in a browser.
      if (Htmlarchive_1579444552_ab44e34630.this.useCustomSchemes)
      {
        String externalUrl = null;
        Uri externalUri = null;
        try
        {
          if (UriChecker.shouldLoadInWebView(uri))
          {
            this.lastUrl = url;
            return false;
          }
          externalUri = UriIntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try
          {
            IntentUtils.openInBrowser(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException localActivityNotFoundException)
          {
            Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception localException) {}
        // Reached only when the try block threw. The toast names the original address, or the
        // converted one if conversion had already succeeded.
        if (UriChecker.shouldLoadInWebView(uri))
        {
          Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), Htmlarchive_1579444552_ab44e34630.this.getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
        }
        else
        {
          if (externalUri != null)
          {
            Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), Htmlarchive_1579444552_ab44e34630.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = externalUrl;
            return true;
          }
          Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), Htmlarchive_1579444552_ab44e34630.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = url;
        return true;
      }
      // This internal asset address loads inline without changing lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // After an error page, either hand the last link back to its app or reload it.
      if ("about:blank".equalsIgnoreCase(url))
      {
        // For example, a lastUrl of "tel:123" has scheme tel and goes back to the dialer, while an
        // https address is reloaded in the WebView.
        Uri lastUri = Uri.parse(this.lastUrl);
        boolean isExternalScheme = false;
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
            isExternalScheme = true;
          }
        }
        if (isExternalScheme) {
          // The replayed address has one of the listed schemes, never about:blank, so the
          // recursion goes at most one level deep.
          handleUrlLoading(view, lastUri);
        } else {
          view.loadUrl(this.lastUrl);
        }
        return true;
      }
      // Ordinary links are remembered and left to the WebView.
      this.lastUrl = url;
      return false;
    }
    
    private boolean launchIntentWithFallback(String action, Uri uri, int messageId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Htmlarchive_1579444552_ab44e34630.this.startActivity(new Intent(action, uri));
        return true;
      }
      catch (Exception localException)
      {
        // A message id of 0 suppresses the toast.
        if (messageId != 0) {
          Toast.makeText(Htmlarchive_1579444552_ab44e34630.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }
    
    @Override
    public final void onLoadResource(WebView view, String url) {}
    
    @Override
    public final void onPageFinished(WebView view, String url)
    {
      Htmlarchive_1579444552_ab44e34630.this.pageLoading = false;
      if (Htmlarchive_1579444552_ab44e34630.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Htmlarchive_1579444552_ab44e34630.this.refreshItem);
      }
      // Writes cookies from memory to storage once each page has finished.
      CookieSyncManager.getInstance().sync();
      // The whole back history is wiped when the blank error page finishes, so onKeyDown then
      // finds no earlier page to return to.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The blank error page is skipped, so currentUrl keeps the address that failed.
      if (!url.equals("about:blank")) {
        Htmlarchive_1579444552_ab44e34630.this.currentUrl = url;
      }
      Htmlarchive_1579444552_ab44e34630.this.pageLoading = true;
      Htmlarchive_1579444552_ab44e34630.this.startRefreshing();
    }
    
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Older callback form that takes the failing address as a string; it is handled the same
      // way.
      showNoConnectionDialog(view, failingUrl);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      // Every main-frame error is reported as a lost connection.
      showNoConnectionDialog(view, request.getUrl().toString());
    }
    
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // Returning true tells the system the crash was handled, so the app is not killed. The view
      // is destroyed and nulled, which is why other methods test webView for null.
      if (Htmlarchive_1579444552_ab44e34630.this.webView != null)
      {
        Htmlarchive_1579444552_ab44e34630.this.webView.destroy();
        Htmlarchive_1579444552_ab44e34630.this.webView = null;
      }
      return true;
    }
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlLoading(view, request.getUrl());
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty address is consumed and stored without loading.
      if ((url != null) && (!url.equals(""))) {
        return handleUrlLoading(view, Uri.parse(url));
      }
      this.lastUrl = url;
      return true;
    }
  }
}

/*
 * Robolectric tests for the Website screen. They cover what it loads with and without a page
 * extra, the refresh spinner and reload, back walking the page history, and link routing to other
 * apps or to app screens, with toasts when nothing can open a link. They also cover the
 * no-connection dialog that a load error brings up. Each test starts a fresh screen, drives its
 * WebViewClient callbacks directly and reads the results from Robolectric's shadows.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Asset URL of the bundled page, which the screen loads when an intent names "/index.html".
     */
    private static final String PAGE = "file:///android_asset/Website317356/index.html";

    /**
     * Idling after setup lets the initial load posted to the main looper happen before the test
     * reads the last loaded URL.
     */
    private Website317356 start(Intent intent) {
        ActivityController<Website317356> controller = Robolectric.buildActivity(Website317356.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static WebViewClient client(Website317356 screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    @Test
    public void loadsTheWebAddressOrTheBundledPageNamedInTheIntent() throws Exception {
        Website317356 screen = start(new Intent());
        // With no extra, the screen loads the address held in the Website317356_webview_content
        // string resource.
        assertEquals(screen.getString(R.string.Website317356_webview_content), shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("Website", screen.getTitle().toString());

        Intent intent = new Intent().putExtra("com.mivorio.dev180329.app414528.NAVIGATION_PAGE", "/index.html");
        screen = start(intent);
        assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
        // Opening and closing the asset confirms the bundled page exists; open throws otherwise.
        screen.getAssets().open("Website317356/index.html").close();
    }

    @Test
    public void refreshReloadsTheLastPageWithTheSpinnerOnUntilItFinishes() {
        Website317356 screen = start(new Intent());
        MenuItem refresh = screen.refreshItem;
        WebView view = screen.webView;
        client(screen).onPageStarted(view, PAGE, null);
        assertTrue(refresh.isActionViewExpanded());
        client(screen).onPageFinished(view, PAGE);
        assertFalse(refresh.isActionViewExpanded());

        // Loading about:blank first means the assertion passes only if refresh loads PAGE, the
        // page the callbacks above reported, not the WebView's last load.
        view.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Website317356 screen = start(new Intent());
        // The shadow's canGoBack flag stands in for history. With it set, back calls goBack once
        // and the screen stays; cleared, the count stays at 1 and the screen finishes.
        shadowOf(screen.webView).setCanGoBack(true);
        pressBack(screen);
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(screen.webView).setCanGoBack(false);
        pressBack(screen);
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        assertTrue(screen.isFinishing());

        screen = start(new Intent());
        // Once the renderer is reported gone, back leaves the screen even though the history was
        // never faked.
        assertTrue(client(screen).onRenderProcessGone(screen.webView, null));
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(Website317356 screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksOpenTheMatchingAppOrToastThatNoneIsThere() {
        Website317356 screen = start(new Intent());
        WebViewClient client = client(screen);
        // Columns: the link, the intent action expected for it, and the name of the string
        // resource toasted when no app can take it. Only tel uses ACTION_DIAL.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL, "dialer_not_available"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "no_email_clients_configured"},
                {"geo:0,0?q=library", Intent.ACTION_VIEW, "no_app_found_to_open_map_location"},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "no_app_found_to_open_market_link"},
                {"vnd.youtube:example", Intent.ACTION_VIEW, "no_app_found_to_open_url"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(screen.webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            // For example, "geo:0,0?q=library" has scheme geo and scheme-specific part
            // "0,0?q=library", and both must reach the started intent unchanged.
            assertEquals(Uri.parse(link[0]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
            assertEquals(Uri.parse(link[0]).getScheme(), started.getData().getScheme());
        }
        // A link in the app's own scheme that names this screen starts a new instance of it, with
        // the rest of the link, "/index.html", in the page extra.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "mivorio:Website317356/index.html"));
        Intent own = shadowOf(screen).getNextStartedActivity();
        assertEquals(Website317356.class.getName(), own.getComponent().getClassName());
        assertEquals("/index.html", own.getStringExtra(IntentUtils.NAVIGATION_PAGE));

        // From here on, starting an unresolved intent throws. Nothing here resolves, so every link
        // in the table falls back to its toast, and an unknown own-scheme screen toasts
        // failed_to_open_url.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(screen.webView, "mivorio:Nowhere"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio:Nowhere"), ShadowToast.getTextOfLatestToast());
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(screen.webView, link[0]));
            int text = screen.getResources().getIdentifier(link[2], "string", screen.getPackageName());
            assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
        }
        // Ordinary web links return false so the WebView loads them itself, and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, "https://example.com/next"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aLoadErrorShowsTheNoConnectionDialogWhoseRetryReloads() {
        Website317356 screen = start(new Intent());
        WebView view = screen.webView;
        client(screen).onPageStarted(view, PAGE, null);
        // A host lookup failure takes the same path as the archives' missing-file error: the
        // content is blanked and the dialog is shown.
        client(screen).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the Retry click posts before the reload and the dialog's state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }
}

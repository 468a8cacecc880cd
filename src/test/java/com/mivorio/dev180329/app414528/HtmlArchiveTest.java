package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The three HTML-archive screens (issue 3); the link rules they share with the website are in WebsiteTest. */
@RunWith(RobolectricTestRunner.class)
public class HtmlArchiveTest {
    /**
     * Intent extra key that carries the page a screen should open. The app-link test expects it to
     * hold a path with a leading slash, such as "/page2.html".
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev180329.app414528.NAVIGATION_PAGE";
    /**
     * Order matters: the app-link test expects each archive's index page to link to the next entry
     * here, wrapping from the last back to the first.
     */
    private static final Class<?>[] ARCHIVES = {Htmlarchive_1579443767_7394d68a11.class,
            Htmlarchive_1579444552_ab44e34630.class, Htmlarchive_1579445758_cd4ecb70c6.class};

    /**
     * setup() drives create, start and resume. Idling the main looper then runs any posted work,
     * such as the first page load, before the caller reads getLastLoadedUrl.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String page(Class<?> archive, String name) {
        return "file:///android_asset/" + archive.getSimpleName() + "/" + name;
    }

    /**
     * The \A delimiter makes Scanner return the whole stream as one token. open throws if the
     * asset is missing, so calling this alone asserts that the file exists; an empty file makes
     * next() throw.
     */
    private static String asset(Activity activity, String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Sends both the down and the up event so that a handler on either one sees a complete press.
     */
    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The cast relies on every archive layout holding a WebView with id webView1.
     */
    private static WebView webView(Activity archive) {
        return (WebView) archive.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity archive) {
        return shadowOf(webView(archive)).getWebViewClient();
    }

    @Test
    public void eachArchiveOpensFromTheHomeScreenAtItsIndexPage() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        for (Class<?> archive : ARCHIVES) {
            // The title resource is found by the name "<SimpleName>_activity_title". getIdentifier
            // returns 0 when it is absent, and getString(0) then throws.
            String title = home.getString(home.getResources().getIdentifier(
                    archive.getSimpleName() + "_activity_title", "string", home.getPackageName()));
            // If no row matches, position stays -1 and the click below fails; if several rows
            // match, the last one wins.
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(list.getItemAtPosition(i))) position = i;
            }
            shadowOf(list).performItemClick(position);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(archive.getName(), opened.getComponent().getClassName());

            // Reusing the intent the home screen started gives the archive the same extras it
            // would get in the app.
            Activity screen = start(archive.asSubclass(Activity.class), opened);
            assertEquals(title, screen.getTitle().toString());
            assertEquals(page(archive, "index.html"), shadowOf(webView(screen)).getLastLoadedUrl());
        }
    }

    @Test
    public void theSecondPageLoadsAndBackReturnsToTheIndexThenLeaves() throws Exception {
        Htmlarchive_1579443767_7394d68a11 screen = start(Htmlarchive_1579443767_7394d68a11.class, new Intent());
        for (Class<?> archive : ARCHIVES) {
            // Checks every archive, not only the one started: each index must link page2.html
            // relatively, and asset() fails if page2.html is absent.
            assertTrue(asset(screen, archive.getSimpleName() + "/index.html").contains("href=\"page2.html\""));
            asset(screen, archive.getSimpleName() + "/page2.html");
        }
        String index = page(Htmlarchive_1579443767_7394d68a11.class, "index.html");
        String second = page(Htmlarchive_1579443767_7394d68a11.class, "page2.html");
        WebView view = screen.webView;
        // History is pushed by hand because shadowed WebViews do not navigate. A false return from
        // shouldOverrideUrlLoading means the WebView loads page2 itself.
        shadowOf(view).pushEntryToHistory(index);
        assertFalse(client(screen).shouldOverrideUrlLoading(view, second));
        shadowOf(view).pushEntryToHistory(second);

        // The first back should step the history back to the index and leave the screen open. The
        // second, with no history left, finishes it.
        pressBack(screen);
        assertEquals(index, view.getOriginalUrl());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAfterTheRendererDiedLeavesTheArchive() {
        for (Class<?> archive : ARCHIVES) {
            Activity screen = start(archive.asSubclass(Activity.class), new Intent());
            // Returning true tells the WebView the app has handled the dead renderer. Back must
            // then leave the screen rather than touch the WebView.
            assertTrue(client(screen).onRenderProcessGone(webView(screen), null));
            pressBack(screen);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void refreshReloadsThePageWithTheSpinner() {
        Htmlarchive_1579444552_ab44e34630 screen = start(Htmlarchive_1579444552_ab44e34630.class, new Intent());
        String index = page(Htmlarchive_1579444552_ab44e34630.class, "index.html");
        // While a page loads, the refresh item's action view is expanded to show the spinner;
        // finishing collapses it.
        client(screen).onPageStarted(screen.webView, index, null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client(screen).onPageFinished(screen.webView, index);
        assertFalse(screen.refreshItem.isActionViewExpanded());

        // Loading about:blank first means the assertion passes only if refresh loads the index URL
        // itself, not whatever the WebView loaded last.
        screen.webView.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(index, shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void mailTelAndGeoLinksOpenTheirAppOrToastThatNoneIsThere() throws Exception {
        Htmlarchive_1579445758_cd4ecb70c6 screen = start(Htmlarchive_1579445758_cd4ecb70c6.class, new Intent());
        String content = asset(screen, "Htmlarchive_1579445758_cd4ecb70c6/index.html");
        String[][] links = {{"mailto:", Intent.ACTION_VIEW, "no_email_clients_configured"},
                {"tel:", Intent.ACTION_DIAL, "dialer_not_available"},
                {"geo:", Intent.ACTION_VIEW, "no_app_found_to_open_map_location"}};
        for (String[] link : links) {
            // Captures the first href value that starts with the scheme, for example a "tel:"
            // link; the index page must contain one for each row.
            Matcher href = Pattern.compile("href=\"(" + link[0] + "[^\"]+)\"").matcher(content);
            assertTrue(href.find());
            assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, href.group(1)));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(Uri.parse(href.group(1)).getScheme(), started.getData().getScheme());

            // With checkActivities(true), Robolectric throws ActivityNotFoundException when
            // nothing resolves the intent, which drives the screen into its toast path. It is
            // switched off again so that the next row's first call can start an activity.
            shadowOf(screen.getApplication()).checkActivities(true);
            assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, href.group(1)));
            int text = screen.getResources().getIdentifier(link[2], "string", screen.getPackageName());
            assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
            shadowOf(screen.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void anAppLinkOpensTheArchiveAndPageItNamesAndABrokenOneToasts() throws Exception {
        for (int i = 0; i < ARCHIVES.length; i++) {
            Activity screen = start(ARCHIVES[i].asSubclass(Activity.class), new Intent());
            Matcher href = Pattern.compile("href=\"(mivorio:[^\"]+)\"")
                    .matcher(asset(screen, ARCHIVES[i].getSimpleName() + "/index.html"));
            assertTrue(href.find());
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), href.group(1)));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // For example, i = 2 gives (2 + 1) % 3 = 0, so the last archive links to the first.
            Class<?> target = ARCHIVES[(i + 1) % ARCHIVES.length];
            assertEquals(target.getName(), opened.getComponent().getClassName());
            assertEquals("/page2.html", opened.getStringExtra(NAVIGATION_PAGE));

            Activity linked = start(target.asSubclass(Activity.class), opened);
            // Starting the target with the link's intent shows that the extra's "/page2.html"
            // turns into that archive's page2 asset URL.
            assertEquals(page(target, "page2.html"), shadowOf(webView(linked)).getLastLoadedUrl());

            // A link naming a screen that does not exist starts nothing. The toast shows
            // failed_to_open_url with the whole link formatted into it.
            String broken = "mivorio:NoSuchScreen/page2.html";
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), broken));
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertEquals(screen.getString(R.string.failed_to_open_url, broken), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aLoadErrorShowsTheNoConnectionDialogWhoseRetryReloads() {
        Htmlarchive_1579445758_cd4ecb70c6 screen = start(Htmlarchive_1579445758_cd4ecb70c6.class, new Intent());
        String index = page(Htmlarchive_1579445758_cd4ecb70c6.class, "index.html");
        client(screen).onPageStarted(screen.webView, index, null);
        // On a load error the screen swaps the content for about:blank and shows the no-connection
        // dialog.
        client(screen).onReceivedError(screen.webView, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", index);
        assertEquals("about:blank", shadowOf(screen.webView).getLastLoadedUrl());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posts, so the reload and the dialog's dismissal are visible
        // to the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, shadowOf(screen.webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }
}

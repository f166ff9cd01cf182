/*
 * Exercises the website screen under Robolectric by playing the web engine's part by hand, since
 * Robolectric's WebView runs no pages. open() launches the activity and replays its start URL
 * through load(), which adds a history entry and calls the screen's WebViewClient for page start
 * and finish. tap() first asks that client whether to override a link and loads it only if not.
 * The fields screen and web are set only in open(), so each test calls it first. The tests then
 * drive the screen's client, menu, download listener and back key and check the intents, URLs,
 * dialogs and toasts that result.
 */
package com.ixlerel.dev500880.app740109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset URLs the screen is expected to load; PAGE2 is also what the NAVIGATION_PAGE extra
     * "/page2.html" turns into.
     */
    private static final String START = "file:///android_asset/Website_1589493549_aae90bce26/index.html";
    private static final String PAGE2 = "file:///android_asset/Website_1589493549_aae90bce26/page2.html";

    /**
     * Null until open() runs.
     */
    private Website_1589493549_aae90bce26 screen;
    private WebView web;

    /** Opens W and lets the engine finish its start page. */
    private void open() {
        screen = Host.launch(Website_1589493549_aae90bce26.class).get();
        web = screen.findViewById(R.id.webView1);
        // Without this replay the client never hears the start page finish, and the history that
        // back() walks stays empty.
        load(shadowOf(web).getLastLoadedUrl());
    }

    /** What the engine does for a page it loads: a history entry, page started, page finished. */
    private void load(String url) {
        shadowOf(web).pushEntryToHistory(url);
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
    }

    /** A tapped link as the engine hands it on: the screen decides, a page it lets through loads. */
    private boolean tap(String url) {
        // True means the screen dealt with the link itself, for example by starting an activity,
        // so nothing loads and tap returns false; this is how linksAreRoutedByScheme tells routed
        // links from pages.
        if (client().shouldOverrideUrlLoading(web, request(url))) {
            return false;
        }
        load(url);
        return true;
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Every request built here claims the main frame and a gesture, so in the error test the two
     * failures differ only in their URL.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void opensWithItsStartPageAndUpGoesHome() throws Exception {
        open();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws if it is not packaged, so this proves the start page exists as
        // well as being named.
        screen.getAssets().open("Website_1589493549_aae90bce26/index.html").close();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Website", bar.getTitle().toString());
        assertTrue("Up shown", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // a page named by the NAVIGATION_PAGE extra comes from the screen's asset folder
        Website_1589493549_aae90bce26 named = Robolectric.buildActivity(Website_1589493549_aae90bce26.class,
                new Intent().putExtra("com.ixlerel.dev500880.app740109.NAVIGATION_PAGE", "/page2.html")).setup().get();
        // The extra's leading slash joins the asset folder directly: "/page2.html" gives the PAGE2
        // URL.
        assertEquals(PAGE2, shadowOf((WebView) named.findViewById(R.id.webView1)).getLastLoadedUrl());

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // Up starts the home activity and finishes this screen.
        assertEquals(Activity_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshShowsProgressWhileAPageLoadsAndReloads() {
        open();
        client().onPageStarted(web, PAGE2, null);
        // Page start swaps a ProgressBar into the refresh item; page finish sets its action view
        // back to null.
        assertTrue(screen.refreshItem.getActionView() instanceof ProgressBar);
        client().onPageFinished(web, PAGE2);
        assertNull(screen.refreshItem.getActionView());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // PAGE2 only reached the client and was never loaded, so this URL shows that refresh loads
        // the page the client last heard about.
        assertEquals(PAGE2, shadowOf(web).getLastLoadedUrl());
    }

    /** A download goes to the app that views its type, else to the one that views its URL. */
    @Test
    public void aDownloadIsHandedToAViewingApp() {
        open();
        String track = "https://example.org/track.mp3";
        // Arguments are URL, user agent, content disposition, MIME type and length.
        shadowOf(web).getDownloadListener().onDownloadStart(track, "", "", "audio/mpeg", 1);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/mpeg", viewer.getType());
        // From here a start that no activity resolves throws, so the typed intent fails and the
        // screen falls back to viewing the bare URL, which the https browser registered below
        // answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browserApp, webLinks);
        shadowOf(web).getDownloadListener().onDownloadStart(track, "", "", "audio/mpeg", 1);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse(track), browser.getData());
        // The fallback intent carries the URL only, with no MIME type.
        assertNull(browser.getType());
    }

    @Test
    public void linksAreRoutedByScheme() {
        open();
        // In the tel row the "//" is dropped and the number is encoded, with "+" as %2B and the
        // space as %20; the whatsapp toast shows the link decoded.
        String[][] routes = {
                // link, action, data, toast when no app answers
                {"tel://+1 555 0100", Intent.ACTION_DIAL, "tel:%2B1%20555%200100", "No phone dialer available"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100", "No app found to open this link"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100", "No app found to open this link"},
                {"mailto:info@example.org", Intent.ACTION_VIEW, "mailto:info@example.org", "No email app is set up"},
                {"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "geo:0,0?q=Berlin", "No app found to open this map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open this store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link"},
                {"whatsapp://send?text=Hi%20there", Intent.ACTION_VIEW, "whatsapp://send?text=Hi%20there",
                        "Unable to open whatsapp://send?text=Hi there"},
        };
        // First pass: no activity check, so each start is recorded and each link must give exactly
        // its action and data.
        for (String[] route : routes) {
            assertFalse(route[0], tap(route[0]));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(route[0], route[1], intent.getAction());
            assertEquals(route[0], route[2], intent.getDataString());
        }
        // Asset pages and web links load in place and start no activity.
        assertTrue(tap(PAGE2));
        assertTrue(tap("https://example.org/"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Second pass: nothing resolves, so each start fails and the row's toast must appear
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] route : routes) {
            assertFalse(route[0], tap(route[0]));
            assertEquals(route[0], route[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedPageShowsTheErrorDialogWhoseRetryReloads() {
        open();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // a failed sub-resource shows nothing
        client().onReceivedError(web, request("https://example.org/style.css"), error);
        // A failure on a URL other than the page's shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        client().onReceivedError(web, request(START), error);
        // The failed page is replaced by about:blank before the dialog shows.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("[No Internet connection, Please check your connection and try again., Cancel, Retry]",
                Host.texts(dialog.getWindow().getDecorView()).toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that any work Retry queued has happened before the checks.
        Host.idle();
        // Retry loads the start page again, which is the URL that failed.
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backGoesThroughHistoryThenHome() {
        open();
        assertTrue(tap(PAGE2));
        // Goes back to the start page in the WebView history; the screen stays open.
        back();
        assertEquals(START, web.getUrl());
        assertFalse(screen.isFinishing());
        back();
        // With only the start page left in history, back finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneClosesTheScreen() {
        open();
        assertTrue(tap(PAGE2));
        // Returning true tells the engine the screen handled the lost renderer; after that, back
        // closes the screen even though PAGE2 has history behind it.
        assertTrue(client().onRenderProcessGone(web, null));
        back();
        assertTrue(screen.isFinishing());
    }

    /**
     * A full press, down then up, followed by idling, so whatever the screen does on back has run
     * before the caller checks.
     */
    private void back() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }
}

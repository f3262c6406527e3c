/*
 * Checks the web screen after Home opens it: its bundled start page, the refresh item and spinner,
 * back navigation, link routing and the offline dialog. Each test opens the screen through
 * ScreenTestSupport.open, then drives the screen's WebViewClient directly by calling its callbacks
 * as a WebView would, and reads the result from the shadow WebView, the started intents, toasts or
 * dialogs.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The page the screen loads first; its asset path follows "android_asset/".
     */
    private static final String PAGE = "file:///android_asset/Website732250/index.html";

    private static Website732250 open() {
        return ScreenTestSupport.open(Website732250.class).get();
    }

    /**
     * The client the screen installed on its WebView, so callbacks go through the screen's own
     * handling.
     */
    private static WebViewClient client(Website732250 web) {
        return shadowOf(web.webView).getWebViewClient();
    }

    @Test public void homeOpensTheWebScreenOnItsBundledPage() throws Exception {
        Website732250 web = open();
        assertEquals(PAGE, shadowOf(web.webView).getLastLoadedUrl());
        // open throws if the asset is absent, so this also checks the loaded page exists in the
        // assets.
        web.getAssets().open("Website732250/index.html").close();
    }

    @Test public void menuRefreshReloadsThePageWithASpinnerWhileLoading() {
        Website732250 web = open();
        // A URL other than PAGE shows that refresh reloads the page last started, not the start
        // page.
        String other = PAGE + "#links";
        client(web).onPageStarted(web.webView, other, null);
        // The refresh item holds an action view, the spinner, only between page start and finish.
        assertNotNull(web.refreshMenuItem.getActionView());
        client(web).onPageFinished(web.webView, other);
        assertNull(web.refreshMenuItem.getActionView());
        shadowOf(web).clickMenuItem(R.id.refresh);
        assertEquals(other, shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test public void backStepsBackInHistoryAndSurvivesARendererCrash() {
        Website732250 web = open();
        // Two history entries give one step back: from "#links" to PAGE.
        shadowOf(web.webView).pushEntryToHistory(PAGE);
        shadowOf(web.webView).pushEntryToHistory(PAGE + "#links");
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, web.webView.getUrl());
        // After the renderer is gone, back must still be handled and not throw.
        client(web).onRenderProcessGone(web.webView, null);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test public void linksGoToTheirAppsAndWebLinksStayInTheWebView() {
        Website732250 web = open();
        // Each row is the link, the intent action expected, and the decoded data expected; the tel
        // link shows dashes removed, "+1-555-0100" becoming "+15550100".
        String[][] links = {
                { "tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100" },
                { "mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com" },
                { "sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100" },
                { "geo:0,0?q=Greenwich", Intent.ACTION_VIEW, "geo:0,0?q=Greenwich" },
                { "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
        };
        for (String[] link : links) {
            assertTrue(client(web).shouldOverrideUrlLoading(web.webView, link[0]));
            Intent started = shadowOf(web).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            // Uri.decode makes the comparison independent of how the data string was encoded.
            assertEquals(link[2], Uri.decode(started.getDataString()));
        }
        // A link with the app's own scheme starts the screen named by its host, here this same
        // screen.
        assertTrue(client(web).shouldOverrideUrlLoading(web.webView, "mivorio://Website732250"));
        assertEquals(Website732250.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        String site = "https://example.com/";
        // false leaves loading of a web link to the WebView itself.
        assertFalse(client(web).shouldOverrideUrlLoading(web.webView, site));
        // An empty URL is consumed and not kept, so a blank page replays the last link.
        assertTrue(client(web).shouldOverrideUrlLoading(web.webView, (String) null));
        assertTrue(client(web).shouldOverrideUrlLoading(web.webView, "about:blank"));
        // Neither the null URL nor about:blank loaded anything, so the last loaded URL is still
        // the site.
        assertEquals(site, shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test public void linksNoAppTakesShowAToast() {
        Website732250 web = open();
        // From here a startActivity that no activity resolves fails, so every link below takes its
        // no-app path.
        shadowOf(ScreenTestSupport.app()).checkActivities(true);
        String[][] links = {
                { "tel:5550100", web.getString(R.string.dialer_not_available) },
                { "mailto:hello@example.com", web.getString(R.string.no_email_clients_configured) },
                { "sms:5550100", web.getString(R.string.no_app_found_to_open_url) },
                { "geo:0,0", web.getString(R.string.no_app_found_to_open_map_location) },
                { "market://details?id=x", web.getString(R.string.no_app_found_to_open_market_link) },
                { "mivorio:NoSuchScreen", web.getString(R.string.failed_to_open_url, "mivorio:NoSuchScreen") },
        };
        for (String[] link : links) {
            assertTrue(client(web).shouldOverrideUrlLoading(web.webView, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void failedPageShowsTheOfflineDialogWhoseRetryReloadsIt() {
        Website732250 web = open();
        client(web).onPageStarted(web.webView, PAGE, null);
        // An error for a subresource such as a stylesheet shows no dialog.
        client(web).onReceivedError(web.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE + "/style.css");
        assertNull(ShadowDialog.getLatestDialog());
        client(web).onReceivedError(web.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // An error for the main page swaps in a blank page and shows the offline dialog.
        assertEquals("about:blank", shadowOf(web.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(web.webView).getLastLoadedUrl());
    }
}

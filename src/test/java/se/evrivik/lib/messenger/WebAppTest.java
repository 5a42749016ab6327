/*
 * Opens two web_app plugins under Robolectric: one loads inline HTML and one loads a page from the
 * test server. It checks the WebView's loaded URL and settings. It then calls the app's
 * WebViewClient directly to route links: same-site pages, tel: links (some of which need the
 * CALL_PHONE permission), ext: links and other schemes. A registered handler makes these open
 * outside the app. Finally a load error must hide the web view and show the error text.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    @Test
    public void loadsThePageOrInlineHtmlAndRoutesLinks() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        String page = run.server.url() + "/app/index.html";
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("2", "Portal", "web_app", new String[0], "url", page),
                item("3", "Hello", "web_app", new String[0], "html", "<h1>Hi & bye</h1>")));
        run.launch();
        run.waitForText("Portal");

        run.tap("Hello");
        WebView web = run.activity.findViewById(R.id.web_view);
        // The expected data URL uses the same Uri.encode call, arguments included, as the value
        // the app loads.
        assertEquals("data:text/html;charset=utf-8," + Uri.encode("<h1>Hi & bye</h1>", "UTF-8"),
                shadowOf(web).getLastLoadedUrl());
        // Back returns to the home grid. Portal opens a new fragment, so its WebView is looked up
        // again.
        run.pressBack();

        run.tap("Portal");
        WebView portal = run.activity.findViewById(R.id.web_view);
        assertEquals(page, shadowOf(portal).getLastLoadedUrl());
        assertTrue(portal.getSettings().getJavaScriptEnabled());
        assertTrue(portal.getSettings().getDomStorageEnabled());
        // The user agent keeps the WebView's own string and appends " MFR/1.0". The message
        // argument prints the whole string if the check fails.
        assertTrue(portal.getSettings().getUserAgentString(), portal.getSettings().getUserAgentString().endsWith(" MFR/1.0"));

        WebViewClient client = shadowOf(portal).getWebViewClient();
        ShadowActivity activity = shadowOf(run.activity);
        // A page on the same server returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(portal, run.server.url() + "/app/next.html"));
        // tel: links: DIAL and CONFIRM open the dialler, DIRECT calls with the permission, else dials
        assertTrue(client.shouldOverrideUrlLoading(portal, "tel:+4612345?DIAL"));
        // settle lets the app start the intent, which assertCall then takes.
        run.settle();
        assertCall(run, Intent.ACTION_DIAL);
        assertTrue(client.shouldOverrideUrlLoading(portal, "tel:+4612345?CONFIRM"));
        run.settle();
        assertCall(run, Intent.ACTION_DIAL);
        assertTrue(client.shouldOverrideUrlLoading(portal, "tel:+4612345?DIRECT"));
        run.settle();
        assertEquals(Manifest.permission.CALL_PHONE, activity.getLastRequestedPermission().requestedPermissions[0]);
        // A refused CALL_PHONE falls back to the dialler.
        run.answerPermissionRequest(false);
        assertCall(run, Intent.ACTION_DIAL);
        // Once the permission is granted, DIRECT places the call with ACTION_CALL and no request
        // is made.
        shadowOf(run.app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(client.shouldOverrideUrlLoading(portal, "tel:+4612345?DIRECT"));
        run.settle();
        assertCall(run, Intent.ACTION_CALL);

        // ext: links open outside the app, resolved against the page; other schemes where an app takes them
        activity.clearNextStartedActivities();
        // No activity takes the link yet, so the app leaves it to the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(portal, "ext:/docs/terms.pdf"));
        assertNull(activity.getNextStartedActivity());
        // These registrations make the PDF URL, resolved against the server, and the mailto: link
        // resolvable.
        viewer(run, new Intent(Intent.ACTION_VIEW, Uri.parse(run.server.url() + "/docs/terms.pdf")));
        viewer(run, new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@example.org")));
        assertTrue(client.shouldOverrideUrlLoading(portal, "ext:/docs/terms.pdf"));
        assertEquals(run.server.url() + "/docs/terms.pdf", activity.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(portal, "mailto:info@example.org"));
        assertEquals("mailto:info@example.org", activity.getNextStartedActivity().getDataString());
        // No handler is registered for market:, so the WebView is left to deal with it.
        assertFalse(client.shouldOverrideUrlLoading(portal, "market://details?id=x"));

        client.onReceivedError(portal, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        TextView info = run.activity.findViewById(R.id.info_label);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString(), info.getText().toString().contains("net::ERR_NAME_NOT_RESOLVED"));
        // The page is made INVISIBLE, not GONE, while the info label shows the error description.
        assertEquals(View.INVISIBLE, portal.getVisibility());
    }

    /**
     * Takes the oldest intent the activity started and not yet taken, so each call uses up one.
     * The number is expected without its ?query part.
     */
    private static void assertCall(AppRun run, String action) {
        Intent call = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(action, call.getAction());
        assertEquals("tel:+4612345", call.getDataString());
    }

    private static void viewer(AppRun run, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "View";
        // addCategory changes the intent and returns it. The resolve info is therefore keyed on
        // action, data and BROWSABLE.
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(intent.addCategory(Intent.CATEGORY_BROWSABLE), info);
    }
}

package se.evrivik.lib.mfr.debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The cookies tool: the app's cookies for the server and those of the pages the web views opened. */
@RunWith(RobolectricTestRunner.class)
public class CookiesToolTest {

    @Test
    public void listsTheCookiesOfTheServerAndTheWebViews() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}")));
        run.launch();
        run.tap("Debug");
        run.tap("Cookies");
        assertTrue(run.pluginFragment() instanceof CookiesFragment);
        // The device registration set the server's DEVICE_TOKEN cookie; no web view opened a page.
        String token = run.server.received("/device/register").get(0).responseHeaders.get("Set-Cookie")
                .replaceAll("DEVICE_TOKEN=([^;]*).*", "$1");
        // Everything from "MFR won't run" on is cut off before comparing. The System section lists
        // the token cookie, and the WebView section shows "-" for none.
        assertEquals("Back\nDebug\nSystem\nDEVICE_TOKEN\n" + token + "\nWebView\n-\n",
                run.texts().replaceAll("(?s)MFR won't run.*", ""));
        // Tapping a cookie's name shows its value.
        run.tap("DEVICE_TOKEN");
        assertTrue(run.texts().contains(token));
    }
}

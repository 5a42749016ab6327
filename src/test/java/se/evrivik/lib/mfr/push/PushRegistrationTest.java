package se.evrivik.lib.mfr.push;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import se.evrivik.lib.messenger.PushUtils;
import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 3: a new push token delivered to the app's push service is registered on the server; a server switch
 * unregisters it from the old server and registers it on the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void tokenIsRegisteredAndMovedOnAServerSwitch() throws Exception {
        // The second server has its own content directory and serves the acme plugin list that the
        // switch loads.
        StandInServer other = StandInServer.start(Files.createTempDirectory("mfr-other"));
        other.put("plugins/acme.json", plugins(homeGrid(), internal("7", "Acme news", "About", "{}")));
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("3", "Switch", "Config",
                        "{\"server_url\":\"" + other.url() + "\",\"company_name\":\"acme\"}", "\"list_index\":1")));
        run.launch();
        run.waitForText("Switch");

        // A NEW_TOKEN intent is what the push service receives when a fresh token is issued.
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1");
        Robolectric.buildService(PushUtils.class, newToken).create().startCommand(0, 1).destroy();
        run.waitUntil("the push registration", () -> run.server.received("/push/register").size() == 1);
        String form = run.server.received("/push/register").get(0).text();
        // The form names the current company and the token type FCM.
        assertTrue(form, form.contains("company_name=demo") && form.contains("type=FCM"));
        assertEquals("tok-1", registered(run.server, "demo"));

        run.tap("Switch");
        run.waitForText("Acme news");
        run.waitUntil("the push registration on the new server", () -> other.received("/push/register").size() == 1);
        // The switch sends exactly one unregister to the old server, which leaves that company's
        // stored token empty.
        assertEquals(1, run.server.received("/push/unregister").size());
        assertEquals("", registered(run.server, "demo"));
        assertEquals("tok-1", registered(other, "acme"));
        run.stop();
        other.stop();
    }

    private static String registered(StandInServer server, String company) throws Exception {
        return new String(Files.readAllBytes(server.content().resolve("push/" + company)), "UTF-8").trim();
    }
}

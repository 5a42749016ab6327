package se.evrivik.lib.messenger;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 4: a VIEW intent whose query names internal_app_id or type opens that plugin over the home screen (instead of
 * the start screen), at the start and while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void viewIntentOpensTheNamedPlugin() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{\"items\":[{\"header\":\"Welcome\",\"data\":\"Hello\"}]}",
                        "\"list_index\":1"),
                internal("3", "Settings", "Settings", "{}", "\"list_index\":2", "\"start_screen\":1")));
        Uri link = Uri.parse("mfr://open?internal_app_id=About&note=hi");
        run.launch(new Intent(Intent.ACTION_VIEW, link));
        run.waitForText("Welcome");
        assertTrue(run.pluginFragment() instanceof AboutFragment);
        assertEquals("hi", run.pluginFragment().getArguments().getString("note"));
        run.tap("OK");              // Google Play services' error dialog (there are none here) covers the screen
        run.pressBack();
        run.waitForText("Settings");
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);

        run.controller.pause().stop();        // the user follows a link in another app
        run.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mfr://open?type=INTERNAL&internal_app_id=Settings")));
        run.controller.restart().resume();
        run.waitUntil("Settings open", () -> run.pluginFragment() instanceof SettingsFragment);
        run.stop();
    }
}

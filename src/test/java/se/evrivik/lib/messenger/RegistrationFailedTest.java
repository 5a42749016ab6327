/*
 * Stops the server before the first launch, so device registration cannot succeed. The test waits
 * for the failure text, lets pending work run with settle, and checks that the text is still on
 * screen.
 */
package se.evrivik.lib.messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Job 1: the first start finds no server: device_registration_failed stays on screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFailedTest {

    @Test
    public void showsThatRegistrationFailed() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        run.stop();
        run.launch();
        String failed = run.app.getString(R.string.device_registration_failed);
        run.waitForText(failed);
        run.settle();
        assertTrue(run.texts().contains(failed));
    }
}

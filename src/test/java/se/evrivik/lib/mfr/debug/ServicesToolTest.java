package se.evrivik.lib.mfr.debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The services tool: the plugins the server configured, with their flags, type and settings. */
@RunWith(RobolectricTestRunner.class)
public class ServicesToolTest {

    @Test
    public void listsThePluginsAndShowsTheSettingsOfOne() throws Exception {
        // The list_index values put Debug before About us; the About plugin gets a description and
        // an items setting that the dialog must echo.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("9", "Debug", "Debug", "{}", "\"list_index\":1"),
                internal("2", "About us", "About", "{\"items\":[]}", "\"list_index\":2", "\"description\":\"Who we are\"")));
        run.launch();
        run.tap("Debug");
        run.tap("Services");
        run.waitForText("About us");
        // Each plugin appears as a flag string, its title and its type, in list order, with the
        // home grid first.
        assertTrue(run.texts(), run.texts().contains("MGH-\nStart\nInternal\nMG--\nDebug\nInternal\nMG--\nAbout us\nInternal\n"));
        run.tap("About us");
        String dialog = run.dialogTexts();
        // The dialog begins with the plugin class and type, the id "2", and the configured title
        // and description; it ends with the raw settings JSON and the Close button.
        assertTrue(dialog, dialog.startsWith("AboutPlugin (Internal)\n2\nhome\nAbout us\nWho we are\nAbout us\n"));
        assertTrue(dialog, dialog.endsWith("\nAbout\n-\n{\"items\":[]}\nClose\n"));
    }
}

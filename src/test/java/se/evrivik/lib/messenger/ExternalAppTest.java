/*
 * Checks how external plugins open. The native_url opens when some app handles its scheme.
 * Otherwise the url opens, and with neither nothing starts.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppTest {

    @Test
    public void opensTheAppElseTheWebAddress() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                item("2", "Music", "external", new String[0],
                        "native_url", "music://album/7", "url", "https://music.example/album/7"),
                item("3", "Maps", "external", new String[0],
                        "native_url", "maps://place/3", "url", "https://maps.example/place/3"),
                item("4", "Chat", "external", new String[0], "native_url", "chat://room/1")));
        // Only the music and https schemes get a handler.
        run.installOutsideApp(Intent.ACTION_VIEW, "music");
        run.installOutsideApp(Intent.ACTION_VIEW, "https");
        run.launch();
        run.waitForText("Music");

        run.tap("Music");
        Intent music = run.nextStartedActivity();
        assertEquals("music://album/7", music.getDataString());
        // The started intent carries the plugin's id as an extra.
        assertEquals("2", music.getStringExtra("se.evrivik.lib.mfr.PluginId"));
        run.tap("Maps");
        assertEquals("https://maps.example/place/3", run.nextStartedActivity().getDataString());
        run.tap("Chat");
        // Chat has no handled native_url and no url, so nothing starts and the grid stays on
        // screen.
        assertNull(run.nextStartedActivity());
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
    }
}

package se.evrivik.lib.messenger;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.transaction.TransactionManager;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * The plugin list rules the start rests on: which plugin is the home screen, which plugin a deep link names, and the
 * list the next start restores from the cache database. The lists are loaded the app's way (fetchPluginConfig).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {

    @Test
    public void homeChoiceUriLookupAndRestoreFromCache() throws Exception {
        AppRun run = AppRun.withPlugins(plugins());
        PluginLoader loader = run.app.getPluginHost();

        // No plugin marked home_screen: the first Grid becomes the home screen.
        load(run, plugins(internal("a1", "About", "About", "{}"), grid("a2"), grid("a3")));
        assertEquals("a2", loader.getDefaultPlugin().getId());
        assertTrue(loader.getPluginById("a2").isHomeScreen());
        // A plugin marked home_screen wins over a Grid.
        load(run, plugins(grid("b1"), internal("b2", "About", "About", "{}", "\"home_screen\":1")));
        assertEquals("b2", loader.getDefaultPlugin().getId());
        // Neither: the first plugin.
        load(run, plugins(internal("c1", "About", "About", "{}"), internal("c2", "Settings", "Settings", "{}")));
        assertEquals("c1", loader.getDefaultPlugin().getId());

        load(run, plugins(internal("d1", "About", "About", "{}"),
                item("d2", "Web", "web_app", new String[0], "html", "<p>hi</p>"), grid("d3")));
        assertEquals("d2", loader.findPluginByUri(Uri.parse("mfr://open?type=WEB_APP")).getId());
        assertEquals("d1", loader.findPluginByUri(Uri.parse("mfr://open?type=INTERNAL")).getId());
        assertEquals("d3", loader.findPluginByUri(Uri.parse("mfr://open?type=INTERNAL&internal_app_id=Grid")).getId());
        assertNull(loader.findPluginByUri(Uri.parse("mfr://open?internal_app_id=Settings")));
        assertNull(loader.findPluginByUri(Uri.parse("mfr://open?internal_app_id=NoSuchApp")));
        assertNull(loader.findPluginByUri(Uri.parse("mfr://open?type=web_app")));
        assertNull(loader.findPluginByUri(Uri.parse("mfr://open")));
        Bundle args = new Bundle();
        PluginLoader.copyUriParams(Uri.parse("mfr://open?internal_app_id=About&type=INTERNAL&view_type=2&note=hi"), args);
        assertEquals(2, args.getInt("view_type"));
        assertEquals("hi", args.getString("note"));
        assertFalse(args.containsKey("type") || args.containsKey("internal_app_id"));

        // The next start (a new loader, as the app makes one) restores the last list from the cache database.
        PluginLoader next = new PluginLoader(run.app, run.app.getWebSettings());
        next.register(TransactionManager.getInstance());
        assertEquals("d2", next.findPluginByUri(Uri.parse("mfr://open?type=WEB_APP")).getId());
        assertEquals("d3", next.getDefaultPlugin().getId());
        run.stop();
    }

    private static String grid(String id) {
        return internal(id, "Start " + id, "Grid", "{\"category_name\":\"home\"}");
    }

    private static List<Plugin> load(AppRun run, String config) throws Exception {
        run.server.put("plugins/demo.json", config);
        AtomicReference<List<Plugin>> loaded = new AtomicReference<>();
        run.app.fetchPluginConfig(true, new ResultCallback<Plugin>() {
            @Override
            public void onLoaded(List<Plugin> plugins) {
                loaded.set(plugins);
            }
        });
        run.waitUntil("the plugins loaded", () -> loaded.get() != null);
        return loaded.get();
    }
}

package se.evrivik.lib.mobizoft;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    @Test
    public void listsTheLibraryInTheConfiguredOrderAndStartsThePlayer() throws Exception {
        // Nothing is loaded at start; the plugin list is put on the server before launch.
        AppRun run = AppRun.withPlugins("");
        // Ordered by title, descending, so Beta comes before Alpha.
        run.server.put("plugins/demo.json", plugins(homeGrid(), internal("5", "Films", "Mobizoft",
                "{\"url\":\"" + run.server.url() + "/mobizoft/library.json\",\"orderby\":\"title\",\"orderdir\":\"descending\"}",
                "\"list_index\":1")));
        run.server.put("mobizoft/library.json", "{\"items\":["
                + "{\"title\":\"Alpha\",\"description\":\"First film\",\"timestamp\":\"2019-05-01T08:00:00\",\"duration\":125,"
                + "\"lang\":\"sv\",\"urls\":{\"mp4\":\"http://media.example/alpha.mp4\"}},"
                + "{\"title\":\"Beta\",\"description\":\"Second film\",\"timestamp\":\"2019-04-01T08:00:00\",\"duration\":61,"
                + "\"lang\":\"en\",\"urls\":{\"hls\":\"http://media.example/beta.m3u8\",\"mp4\":\"http://media.example/beta.mp4\"}}]}");
        run.launch();
        run.waitForText("Films");
        run.tap("Films");
        run.waitForText("Alpha");
        String texts = run.texts();
        assertTrue(texts.indexOf("Beta") < texts.indexOf("Alpha"));
        // Alpha's duration of 125 s shows as 02:05.
        assertTrue(texts.contains("02:05"));

        Intent player = new Intent(Intent.ACTION_VIEW);
        player.setDataAndType(Uri.parse("http://media.example/alpha.mp4"), "video/mp4");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "player.example";
        info.activityInfo.name = "player.example.Player";
        // Only this exact intent, Alpha's mp4 as video/mp4, resolves to a player.
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(player, info);
        run.tap("Alpha");
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://media.example/alpha.mp4", started.getDataString());
        assertEquals("video/mp4", started.getType());
        // No installed player takes Beta's streams.
        run.tap("Beta");
        // Beta's hls and mp4 streams match no player, so nothing starts and a toast says so.
        assertEquals(null, shadowOf(run.activity).getNextStartedActivity());
        assertEquals("No player found for this film.", ShadowToast.getTextOfLatestToast());
    }
}

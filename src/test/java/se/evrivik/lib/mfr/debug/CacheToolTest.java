package se.evrivik.lib.mfr.debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.evrivik.lib.common.net.HttpCache;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The cache tool: the HTTP cache's entries (their URLs) and size; Clear empties it. */
@RunWith(RobolectricTestRunner.class)
public class CacheToolTest {

    @Test
    public void showsTheCachedResponsesAndClearsThem() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}")));
        run.launch();
        // Robolectric's HttpResponseCache keeps nothing on disk: write one entry as the HTTP cache does
        // (<key>.0 = the URL and the headers, <key>.1 = the body), plus the cache's journal.
        File dir = HttpCache.getDirectory();
        // The entry's first line, this URL, is what the tool lists.
        String url = run.server.url() + "/plugins/demo.json";
        Files.write(new File(dir, "journal").toPath(), "libcore.io.DiskLruCache\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "5d1f.0").toPath(), (url + "\nGET\n0\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "5d1f.1").toPath(), "{\"plugins\":[]}".getBytes(StandardCharsets.UTF_8));

        // The size is the sum of the three files: the 24-byte journal line, the URL plus
        // "\nGET\n0\n" (7 bytes), and the 14-byte body. A 40-character URL gives 24 + 40 + 7 + 14
        // = 85.
        long size = 24 + url.length() + 7 + 14;

        run.tap("Debug");
        run.tap("Cache");
        assertTrue(run.texts(), run.texts().contains(dir.getPath() + "\n" + size + " bytes of 10485760 in 1 files\n" + url + "\n"));
        run.tap("Clear");
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // Clear leaves only the journal: 24 bytes in 0 files.
        assertTrue(run.texts(), run.texts().contains("24 bytes of 10485760 in 0 files\nClear"));
        // The journal file itself survives the clear.
        assertEquals("[journal]", java.util.Arrays.toString(dir.list()));
    }
}

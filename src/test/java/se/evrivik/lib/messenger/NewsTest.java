/*
 * Runs the News plugin end to end under Robolectric. The test server serves a plugin list with two
 * feeds, an RSS document for one and an Atom document for the other, plus one article page. The
 * test checks the order of the first feed's items and switches to the second feed through the feed
 * picker. It also checks that the chosen feed's URL is stored in preferences, and that tapping an
 * item opens a details fragment whose web view loads that item's link.
 */
package se.evrivik.lib.messenger;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void readsSortsPicksAFeedAndOpensAnItem() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        String server = run.server.url();
        // The feed URLs need the server address, which is known only once the run exists, so the
        // plugin list is replaced before launch.
        run.server.put("plugins/demo.json", plugins(homeGrid(), internal("2", "News", "RSS",
                "{\"feeds\":[{\"title\":\"Local\",\"url\":\"" + server + "/feeds/local.xml\",\"version\":\"1.0\","
                        + "\"orderby\":\"PubDate\",\"orderdir\":\"Descending\"},"
                        + "{\"title\":\"World\",\"url\":\"" + server + "/feeds/world.xml\",\"version\":\"1.0\"}],"
                        + "\"loadtext\":\"Loading news\",\"pickfeedtext\":\"Pick a feed\"}")));
        // The feed starts with a byte order mark, and its items run oldest first. The PubDate
        // Descending order must therefore put New first, then Old & gone (with &amp; decoded), and
        // leave the undated item last.
        run.server.put("feeds/local.xml", "\uFEFF<rss><channel>"
                + "<item><title>Old &amp; gone</title><link>" + server + "/a/old</link><description>D1</description>"
                + "<pubDate>Tue, 05 Apr 2016 12:20:20 GMT</pubDate></item>"
                + "<item><title>Undated</title><link>" + server + "/a/undated</link></item>"
                + "<item><title>New</title><link>" + server + "/a/new</link><description>D2</description>"
                + "<pubDate>Wed, 06 Apr 2016 12:20:20 GMT</pubDate></item></channel></rss>");
        // The Atom items carry the link in an href attribute and the text in summary. One updated
        // value lacks the T and Z, and one entry has no link at all.
        run.server.put("feeds/world.xml", "<feed><entry><title>Atom story</title><link href=\"" + server
                + "/a/atom\"/><summary>Far away</summary><updated>2016-04-05 12:20:20</updated></entry>"
                + "<entry><title>No link</title><updated>2016-04-07T12:20:20Z</updated></entry></feed>");
        run.server.put("a/atom", "<html><body>The story</body></html>");
        run.launch();
        run.waitForText("News");
        run.tap("News");
        run.waitForText("Undated");
        String texts = run.texts();
        // Each item shows its title with its description on the next line.
        assertTrue(texts, texts.indexOf("New\nD2") < texts.indexOf("Old & gone\nD1")
                && texts.indexOf("Old & gone") < texts.indexOf("Undated"));

        run.tap("Choose feed");
        run.waitForText("World");
        run.tap("World");
        run.waitForText("Atom story");
        assertTrue(run.texts().contains("World\n"));
        // A fixed instant, formatted with the device's short date format, must appear among the
        // texts of the World feed.
        String atomDate = android.text.format.DateFormat.getDateFormat(run.app).format(new java.util.Date(1460031620000L));
        assertTrue(run.texts(), run.texts().contains(atomDate));
        // The key for the chosen feed ends in the plugin id "2".
        assertEquals(server + "/feeds/world.xml",
                run.app.getPreferences().getString("se.evrivik.lib.mfr.NewsFeedUri.2", null));

        run.tap("Atom story");
        assertTrue(run.pluginFragment() instanceof NewsDetailsFragment);
        WebView web = run.activity.findViewById(R.id.web_view);
        // Tapping an Atom entry loads its link href into the details web view.
        assertEquals(server + "/a/atom", shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Serves a text message with one group and a URI message, and opens the history. The test opens
 * the text message's details, follows its "To:" line into the group settings, and checks that
 * returning marks that row read. Then it opens the URI message and checks that its web view loaded
 * the page URL.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 1: the message history loads the list from the server; a text message opens its details (whose target line
 * leads to the group settings), a URI message its page.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHistoryTest {

    @Test
    public void listOpensDetailsOfATextMessageAndThePageOfAUriMessage() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("5", "Messages", "InternalMessage", "{}", "\"list_index\":1")));
        // Hello is newer than Page, so it is the list's first row; the Page message's text is the
        // URL its web view must load.
        run.server.put("messages/demo", "{\"messages\":["
                + "{\"Message\":{\"id\":\"1\",\"type\":\"text\",\"title\":\"Hello\",\"text\":\"Body one\","
                + "\"created\":\"2020-01-31 12:00:00\",\"urgent\":0},"
                + "\"Messagegroup\":[{\"id\":\"3\",\"name\":\"news\",\"label\":\"News\"}]},"
                + "{\"Message\":{\"id\":\"2\",\"type\":\"webapp_uri\",\"title\":\"Page\",\"text\":\""
                + run.server.url() + "/page.html\",\"created\":\"2020-01-30 12:00:00\",\"urgent\":0}}]}");
        run.launch();
        run.waitForText("Messages");
        run.tap("Messages");
        run.waitForText("Page");
        assertTrue(run.pluginFragment() instanceof MessageHistoryFragment);
        // Hello has not been opened yet, so the first row's unread icon is visible.
        assertEquals(View.VISIBLE, unreadIconOfFirstRow(run));

        run.tap("Hello");
        assertTrue(run.pluginFragment() instanceof MsgDetailsFragment);
        assertTrue(run.texts().contains("Body one"));
        // The target line is built from the group's label, here "To: News".
        run.tap("To: News");
        assertTrue(run.pluginFragment() instanceof MessageGroupFragment);

        run.pressBack();
        run.waitForText("Page");
        // Back in the list, Hello is now read and its unread icon is gone.
        assertEquals(View.GONE, unreadIconOfFirstRow(run));

        run.tap("Page");
        assertTrue(run.pluginFragment() instanceof MessageWebViewFragment);
        WebView web = run.pluginFragment().getView().findViewById(R.id.web_view);
        assertEquals(run.server.url() + "/page.html", shadowOf(web).getLastLoadedUrl());
        run.stop();
    }

    /**
     * findViewById on the list returns the first matching descendant, which is the unread icon of
     * the first row.
     */
    private static int unreadIconOfFirstRow(AppRun run) {
        return run.pluginFragment().getView().findViewById(R.id.msg_list).findViewById(R.id.unread_icon)
                .getVisibility();
    }
}

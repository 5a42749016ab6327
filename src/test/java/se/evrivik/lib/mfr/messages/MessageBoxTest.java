/*
 * Checks the home header's message box and unread badge against three server messages. The app
 * class below turns both features on. The test advances the main looper past the box's delayed
 * animations after each step, then reads the box title and the badge text straight from the views.
 */
package se.evrivik.lib.mfr.messages;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 1: the home header's message box alerts the unread urgent messages, newest first, until dismissed, and its
 * badge counts the unread messages. Both are turned on by the app's hooks (isStrictMode: box, isTestMode: badge).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessageBoxTest.BoxApp.class)
public class MessageBoxTest {

    /** An app that turns the message box and the badge on. */
    public static class BoxApp extends MfrApplication {
        @Override
        public boolean isStrictMode() {
            // Switches the message box on for this app.
            return true;
        }

        @Override
        public boolean isTestMode() {
            // Switches the unread badge on for this app.
            return true;
        }
    }

    @Test
    public void boxAlertsUrgentMessagesNewestFirstAndBadgeCountsUnread() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("5", "Messages", "InternalMessage", "{}", "\"list_index\":1")));
        // Two messages are urgent: Storm (Feb 1) and Hello (Jan 31). Later is not urgent, so it
        // never appears in the box but still counts as unread.
        run.server.put("messages/demo", "{\"messages\":["
                + message("1", "Hello", "2020-01-31 12:00:00", 1) + ","
                + message("2", "Later", "2020-01-29 12:00:00", 0) + ","
                + message("3", "Storm", "2020-02-01 12:00:00", 1) + "]}");
        run.launch();
        run.waitForText("Messages");
        passTime(run);
        assertEquals("Storm", boxTitle(run));
        // All three messages are unread, so the badge shows 3 while the newest urgent one, Storm,
        // is in the box.
        assertEquals("3", badge(run));

        // Dismissing Storm brings up the next urgent message, Hello; dismissing Hello leaves no
        // urgent message, so the box hides.
        run.activity.findViewById(R.id.msg_box_dismiss).performClick();
        passTime(run);
        assertEquals("Hello", boxTitle(run));
        run.activity.findViewById(R.id.msg_box_dismiss).performClick();
        passTime(run);
        assertEquals(null, boxTitle(run));

        // Opening Hello in the history marks it read; after returning home the badge drops to 2
        // and the dismissed box stays hidden.
        run.tap("Messages");
        run.tap("Hello");
        run.pressBack();
        run.pressBack();
        run.waitForText("Messages");
        passTime(run);
        assertEquals("2", badge(run));
        assertEquals(null, boxTitle(run));
        run.stop();
    }

    /**
     * Builds one server message entry in the shape the messages endpoint returns; urgent is 1 or
     * 0.
     */
    private static String message(String id, String title, String created, int urgent) {
        return "{\"Message\":{\"id\":\"" + id + "\",\"type\":\"text\",\"title\":\"" + title + "\",\"text\":\"Text "
                + id + "\",\"created\":\"" + created + "\",\"urgent\":" + urgent + "}}";
    }

    /** Lets the box's delayed animations run. */
    private static void passTime(AppRun run) {
        // Two seconds of looper time is enough for the box's delayed animations to finish before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        run.settle();
    }

    /**
     * Returns null while the box is not VISIBLE, so a hidden box and an empty title are told
     * apart.
     */
    private static String boxTitle(AppRun run) {
        View box = run.activity.findViewById(R.id.msg_box);
        return box.getVisibility() == View.VISIBLE
                ? ((TextView) box.findViewById(R.id.title)).getText().toString() : null;
    }

    /**
     * A badge that is not VISIBLE reads as an empty string.
     */
    private static String badge(AppRun run) {
        TextView counter = run.activity.findViewById(R.id.msg_badge_counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }
}

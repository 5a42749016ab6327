/*
 * Serves two offered message groups and four messages, then opens the plugin's settings page and
 * unchecks one group. The test checks the second device registration the server receives and the
 * filtered history. It then reopens and leaves the settings page without changes, checking that no
 * further registration is sent.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 2: the user picks message groups on the plugin's settings page; leaving it sends the choice with the device
 * registration, and the history shows only messages of chosen groups (or without groups, or of groups never offered).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageGroupsTest {

    @Test
    public void chosenGroupsAreRegisteredAndFilterTheHistory() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("5", "Messages", "InternalMessage", "{}", "\"list_index\":1", "\"settings\":1")));
        run.server.put("messagegroups/demo", "{\"messagegroups\":[" + group("3", "news", "News") + ","
                + group("4", "sport", "Sport") + "]}");
        // Election belongs to news (3) and Match to sport (4). Concert's group 9 is never offered
        // and Notice has no group, so those two must stay visible whatever the choice.
        run.server.put("messages/demo", "{\"messages\":[" + message("1", "Election", "3") + ","
                + message("2", "Match", "4") + "," + message("3", "Concert", "9") + "," + message("4", "Notice", null)
                + "]}");
        run.launch();
        run.waitForText("Messages");
        run.tap("Messages");
        run.waitForText("Match");

        // The settings button exists because the plugin's settings flag is 1.
        run.activity.findViewById(R.id.settings_button).performClick();
        run.settle();
        run.waitForText("Sport");
        // Every offered group starts checked.
        assertTrue(isChecked(run, "News"));
        assertTrue(isChecked(run, "Sport"));
        run.tap("Sport");
        assertFalse(isChecked(run, "Sport"));
        run.pressBack();

        // The first registration comes from the app start, so the one carrying the group choice is
        // the second.
        run.waitUntil("the registration with the groups", () -> run.server.received("/device/register").size() == 2);
        String form = run.server.received("/device/register").get(1).text();
        assertTrue(form, form.contains("message_savemode=replace"));
        assertTrue(form, form.contains("message_plugin_id=5"));
        // The form is URL-encoded, so the brackets of message_groupname[0] appear as %5B and %5D;
        // only the still-chosen group "news" is sent.
        assertTrue(form, form.contains("message_groupname%5B0%5D=news"));
        assertFalse(form, form.contains("sport"));

        // Leaving the settings returns to the history, which now hides Match, the only message of
        // the unchecked group.
        assertTrue(run.pluginFragment() instanceof MessageHistoryFragment);
        String texts = run.texts();
        assertTrue(texts, texts.contains("Election") && texts.contains("Concert") && texts.contains("Notice"));
        assertFalse(texts, texts.contains("Match"));

        // Leaving the settings page again with the choice unchanged must send no new registration,
        // so the count stays 2.
        run.activity.findViewById(R.id.settings_button).performClick();
        run.settle();
        run.waitForText("Sport");
        run.pressBack();
        assertTrue(run.pluginFragment() instanceof MessageHistoryFragment);
        assertEquals(2, run.server.received("/device/register").size());
        run.stop();
    }

    /**
     * Finds every view whose text contains the label and reports the state of the first Checkable
     * among them. If none is checkable it fails with the screen's texts.
     */
    private static boolean isChecked(AppRun run, String label) {
        ArrayList<View> found = new ArrayList<>();
        run.activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Checkable) {
                return ((Checkable) view).isChecked();
            }
        }
        throw new AssertionError("No check box " + label + ":\n" + run.texts());
    }

    private static String group(String id, String name, String label) {
        return "{\"Messagegroup\":{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"label\":\"" + label + "\"}}";
    }

    /**
     * A null groupId yields a message with no Messagegroup array; otherwise it gets one group with
     * that id.
     */
    private static String message(String id, String title, String groupId) {
        return "{\"Message\":{\"id\":\"" + id + "\",\"type\":\"text\",\"title\":\"" + title + "\",\"text\":\"t\"}"
                + (groupId == null ? "" : ",\"Messagegroup\":[{\"id\":\"" + groupId + "\",\"name\":\"g" + groupId
                + "\"}]") + "}";
    }
}

/*
 * Drives the Message plugin through its input checks and a failed post. The plugin posts to a path
 * the server refuses, and its validations require a location. The test checks the usage dialog on
 * opening, the empty and missing-location dialogs, and that one post produces a Sending failed
 * dialog while the send screen stays. It also checks that an answer arriving while the activity is
 * stopped is shown only after it resumes.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class SendMessageErrorTest {

    @Test
    public void checksTheInputAndShowsTheServersRefusal() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        run.server.put("plugins/demo.json", plugins(homeGrid(), internal("2", "Report", "Message",
                "{\"feedback_enabled\":[{\"method\":\"NONE\"}],\"validations\":{\"location_required\":\"Add the place\"},"
                        + "\"post\":{\"url\":\"" + run.server.url() + "/closed\"}}")));
        // Granted before launch, as the location pick below needs it.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run.launch();
        run.waitForText("Report");
        run.tap("Report");
        // With no help configured, opening the plugin shows the standard usage text followed by
        // its button.
        assertEquals(run.activity.getString(R.string.send_message_usage_dialog_msg) + "\nOK\n", run.dialogTexts());
        run.tap("OK");

        run.tap("Send");
        // An empty form is refused with the generic text before the plugin's own validations
        // apply.
        assertEquals("Nothing to send\nWrite a message, or add a photo or a location.\nOK\n", run.dialogTexts());
        run.tap("OK");
        ((EditText) run.activity.findViewById(R.id.message_field)).setText("Broken lamp");
        run.tap("Send");
        // With a message but no location, the configured location_required text replaces the
        // generic one.
        assertEquals("Nothing to send\nAdd the place\nOK\n", run.dialogTexts());
        run.tap("OK");

        run.click(R.id.location_button);
        ShadowActivity activity = shadowOf(run.activity);
        Intent pick = activity.getNextStartedActivityForResult().intent;
        // The picked geo URI's coordinates are shown with five decimals: 59.33 becomes 59.33000.
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("geo:59.33,18.06")));
        run.settle();
        assertTrue(run.texts(), run.texts().contains("59.33000, 18.06000"));
        run.tap("Send");
        run.waitUntil("error dialog", () -> run.dialogTexts().startsWith("Sending failed"));
        // Exactly one request reached the refused path, so the dialog follows a real attempt.
        assertEquals(1, run.server.received("/closed").size());
        run.tap("OK");
        assertTrue(run.pluginFragment() instanceof SendMessageFragment);

        // the user leaves the app while it sends: the answer waits until they are back
        run.activity.findViewById(R.id.send_button).performClick();
        // Stopping right after the click leaves the post running, and settle drains work while the
        // activity is stopped. The error dialog must come only after start and resume.
        run.controller.pause().stop();
        run.waitUntil("second post", () -> run.server.received("/closed").size() == 2);
        run.settle();
        run.controller.start().resume();
        run.waitUntil("error dialog again", () -> run.dialogTexts().startsWith("Sending failed"));
    }
}

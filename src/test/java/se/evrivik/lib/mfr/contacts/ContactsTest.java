/*
 * Opens the Contacts plugin for food with confirm_call 0. It checks the list text and that Anna's
 * image is fetched, then how a tap depends on how a contact can be reached. A phone alone asks for
 * CALL_PHONE and, when refused, opens the dialer. An e-mail alone goes straight to mailto. Both
 * together show a Contact dialog. Finally the stub handlers are removed and the toasts naming the
 * number or address are checked.
 */
package se.evrivik.lib.mfr.contacts;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void listsTheContactsAndCallsOrMailsThem() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("8", "People", "Contacts",
                "{\"category_name\":\"food\",\"category_label\":\"Food\",\"confirm_call\":0}", "\"list_index\":1")));
        // Anna has a phone only, Bo an e-mail only, Cilla both; Dan is in parks and must be
        // filtered out.
        run.server.put("contacts/demo", "{\"contacts\":["
                + "{\"Contact\":{\"id\":\"1\",\"name\":\"Anna\",\"title\":\"Sales\",\"phone_hours\":\"9-16\",\"phone\":\"+4681234\","
                + "\"image\":\"img/anna.png\"},\"Category\":{\"name\":\"food\"}},"
                + "{\"Contact\":{\"id\":\"2\",\"name\":\"Bo\",\"email\":\"bo@x.se\"},\"Category\":{\"name\":\"food\"}},"
                + "{\"Contact\":{\"id\":\"3\",\"name\":\"Cilla\",\"phone\":\"+4685678\",\"email\":\"c@x.se\"},\"Category\":{\"name\":\"food\"}},"
                + "{\"Contact\":{\"id\":\"4\",\"name\":\"Dan\",\"phone\":\"+4689999\"},\"Category\":{\"name\":\"parks\"}}]}");
        // The image path is relative; it is fetched from the server as /img/anna.png.
        AppRun.putImage(run.server, "img/anna.png");
        run.installOutsideApp(Intent.ACTION_DIAL, "tel");
        run.installOutsideApp(Intent.ACTION_CALL, "tel");
        run.installOutsideApp(Intent.ACTION_VIEW, "mailto");
        run.launch();
        run.tap("People");
        run.waitForText("Anna");
        String shown = run.texts();
        // The phone hours are shown with a "Phone hours: " prefix.
        for (String text : new String[]{"Food", "Sales", "Phone hours: 9-16", "+4681234", "Bo", "bo@x.se", "Cilla"}) {
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
        assertFalse(shown.contains("Dan"));
        // The image loads after the text, so this waits for its request.
        run.waitUntil("the image", () -> !run.server.received("/img/anna.png").isEmpty());

        // one way to reach her and no confirmation asked: the call is placed, or the dialer opened if not allowed
        run.tap("Anna");
        // One way to reach Anna and confirm_call 0 mean no dialog opens.
        assertFalse(run.dialogTexts().contains("Anna"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(run.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing the permission falls back to ACTION_DIAL with the same number.
        run.answerPermissionRequest(false);
        Intent dial = run.nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+4681234", dial.getData().getSchemeSpecificPart());

        run.tap("Bo");
        Intent mail = run.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("bo@x.se", mail.getData().getSchemeSpecificPart());

        // two ways: the user chooses
        run.tap("Cilla");
        assertTrue(run.dialogTexts().contains("Contact Cilla"));
        run.tap("Call");
        // The earlier refusal leaves CALL_PHONE ungranted, so Call asks again; granting it this
        // time places the call.
        run.answerPermissionRequest(true);
        Intent call = run.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+4685678", call.getData().getSchemeSpecificPart());

        // no app to take them: the number or address is told as given
        for (String app : new String[]{Intent.ACTION_DIAL + ".tel", Intent.ACTION_CALL + ".tel", Intent.ACTION_VIEW + ".mailto"}) {
            // The component names match what installOutsideApp registered: stub.outside. plus the
            // action, a dot, and the scheme.
            shadowOf(run.app.getPackageManager()).removeActivity(new ComponentName("stub.outside", "stub.outside." + app));
        }
        run.tap("Bo");
        assertEquals("No app can send e-mail to bo@x.se", ShadowToast.getTextOfLatestToast());
        // With no handler for either intent, the call attempt ends in a toast.
        run.tap("Cilla");
        run.tap("Call");
        assertEquals("No app can call +4685678", ShadowToast.getTextOfLatestToast());
    }
}

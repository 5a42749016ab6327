/*
 * Checks the Settings plugin with contact details shown, where the feedback category is absent.
 * Back with a bad e-mail and a non-numeric phone shows one dialog about both and stays on
 * settings. Back with valid values saves them and returns to the grid. Reopening shows the saved
 * e-mail, and the notification row starts the system's per-app notification settings for this
 * package.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void contactDetailsCheckedAndSavedWhenLeavingAndNotificationSettings() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "Settings", "Settings", "{\"show_contact_info\":1}")));
        run.launch();
        run.waitForText("Settings");
        run.tap("Settings");
        run.waitForText("E-mail");
        assertFalse(run.texts().contains(run.activity.getString(R.string.pref_category_feedback)));

        field(run, "E-mail").setText("anna@");
        field(run, "Phone").setText("call me");
        run.pressBack();
        // Both problems are reported in a single message, and back does not leave the screen.
        assertEquals("Invalid value\nPlease enter a valid e-mail address and a valid phone number.\nOK\n",
                run.dialogTexts());
        run.tap("OK");
        assertTrue(run.pluginFragment() instanceof SettingsFragment);

        field(run, "E-mail").setText("anna@example.org");
        // An empty phone passes the check, unlike "call me".
        field(run, "Phone").setText("");
        field(run, "City").setText("Lund");
        run.pressBack();
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
        assertEquals("anna@example.org", run.app.getPreferences().getString("contactEmail", null));
        assertEquals("Lund", run.app.getPreferences().getString("contactCity", null));

        run.tap("Settings");
        run.waitForText("E-mail");
        assertEquals("anna@example.org", field(run, "E-mail").getText().toString());
        run.tap(run.activity.getString(R.string.pref_notification_open_application_settings));
        Intent intent = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        // The started intent names this app's package.
        assertEquals(run.app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Scans the direct children of the contact category for a row whose label equals the text, and
     * returns that row's value field. When no row matches, it fails with all screen texts.
     * SendMessageTest uses it too.
     */
    static EditText field(AppRun run, String label) {
        ViewGroup contact = run.activity.findViewById(R.id.pref_contact_category);
        for (int i = 0; i < contact.getChildCount(); i++) {
            View row = contact.getChildAt(i);
            TextView title = row.findViewById(R.id.setting_text_label);
            if (title != null && label.contentEquals(title.getText())) {
                return row.findViewById(R.id.setting_text_value);
            }
        }
        throw new AssertionError("no field " + label + ":\n" + run.texts());
    }
}

/*
 * Opens the Debug plugin's Preferences tool and checks that the rows are key = value lines sorted
 * by key. Tapping a row opens a dialog whose Remove deletes that key from the stored preferences
 * and from the list, leaving the others.
 */
package se.evrivik.lib.mfr.debug;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The preferences tool: the app's preferences sorted by key; one is removed through its dialog. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesToolTest {

    @Test
    public void listsThePreferencesAndRemovesOne() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}")));
        run.launch();
        run.tap("Debug");
        run.tap("Preferences");
        // The row shows the key exactly as stored, followed by the server URL the run uses.
        String serverPref = "se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl = " + run.server.url();
        // The value is read back from the stored preferences rather than assumed.
        String prefixPref = "mfr.prefixMap = " + PreferenceManager.getDefaultSharedPreferences(run.app)
                .getString("mfr.prefixMap", null);
        // Sorted by key, mfr.prefixMap comes just before se.lib.evrivik..., so the two rows appear
        // in that order.
        assertTrue(run.texts(), run.texts().contains(prefixPref + "\n" + serverPref + "\n"));

        run.tap(prefixPref);
        // The dialog puts the key, " = " and the value on separate lines.
        assertTrue(run.dialogTexts(), run.dialogTexts().startsWith(prefixPref.replace(" = ", "\n = \n")));
        run.tap("Remove");
        // Remove deletes the key from the stored preferences and refreshes the list, while the
        // other preference stays.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(run.app).contains("mfr.prefixMap"));
        assertFalse(run.texts().contains(prefixPref));
        assertTrue(run.texts().contains(serverPref));
    }
}

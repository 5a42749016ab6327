/*
 * Opens the Settings plugin with contact details hidden and a vibrator reported present, after
 * forcing the reported SDK level below Android 8. It picks Silent from the sound popup and turns
 * Vibrate on. Leaving with back must return to the home grid, with the sound stored as an empty
 * string and vibration as true in the app's preferences.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Notification sound and vibration, as the settings screen offers them below Android 8 (no channels). */
@RunWith(RobolectricTestRunner.class)
public class SettingsSoundTest {

    @Test
    public void picksTheSoundAndVibrationBeforeNotificationChannels() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "Settings", "Settings", "{\"show_contact_info\":0}")));
        // The Vibrate row tapped below is expected on a device that reports a vibrator.
        shadowOf((Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        run.launch();
        run.waitForText("Settings");
        // SDK_INT is set after launch but before Settings opens, so the settings screen is built
        // as on API 25 and shows its sound row.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        run.tap("Settings");
        run.waitForText("Notification sound: Default");
        run.tap("Notification sound: Default");
        // The sound choice is a popup window rather than a dialog, so it is fetched through the
        // application shadow.
        PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        click(popup.getContentView(), "Silent");
        click(popup.getContentView(), "Close");
        assertFalse(popup.isShowing());
        run.waitForText("Notification sound: Silent");
        run.tap("Vibrate");
        run.pressBack();
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
        // Silent is stored as an empty ringtone string, which differs from the null returned when
        // the key is absent.
        assertEquals("", run.app.getPreferences().getString("notificationRingtone", null));
        assertTrue(run.app.getPreferences().getBoolean("notificationVibrate", false));
    }

    /**
     * Walks the view tree depth first and clicks every TextView whose text equals the given text,
     * so several matches would all be clicked.
     */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

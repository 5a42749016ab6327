/*
 * Opens an About plugin set up with three items and checks how each item's fields are laid out. It
 * also checks the version lines and section separators. A link starts an activity only once some
 * app resolves it. Finally it checks the server information dialog.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void sectionsLinksVersionsAndExtraInfo() throws Exception {
        // The items cover every field, a header with a bare URI, and data alone.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("2", "About us", "About",
                "{\"items\":[{\"header\":\"Contact\",\"data\":\"info@example.org\",\"footer\":\"Weekdays 8-17\","
                        + "\"uri\":\"mailto:info@example.org\",\"uri_title\":\"Mail us\"},"
                        + "{\"header\":\"Web\",\"uri\":\"https://example.org/\"},"
                        + "{\"data\":\"Made in Sweden\"}]}")));
        run.launch();
        run.waitForText("About us");
        run.tap("About us");
        run.waitForText("Mail us");
        String texts = run.texts();
        String version = run.app.getPackageManager().getPackageInfo(run.app.getPackageName(), 0).versionName;
        // Each item shows header, data, link title, then footer. A link without uri_title shows
        // the URI itself. The app's versionName line and MFR 1.0 follow.
        assertTrue(texts, texts.contains("Contact\ninfo@example.org\nMail us\nWeekdays 8-17\nWeb\nhttps://example.org/\n"
                + "Made in Sweden\nMFR " + version + "\nMFR 1.0\nServer information\n"));
        View sections = run.activity.findViewById(R.id.about_sections);
        // Only the first section's separator shows; the second's is gone.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) sections).getChildAt(0)
                .findViewById(R.id.separator).getVisibility());
        assertEquals(View.GONE, ((android.view.ViewGroup) sections).getChildAt(1)
                .findViewById(R.id.separator).getVisibility());

        // a link opens only where an app takes it
        run.tap("Mail us");
        // No app resolves mailto yet, so the tap starts nothing.
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // Registering a resolver for this same VIEW intent lets the next tap go through.
        shadowOf(run.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@example.org")), mail);
        run.tap("Mail us");
        Intent started = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:info@example.org"), started.getData());

        run.tap("Server information");
        // The dialog lists the server URL, the client name demo and a dash for libraries, then its
        // Close button.
        assertEquals("Server: " + run.server.url() + "\nClient: demo\nLibraries: -\nClose\n", run.dialogTexts());
    }
}

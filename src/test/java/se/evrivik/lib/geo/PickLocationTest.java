/*
 * Drives the location picker end to end. A Message plugin's location button starts PickLocation
 * for a result. With GPS off, the picker offers location settings. Two searches then go through
 * the geocoder table: one unmatched, one matched.
 */
package se.evrivik.lib.geo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class PickLocationTest {

    /** Google Maps can't be had here (no Play services): the map stays null, so the search ends where the pin would move. */
    @Test
    public void opensFromTheMessageScreenAsksForLocationAndSearches() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("2", "Report", "Message", "{}", "\"list_index\":1")));
        // Gives the second search a place to find.
        GeocoderStandIn.add("Main street 1", 59.33, 18.06);
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS off, the picker shows the prompt checked below.
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        run.launch();
        run.tap("Report");
        run.activity.findViewById(se.evrivik.lib.mfr.R.id.location_button).performClick();
        run.settle();
        // Robolectric records the started intent instead of launching it, so the picker is built
        // by hand from that same intent.
        Intent intent = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(PickLocation.class.getName(), intent.getComponent().getClassName());

        PickLocation pick = Robolectric.buildActivity(PickLocation.class, intent).setup().get();
        run.settle();
        // The dialog texts also serve as the failure message, showing what was on screen.
        assertTrue(run.dialogTexts(), run.dialogTexts().contains("Location services are off. Turn them on?"));
        run.tap("Yes");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(pick).getNextStartedActivity().getAction());

        EditText search = pick.findViewById(ViewIds.pick_location_search_text);
        search.setText("Nowhere 9");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search answers asynchronously, so the test waits for a toast.
        run.waitUntil("the search answered", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The address could not be found", ShadowToast.getTextOfLatestToast());

        // Cleared so that the null check below sees only toasts from the second search.
        ShadowToast.reset();
        // Padding is allowed here: the logged queries below show the text arrives trimmed.
        search.setText("  Main street 1 ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A Searching dialog stays up while the lookup runs.
        run.waitUntil("the search done", () -> !run.dialogTexts().contains("Searching"));
        assertEquals("[Nowhere 9, Main street 1]", GeocoderStandIn.queries.toString());
        // No toast means the address was found.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

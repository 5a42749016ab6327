/*
 * Opens the CategoryMap plugin for root with hq preselected. It checks that fine location
 * permission is requested and that the map's view becomes visible once the categories and
 * locations loads are done. Each endpoint is requested exactly once, and answering the permission
 * request keeps the same fragment.
 */
package se.evrivik.lib.mfr.category;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Google Maps and the location settings check need Play services, which this host lacks: the map never arrives, so
 * the screen runs up to placing the markers (both loads done, the map view shown) and no further.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryMapTest {

    @Test
    public void loadsTheCategoriesAndLocationsAndAsksForTheLocationPermission() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("7", "Map", "CategoryMap",
                "{\"category_name\":\"root\",\"selected_location_name\":\"hq\"}", "\"list_index\":1")));
        // The category tree shared with CategoriesTest, served under the root category name.
        run.server.put("categories/demo/root", CategoriesTest.TREE);
        run.server.put("locations/demo", "{\"locations\":[{\"Location\":{\"id\":\"7\",\"name\":\"hq\",\"label\":\"Head office\","
                + "\"map_location_type\":\"geo\",\"geo_latitude\":59.33,\"geo_longitude\":18.06,\"address\":\"Street 1\"},"
                + "\"Category\":{\"name\":\"food\",\"label\":\"Food\"}}]}");
        run.launch();
        run.tap("Map");
        Fragment map = run.pluginFragment();
        assertTrue(map instanceof CategoryMapFragment);
        // The permission request is made on opening, before the map or the loads are awaited.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(run.activity).getLastRequestedPermission().requestedPermissions[0]);
        // The map lives in a child fragment with id map; its view only turns visible after both
        // loads, so its visibility marks their end.
        View mapView = map.getChildFragmentManager().findFragmentById(se.evrivik.lib.mfr.R.id.map).getView();
        run.waitUntil("the map shown", () -> mapView.getVisibility() == View.VISIBLE);
        // Exactly one request each: the screen loads once and does not retry or reload while
        // waiting.
        assertEquals(1, run.server.received("/categories/demo/root").size());
        assertEquals(1, run.server.received("/locations/demo").size());

        // Granting the permission must not rebuild or replace the screen.
        run.answerPermissionRequest(true);
        assertSame(map, run.pluginFragment());
    }
}

/*
 * Runs the app with a home grid and a CategoryContents plugin for the parks category, and serves
 * information filed only under food, no contacts, no locations and no opening hours at all. It
 * then opens the plugin and checks that the empty message appears and that the food item never
 * shows.
 */
package se.evrivik.lib.mfr.category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertFalse;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class CategoryContentsEmptyTest {

    /** Nothing filed under the category, one of the four loads failing: "nothing" once all four have answered. */
    @Test
    public void saysSoWhenTheCategoryHoldsNothing() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("6", "Contents", "CategoryContents",
                "{\"category_name\":\"parks\",\"category_label\":\"Parks\"}", "\"list_index\":1")));
        // Parking is filed under food, so the parks filter must drop it and the list stays empty
        // despite one parsed entry.
        run.server.put("information/demo", "{\"information\":[{\"Information\":{\"id\":\"10\",\"title\":\"Parking\","
                + "\"text\":\"Free\"},\"Category\":{\"name\":\"food\",\"label\":\"Food\"}}]}");
        // Opening hours are never served, so that load fails; the empty message must still come
        // once the other three have answered.
        run.server.put("contacts/demo", "{\"contacts\":[]}");
        run.server.put("locations/demo", "{\"locations\":[]}");
        run.launch();
        run.tap("Contents");
        run.waitForText("Nothing in this category");
        // The message alone is not enough: this proves the wrong-category item was filtered out
        // rather than just shown beside it.
        assertFalse(run.texts().contains("Parking"));
    }
}

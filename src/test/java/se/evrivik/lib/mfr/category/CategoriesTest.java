/*
 * Serves a category tree rooted at "root" and a Categories plugin that browses it. Tapping a
 * branch shows its children, and back returns to the parent level. Tapping a leaf fills the
 * plugin's launch_uri with the leaf's name and label and opens the Contacts plugin with those
 * arguments. The tree is fetched from the server only once.
 */
package se.evrivik.lib.mfr.category;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * All is the root and has two children: Shops, which holds Food & drink, and Parks, which has
     * no children.
     */
    static final String TREE = "{\"categories\":[{\"Category\":{\"id\":\"1\",\"name\":\"root\",\"label\":\"All\"},\"children\":["
            + "{\"Category\":{\"id\":\"2\",\"name\":\"shops\",\"label\":\"Shops\"},\"children\":["
            + "{\"Category\":{\"id\":\"3\",\"name\":\"food\",\"label\":\"Food & drink\"},\"children\":[]}]},"
            + "{\"Category\":{\"id\":\"4\",\"name\":\"parks\",\"label\":\"Parks\"},\"children\":[]}]}]}";

    @Test
    public void browsesTheTreeAndLaunchesTheLeafsPlugin() throws Exception {
        // {CATEGORY_NAME} and {CATEGORY_LABEL} in launch_uri are replaced by the tapped leaf's
        // name and label.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("5", "Browse", "Categories", "{\"category_name\":\"root\",\"launch_uri\":"
                        + "\"mfr://open?type=INTERNAL&internal_app_id=Contacts&category_name={CATEGORY_NAME}"
                        + "&category_label={CATEGORY_LABEL}\"}", "\"list_index\":1"),
                internal("6", "People", "Contacts", "{}", "\"category\":\"other\"")));
        run.server.put("categories/demo/root", TREE);
        run.launch();
        run.tap("Browse");
        run.waitForText("Shops");
        // The root's label heads the view, and only the first level is listed, so the grandchild
        // is not shown.
        assertTrue(run.texts().contains("All\n"));
        assertTrue(run.texts().contains("Parks"));
        assertFalse(run.texts().contains("Food & drink"));

        run.tap("Shops");
        assertTrue(run.texts().contains("Food & drink"));
        assertFalse(run.texts().contains("Parks"));

        run.pressBack();
        // Back goes up one level and stays in the same kind of fragment instead of leaving the
        // plugin.
        assertTrue(run.pluginFragment() instanceof CategoriesFragment);
        assertTrue(run.texts().contains("Parks"));

        run.tap("Shops");
        run.tap("Food & drink");
        Fragment shown = run.pluginFragment();
        assertEquals("ContactsFragment", shown.getClass().getSimpleName());
        // The arguments carry the leaf's name "food" and its label "Food & drink" from the
        // placeholders.
        assertEquals("food", shown.getArguments().getString("category_name"));
        assertEquals("Food & drink", shown.getArguments().getString("category_label"));
        // Browsing down, back and down again makes one request, so every level is read from the
        // tree loaded first.
        assertEquals(1, run.server.received("/categories/demo/root").size());
    }
}

package se.evrivik.lib.mfr.category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class ProbePlacesTest {
    @Test
    public void probe() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("5", "Browse", "Categories", "{\"category_name\":\"root\",\"launch_uri\":\"mfr://open?type=INTERNAL&internal_app_id=CategoryContents&category_name={CATEGORY_NAME}&category_label={CATEGORY_LABEL}\"}", "\"list_index\":1"),
                internal("6", "Contents", "CategoryContents", "{\"category_name\":\"shops\",\"map_launch_uri\":\"mfr://open?type=INTERNAL&internal_app_id=CategoryMap&category_name={CATEGORY_NAME}&selected_location_name={SELECTED_LOCATION_NAME}\"}", "\"category\":\"x\""),
                internal("7", "Map", "CategoryMap", "{\"category_name\":\"root\"}", "\"category\":\"x\"")));
        run.server.put("categories/demo/root", "{\"categories\":[{\"Category\":{\"id\":\"1\",\"name\":\"root\",\"label\":\"All\"},\"children\":[{\"Category\":{\"id\":\"2\",\"name\":\"shops\",\"label\":\"Shops\"},\"children\":[{\"Category\":{\"id\":\"3\",\"name\":\"food\",\"label\":\"Food\"},\"children\":[]}]},{\"Category\":{\"id\":\"4\",\"name\":\"parks\",\"label\":\"Parks\"},\"children\":[]}]}]}");
        run.server.put("information/demo", "{\"information\":[{\"Information\":{\"id\":\"10\",\"title\":\"Parking\",\"text\":\"Free\"},\"Category\":{\"name\":\"food\",\"label\":\"Food\"}}]}");
        run.server.put("openinghours/demo", "{\"openinghours\":[{\"Openinghour\":{\"id\":\"5\",\"days\":\"Mon-Fri\",\"closed\":0,\"from\":\"08:00:00\",\"to\":\"17:30:00\",\"temporary\":0},\"Category\":{\"name\":\"food\",\"label\":\"Food\"}}]}");
        run.server.put("contacts/demo", "{\"contacts\":[{\"Contact\":{\"id\":\"9\",\"name\":\"Anna\",\"title\":\"Sales\",\"phone\":\"+4681234\",\"email\":\"a@x.se\",\"phone_hours\":\"9-16\",\"image\":\"/img/9.jpg\"},\"Category\":{\"name\":\"food\",\"label\":\"Food\"}}]}");
        run.server.put("locations/demo", "{\"locations\":[{\"Location\":{\"id\":\"7\",\"name\":\"hq\",\"label\":\"Head office\",\"map_location_type\":\"geo\",\"geo_latitude\":59.33,\"geo_longitude\":18.06,\"address\":\"Street 1\",\"postalcode\":\"111 22\",\"city\":\"Stockholm\"},\"Category\":{\"name\":\"food\",\"label\":\"Food\"}}]}");
        run.launch();
        run.waitForText("Browse");
        run.tap("Browse");
        System.out.println("=== CATS\n" + run.texts() + "\n" + run.pluginFragment());
        run.tap("Shops");
        System.out.println("=== SHOPS\n" + run.texts() + "\n" + run.pluginFragment());
        run.pressBack();
        System.out.println("=== BACK\n" + run.texts() + "\n" + run.pluginFragment());
        run.tap("Shops");
        run.tap("Food");
        System.out.println("=== FOOD\n" + run.texts() + "\n" + run.pluginFragment() + " " + run.pluginFragment().getArguments());
        run.tap("Anna");
        System.out.println("=== ANNA\n" + run.texts());
        run.pressBack();
        run.tap("Head office");
        System.out.println("=== MAP\n" + run.texts() + "\n" + run.pluginFragment() + " " + run.pluginFragment().getArguments());
        System.out.println("=== REQS " + run.server.received("/"));
    }
}

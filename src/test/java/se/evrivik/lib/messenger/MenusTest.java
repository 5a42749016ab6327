/*
 * Opens each kind of menu plugin from the home grid. The first is a plugin list with info dialogs,
 * icons and a nested list. The second is a list with background images. The third is a settings
 * list whose entry asks for message groups. Along the way it checks that each image is fetched
 * only once.
 */
package se.evrivik.lib.messenger;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void gridListsSubMenusBackgroundsAndSettingsPages() throws Exception {
        // A plugin joins a menu when its category equals that menu's category_name. Plugins 10, 20
        // and 30 sit on the home grid by list_index.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("10", "Tools", "PluginList", "{\"category_name\":\"tools\",\"info_enabled\":1}",
                        "\"list_index\":1", "\"icon\":\"/icons/tools.png\""),
                internal("11", "Help", "About", "{}", "\"category\":\"tools\"", "\"description\":\"How to use it\"",
                        "\"icon\":\"/icons/tools.png\""),
                internal("12", "More", "PluginList", "{\"category_name\":\"more\"}", "\"category\":\"tools\""),
                internal("13", "Deep", "About", "{}", "\"category\":\"more\""),
                internal("20", "Gallery", "PluginBgList", "{\"category_name\":\"bg\"}", "\"list_index\":2"),
                internal("21", "Beach", "About", "{}", "\"category\":\"bg\"", "\"background\":\"/bg/beach.png\""),
                internal("30", "All settings", "PluginSettingsList", "{\"category_name\":\"set\"}", "\"list_index\":3"),
                internal("31", "Inbox", "InternalMessage", "{}", "\"category\":\"set\"", "\"settings\":1",
                        "\"appearance\":7")));
        // Serves the images that the icon and background paths point to.
        AppRun.putImage(run.server, "icons/tools.png");
        AppRun.putImage(run.server, "bg/beach.png");
        run.launch();
        run.waitForText("Tools");
        // the base app has no side menu
        assertEquals(View.GONE, run.activity.findViewById(R.id.menu_button).getVisibility());

        run.tap("Tools");
        run.waitForText("How to use it");
        ImageView icon = run.activity.findViewById(R.id.plugin_icon);
        // Images load asynchronously, so the test waits for the bitmap.
        run.waitUntil("icon shown", () -> icon.getDrawable() instanceof BitmapDrawable);
        // With info_enabled, the row's action shows a dialog with title and description.
        run.click(R.id.action);
        assertEquals("Help\nHow to use it\nClose\n", run.dialogTexts());
        run.tap("Close");

        run.tap("More");
        run.waitForText("Deep");
        run.pressBack();
        // One back leaves More, the next leaves Tools.
        run.pressBack();

        run.tap("Gallery");
        run.waitForText("Beach");
        ImageView bg = run.activity.findViewById(R.id.plugin_background_image);
        run.waitUntil("background shown", () -> bg.getDrawable() instanceof BitmapDrawable);
        run.pressBack();
        run.tap("Tools");
        run.waitForText("How to use it");
        // On the second visit the icon is there at once. The counts below show each image was
        // fetched only once.
        assertTrue(((ImageView) run.activity.findViewById(R.id.plugin_icon)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, run.server.received("/icons/tools.png").size());
        assertEquals(1, run.server.received("/bg/beach.png").size());
        run.pressBack();

        run.tap("All settings");
        run.waitForText("Inbox");
        run.tap("Inbox");
        // Opening the Inbox settings page asks the server for message groups.
        run.waitUntil("group settings", () -> !run.server.received("/messagegroups").isEmpty());
    }
}

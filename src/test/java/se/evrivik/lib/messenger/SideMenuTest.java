/*
 * Runs under an application subclass with isDataHelperEnabled set to true, and expects a menu
 * button on the home header. Of three plugins, the one with appearance 2 is left out of the menu
 * list. The menu is opened with the button, closed by a touch on the overlay, reopened and closed
 * with back, and finally used to open About us, after which it is hidden.
 */
package se.evrivik.lib.messenger;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The side menu, as an app that extends MfrApplication and turns it on gets it (the base app has none). */
@RunWith(RobolectricTestRunner.class)
@Config(application = SideMenuTest.MenuApp.class)
public class SideMenuTest {

    /**
     * The only change from the base application, so the menu's presence follows from this flag.
     */
    public static class MenuApp extends MfrApplication {
        @Override
        public boolean isDataHelperEnabled() {
            return true;
        }
    }

    @Test
    public void opensFromTheHomeHeaderListsTheMenuPluginsAndLaunchesOne() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "About us", "About", "{\"items\":[{\"data\":\"We make things\"}]}", "\"list_index\":1"),
                internal("3", "Grid only", "About", "{}", "\"list_index\":2", "\"appearance\":2")));
        run.launch();
        run.waitForText("Grid only");
        View menu = run.activity.findViewById(R.id.menu_container);
        assertEquals(View.GONE, menu.getVisibility());

        run.click(R.id.menu_button);
        // Time is let pass before each visibility check, as the menu opens and closes over time.
        run.pass(1000);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The list holds the Menu heading, the Start grid and About us, while Grid only
        // (appearance 2) is absent.
        assertEquals("Menu\nStart\nAbout us\n", menuTexts(run));
        // a touch beside the open menu closes it
        View overlay = run.activity.findViewById(R.id.menu_overlay);
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The touch lands 5 pixels inside the overlay's right edge at half its height. For
        // example, a 480 wide overlay at x 0 is touched at x 475.
        run.activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, at[0] + overlay.getWidth() - 5, at[1] + overlay.getHeight() / 2f, 0));
        run.pass(1000);
        assertEquals(View.GONE, menu.getVisibility());

        run.click(R.id.menu_button);
        run.pass(1000);
        // Back closes the menu instead of leaving the grid.
        run.pressBack();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);

        run.click(R.id.menu_button);
        run.pass(1000);
        ListView list = run.activity.findViewById(R.id.menu_list);
        // Child 2 is About us, after the Menu heading at 0 and Start at 1.
        list.getChildAt(2).performClick();
        run.waitForText("We make things");
        assertEquals(View.GONE, menu.getVisibility());
    }

    /**
     * Joins the label of each list row the ListView currently holds as a child, one per line.
     */
    private static String menuTexts(AppRun run) {
        ListView list = run.activity.findViewById(R.id.menu_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText()).append('\n');
        }
        return out.toString();
    }
}

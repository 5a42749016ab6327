package se.evrivik.lib.mfr.widget;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.messenger.AboutFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void showsSeveralPluginsAndResizesThemFromTheFrameEdges() throws Exception {
        // The third entry names plugin 99, which is not in the list, so only two frames are built.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "Dashboard", "Widget", "{\"layout\":[{\"orientation\":\"portrait\",\"widget\":["
                        + "{\"plugin_id\":\"3\",\"label\":\"Weather\"},{\"plugin_id\":\"4\",\"label\":\"Links\"},"
                        + "{\"plugin_id\":\"99\"}]}]}"),
                internal("3", "Weather", "About", "{\"items\":[{\"data\":\"Sunny\"}]}", "\"category\":\"parts\""),
                internal("4", "Links", "About", "{\"items\":[{\"data\":\"Example links\"}]}", "\"category\":\"parts\"")));
        run.launch();
        run.waitForText("Dashboard");
        run.tap("Dashboard");
        run.waitForText("Example links");
        // Each frame shows its label above the plugin's own text.
        assertTrue(run.texts(), run.texts().contains("Weather\nSunny\n"));
        assertTrue(run.texts().contains("Links\nExample links\n"));
        assertEquals(2, run.pluginFragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AboutFragment).count());
        // The layout declares only a portrait entry, and the activity is held to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, run.activity.getRequestedOrientation());

        ViewGroup frames = run.activity.findViewById(R.id.widget_container);
        View weather = frames.getChildAt(0);
        View links = frames.getChildAt(1);
        // a tap on the weather frame's lower edge grows it over the links, a double tap gives them back,
        // a fling down the edge grows it again
        View edge = weather.findViewById(R.id.expand_control_bottom);
        // One tap: down and up at the same spot.
        touch(run, edge, MotionEvent.ACTION_DOWN, 0, MotionEvent.ACTION_UP, 0);
        run.waitUntil("links hidden", () -> links.getVisibility() == View.GONE);
        // Weather now takes more than half the container.
        assertTrue(weather.getHeight() > frames.getHeight() / 2);
        // Two taps inside the double-tap time.
        touch(run, edge, MotionEvent.ACTION_DOWN, 0, MotionEvent.ACTION_UP, 0,
                MotionEvent.ACTION_DOWN, 0, MotionEvent.ACTION_UP, 0);
        run.waitUntil("links back", () -> links.getVisibility() == View.VISIBLE && links.getHeight() > 0);
        // A drag of 120 px down the edge within 40 ms counts as a fling.
        touch(run, edge, MotionEvent.ACTION_DOWN, 0, MotionEvent.ACTION_MOVE, 40, MotionEvent.ACTION_MOVE, 120,
                MotionEvent.ACTION_UP, 120);
        run.waitUntil("links hidden by the fling", () -> links.getVisibility() == View.GONE);
        // A single tap after the fling gives the links their space back.
        touch(run, edge, MotionEvent.ACTION_DOWN, 0, MotionEvent.ACTION_UP, 0);
        run.waitUntil("links back again", () -> links.getVisibility() == View.VISIBLE && links.getHeight() > 0);
        // the links' lower neighbour is not there (plugin 99 unknown): its edge does nothing
        touch(run, links.findViewById(R.id.expand_control_bottom), MotionEvent.ACTION_DOWN, 0,
                MotionEvent.ACTION_UP, 0);
        // Neither frame changed.
        assertEquals(View.VISIBLE, weather.getVisibility());
        assertEquals(View.VISIBLE, links.getVisibility());
    }

    /**
     * A finger on the view, dispatched to the window: pairs of action and vertical offset (px) from the view's
     * centre, 20 ms apart; then the time a double tap may take passes.
     */
    static void touch(AppRun run, View view, int... events) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View window = run.activity.getWindow().getDecorView();
        // Arguments are action, offset pairs; a lone last value is dropped.
        for (int i = 0; i + 1 < events.length; i += 2) {
            // Each DOWN starts a new gesture with its own down time, and the events that follow
            // keep it.
            if (events[i] == MotionEvent.ACTION_DOWN) {
                down = SystemClock.uptimeMillis();
            }
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), events[i], x, y + events[i + 1], 0));
            run.pass(20);
        }
        // This wait also keeps two separate touch calls from reading as one double tap.
        run.pass(1000);
        run.settle();
    }
}

/*
 * Robolectric tests for a carousel that shows one child plugin at a time. The first test launches
 * an app whose plugin "2" lists plugins 3, 4 and 5, opens it, and pages through them with the next
 * hint, swipes and the navigator's radio buttons, checking the hints and that text typed on the
 * first page survives paging away and back. The second test checks that a tap on a bare navigator
 * maps to the right index when indices start at 1.
 */
package se.evrivik.lib.mfr.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    @Test
    public void showsOnePluginAtATimeAndKeepsEachOnesState() throws Exception {
        // The order of the widgets array (3, 4, 5) gives the page order, so "Hello" belongs to
        // page 0, "Sunny" to page 1 and "Example links" to page 2.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("2", "Slides", "WidgetCarousel", "{\"widgets\":[{\"plugin_id\":\"3\"},{\"plugin_id\":\"4\"},"
                        + "{\"plugin_id\":\"5\"}]}"),
                internal("3", "Report", "Message", "{\"help\":{\"show_when\":\"never\"}}", "\"category\":\"parts\""),
                internal("4", "Weather", "About", "{\"items\":[{\"data\":\"Sunny\"}]}", "\"category\":\"parts\""),
                internal("5", "Links", "About", "{\"items\":[{\"data\":\"Example links\"}]}", "\"category\":\"parts\"")));
        run.launch();
        run.waitForText("Slides");
        run.tap("Slides");
        EditText message = run.activity.findViewById(R.id.message_field);
        message.setText("Hello");
        // On the first page there is nothing before it, so the previous hint is hidden.
        assertEquals(View.INVISIBLE, run.activity.findViewById(R.id.prev_hint).getVisibility());
        CarouselNavigator navigator = run.activity.findViewById(R.id.navigator);
        // One radio button per widget entry.
        assertEquals(3, navigator.getChildCount());

        run.click(R.id.next_hint);
        run.waitForText("Sunny");
        // Once page 1 is shown, page 0's typed text is no longer among the visible texts.
        assertFalse(run.texts().contains("Hello"));
        assertTrue(((RadioButton) navigator.getChildAt(1)).isChecked());
        swipe(run, +150);
        run.waitForText("Hello");
        // The field is looked up again instead of reusing message, so the check covers the field
        // now on screen.
        assertEquals("Hello", ((EditText) run.activity.findViewById(R.id.message_field)).getText().toString());
        // Already on page 0, a positive swipe has no earlier page, so "Hello" stays shown.
        swipe(run, +150);
        assertTrue(run.texts().contains("Hello"));
        swipe(run, -150);
        run.waitForText("Sunny");

        ((RadioButton) navigator.getChildAt(2)).performClick();
        run.settle();
        run.waitForText("Example links");
        // Page 2 is the last, so only the previous hint remains visible.
        assertEquals(View.INVISIBLE, run.activity.findViewById(R.id.next_hint).getVisibility());
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.prev_hint).getVisibility());
    }

    /** A tap on the bar picks the button under it, also when the buttons' ids don't start at zero. */
    @Test
    public void tapOnTheBarChecksTheButtonUnderIt() {
        CarouselNavigator navigator = new CarouselNavigator(RuntimeEnvironment.getApplication());
        navigator.setMinIndex(1);
        navigator.setMaxIndex(3);
        // The bar is 300 wide; a tap at x = 150 lands in the middle, which for indices 1 to 3 is
        // index 2, not 1 as it would be if counting started at zero.
        navigator.layout(0, 0, 300, 48);
        long down = SystemClock.uptimeMillis();
        navigator.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 24, 0));
        navigator.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 150, 24, 0));
        navigator.performClick();
        assertEquals(2, navigator.getCurrentIndex());
    }

    /** A fast horizontal swipe across the carousel, dispatched to the window (towards the left, negative, shows the next one). */
    private static void swipe(AppRun run, int dx) {
        View item = run.activity.findViewById(R.id.widget_item);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // Window coordinates are needed because the events go to the decor view, not to the item.
        float x = at[0] + item.getWidth() / 2f;
        float y = at[1] + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View window = run.activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves spread over 50 ms make 150 pixels in 50 ms, about 3000 pixels per second, so
        // the gesture reads as a fling.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Time is advanced and the run settled so callers can check texts as soon as swipe
        // returns.
        run.pass(1000);
        run.settle();
    }
}

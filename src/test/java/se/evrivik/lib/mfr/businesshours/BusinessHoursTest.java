/*
 * Serves a BusinessHours plugin for category "food" and four opening-hour entries, one of which
 * belongs to another category. The test opens the plugin and checks the text shown under the
 * category label and the colour of each time. Regular, temporary and closed entries each get their
 * own colour.
 */
package se.evrivik.lib.mfr.businesshours;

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
public class BusinessHoursTest {

    /**
     * Builds one served entry. A null from or to is written as JSON null, and closed and temporary
     * are written as the numbers 0 or 1.
     */
    static String hours(String id, String days, int closed, String from, String to, int temporary, String category) {
        return "{\"Openinghour\":{\"id\":\"" + id + "\",\"days\":\"" + days + "\",\"closed\":" + closed + ",\"from\":"
                + (from == null ? "null" : "\"" + from + "\"") + ",\"to\":" + (to == null ? "null" : "\"" + to + "\"")
                + ",\"temporary\":" + temporary + "},\"Category\":{\"name\":\"" + category + "\",\"label\":\"x\"}}";
    }

    @Test
    public void showsTheCategorysOpeningHours() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Hours", "BusinessHours",
                "{\"category_name\":\"food\",\"category_label\":\"Food\"}", "\"list_index\":1")));
        run.server.put("openinghours/demo", "{\"openinghours\":["
                + hours("1", "Mon-Fri", 0, "08:00:00", "17:00:00", 0, "food") + ","
                + hours("2", "Sat", 0, "10:00:00", "14:30:00", 1, "food") + ","
                + hours("3", "Sun", 1, null, null, 0, "food") + ","
                + hours("4", "Every day", 0, "06:00:00", "22:00:00", 0, "parks") + "]}");
        run.launch();
        run.tap("Hours");
        run.waitForText("Mon-Fri");
        String shown = run.texts();
        // Whole hours are shortened, so "08:00:00" to "17:00:00" shows as "8–17", while "10:00:00"
        // to "14:30:00" keeps its minutes as "10:00–14:30". The closed Sunday shows "Closed".
        assertTrue(shown, shown.contains("Food\nMon-Fri\n8–17\nSat\n10:00–14:30\nSun\nClosed\n"));
        assertFalse(shown.contains("Every day"));
        assertEquals(0xff000000, run.textView("8–17").getCurrentTextColor());
        // The regular, temporary and closed entries each have a distinct colour.
        assertEquals(0xffcc7700, run.textView("10:00–14:30").getCurrentTextColor());
        assertEquals(0xffcc0000, run.textView("Closed").getCurrentTextColor());
    }
}

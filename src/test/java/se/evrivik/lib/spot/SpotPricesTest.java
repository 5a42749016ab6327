package se.evrivik.lib.spot;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class SpotPricesTest {

    /** {"spotprices":[...]}: hours 0..3 of yesterday, today and tomorrow (Stockholm), priced base + hour. */
    static String prices(int... bases) {
        // Day strings and day arithmetic both use Stockholm time, the zone the document names, so
        // an entry never lands a day off near midnight.
        final StringBuilder out = new StringBuilder("{\"timezone\":\"Europe/Stockholm\",\"spotprices\":[");
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        for (int d = 0; d < bases.length; d++) {
            final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
            // A fresh Calendar for each day, moved by d - 1, so index 0 is yesterday. For example,
            // prices(10, 20, 40) gives yesterday 10..13, today 20..23 and tomorrow 40..43.
            date.add(Calendar.DAY_OF_YEAR, d - 1);
            for (int hour = 0; hour < 4; hour++) {
                // No comma goes before the first entry, which is found by the '[' that the prefix
                // ends with.
                out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
                        .append("{\"Spotprice\":{\"region\":\"se3\",\"day\":\"").append(day.format(date.getTime()))
                        .append("\",\"hour\":").append(hour).append(",\"price\":").append(bases[d] + hour).append("}}");
            }
        }
        return out.append("]}").toString();
    }

    private static int color(AppRun run, int id) {
        return run.app.getResources().getColor(id);
    }

    private static Object graphColors(AppRun run) {
        // Read by reflection, so renaming the graph's seriesColors field breaks this test only at
        // run time.
        return org.robolectric.util.ReflectionHelpers.getField(run.activity.findViewById(R.id.graph), "seriesColors");
    }

    @Test
    public void showsTheDaysPricesAndSavesTheSettingsWithTheRegistration() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("7", "Spot prices", "Spot", "{\"region\":\"se3\"}", "\"list_index\":1", "\"settings\":1")));
        run.server.put("spotprices/demo/se3", prices(10, 20, 40));
        // se1 is served too, for after the region change. prices(1, 2, 4) makes se1's tomorrow
        // 4..7.
        run.server.put("spotprices/demo/se1", prices(1, 2, 4));
        run.launch();
        run.waitForText("Spot prices");
        run.tap("Spot prices");
        run.waitForText("23.00");
        // Today is shown first. Its hours 20..23 average (20 + 21 + 22 + 23) / 4 = 21.50.
        assertTrue(run.texts().contains("Min\n20.00\nMax\n23.00\nAvg\n21.50"));
        run.activity.findViewById(R.id.spot_table_tomorrow_label).performClick();
        run.waitForText("43.00");
        assertTrue(run.texts().contains("40.00\nMax\n43.00"));
        assertEquals(Arrays.asList(color(run, R.color.spot_graph_yesterday), color(run, R.color.spot_graph_today),
                color(run, R.color.spot_graph_tomorrow)), graphColors(run));

        // The settings page (header button): pick a region and a max price alarm; back saves them.
        run.activity.findViewById(se.evrivik.lib.messenger.R.id.settings_button).performClick();
        run.settle();
        run.tap("SE1 Luleå");
        ((SeekBar) run.activity.findViewById(se.evrivik.lib.messenger.R.id.setting_integer_from_range_value)).setProgress(30);
        run.pressBack();

        // Only the newest registration is checked: the one sent on leaving the settings.
        final List<StandInServer.Request> registrations = run.server.received("/device/register");
        final String form = registrations.get(registrations.size() - 1).text();
        for (String param : new String[] {"spotprice_savemode=replace", "spotprice_plugin_id=7", "spotprice_region=se1",
                "spotprice_day_max_above=30", "spotprice_day_avg_above=0"}) {
            // Wrapping the form in '&' matches whole parameters, so "spotprice_day_avg_above=0"
            // cannot match "spotprice_day_avg_above=05".
            assertTrue(form, ("&" + form + "&").contains("&" + param + "&"));
        }
        // Back on the prices, now of the new region, with the max alarm line drawn first.
        run.waitForText("7.00");
        assertTrue(run.texts().contains("Max alarm\n"));
        // Tomorrow stays picked across the region change, hence se1's 4..7 rather than today's
        // 2..5.
        assertTrue(run.texts().contains("4.00\nMax\n7.00"));
        // The alarm series comes first, ahead of the three days.
        assertEquals(Arrays.asList(color(run, R.color.spot_graph_alarm_max), color(run, R.color.spot_graph_yesterday),
                color(run, R.color.spot_graph_today), color(run, R.color.spot_graph_tomorrow)), graphColors(run));
    }
}

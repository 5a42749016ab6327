/*
 * Walks through favourites. A home grid with favorites_enabled lists only favourites. The
 * PickFavorites plugin lists the plugins with checkboxes, filters them, and toggles marks except
 * on a locked favourite. The choice is stored, as the toast and the preference checked at the end
 * show. The row helper finds a laid-out list row by its label.
 */
package se.evrivik.lib.messenger;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void searchMarkUnmarkOpenAndKeepTheChoice() throws Exception {
        // Weather starts as a favourite and Traffic does not. Favourites is a favourite that is
        // locked.
        AppRun run = AppRun.withPlugins(plugins(
                internal("home", "Start", "Grid", "{\"category_name\":\"home\",\"favorites_enabled\":1,"
                        + "\"icon_enabled\":0,\"icon_bg_enabled\":0}", "\"category\":\"\",\"home_screen\":1"),
                internal("2", "Weather", "About", "{\"items\":[{\"data\":\"Sunny\"}]}", "\"ready\":1,\"favorite\":1"),
                internal("3", "Traffic", "About", "{\"items\":[{\"data\":\"Roads are clear\"}]}",
                        "\"ready\":1,\"description\":\"Roads and trains\""),
                internal("4", "Favourites", "PickFavorites", "{\"category_name\":\"home\",\"icon_enabled\":0,"
                        + "\"icon_bg_enabled\":0}", "\"ready\":1,\"favorite\":1,\"favorite_locked\":1")));
        run.launch();
        run.waitForText("Favourites");
        // The home grid hides Traffic because it isn't a favourite.
        assertFalse(run.texts().contains("Traffic"));

        run.tap("Favourites");
        run.waitForText("Traffic");
        assertTrue(checkBox(run, "Weather").isChecked());
        assertFalse(checkBox(run, "Traffic").isChecked());
        // A locked favourite's checkbox is hidden.
        assertEquals(View.INVISIBLE, checkBox(run, "Favourites").getVisibility());

        EditText filter = run.activity.findViewById(R.id.filter);
        // The filter matches Traffic through its description, regardless of case.
        filter.setText("TRAINS");
        run.waitUntil("only Traffic listed", () -> !run.texts().contains("Weather"));
        // Tapping a row toggles its mark.
        run.tap("Traffic");
        assertTrue(checkBox(run, "Traffic").isChecked());
        filter.setText("");
        run.waitForText("Weather");
        run.tap("Weather");
        assertFalse(checkBox(run, "Weather").isChecked());
        // a fixed favourite can't be unmarked
        ListView list = run.activity.findViewById(R.id.list);
        View fixed = row(run, "Favourites");
        // Clicking the locked row must leave it marked; the home grid below still lists it.
        list.performItemClick(fixed, list.getPositionForView(fixed), 0);
        run.settle();

        // The launch button opens the plugin from the list, and by then the stored-preferences
        // toast shows the choice was saved.
        row(run, "Traffic").findViewById(R.id.service_launch).performClick();
        run.waitForText("Roads are clear");
        assertEquals(run.activity.getString(R.string.pick_favorites_stored_prefs), ShadowToast.getTextOfLatestToast());
        run.pressBack();
        // One back leaves Traffic, the next leaves the picker.
        run.pressBack();
        run.waitForText("Traffic");
        assertFalse(run.texts().contains("Weather"));
        assertTrue(run.texts().contains("Favourites"));
        // Weather, id 2, was unmarked, so its stored favourite state is Discarded.
        assertEquals("Discarded", run.app.getPreferences().getString("se.evrivik.lib.mfr.ServiceFavState.2", null));
    }

    /**
     * Scans only the rows the ListView has laid out, so the title must be on screen; otherwise it
     * fails and lists the screen's texts.
     */
    private static View row(AppRun run, String title) {
        ListView list = run.activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.service_label)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + ":\n" + run.texts());
    }

    /**
     * The checkbox of the row with that title.
     */
    private static CheckBox checkBox(AppRun run, String title) {
        return row(run, title).findViewById(R.id.service_selected);
    }
}

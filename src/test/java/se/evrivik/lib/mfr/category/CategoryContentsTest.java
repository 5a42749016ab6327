package se.evrivik.lib.mfr.category;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class CategoryContentsTest {

    /**
     * Builds one list entry whose Category has the same name and label: categorized("Contact",
     * "\"id\":\"1\"", "food") gives
     * {"Contact":{"id":"1"},"Category":{"name":"food","label":"food"}}.
     */
    static String categorized(String model, String fields, String category) {
        return "{\"" + model + "\":{" + fields + "},\"Category\":{\"name\":\"" + category + "\",\"label\":\"" + category + "\"}}";
    }

    @Test
    public void showsTheCategorysContentsCallsMailsAndOpensTheMap() throws Exception {
        // map_launch_uri holds placeholders filled on a location tap; the second plugin registers
        // CategoryMap so that link has a target.
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("6", "Contents", "CategoryContents", "{\"category_name\":\"parks\",\"confirm_call\":0,\"map_launch_uri\":"
                        + "\"mfr://open?type=INTERNAL&internal_app_id=CategoryMap&category_name={CATEGORY_NAME}"
                        + "&selected_location_name={SELECTED_LOCATION_NAME}\"}", "\"category\":\"other\""),
                internal("7", "Map", "CategoryMap", "{\"category_name\":\"root\"}", "\"category\":\"other\"")));
        // Each load mixes food and parks entries, so every section has something the category
        // filter must drop.
        run.server.put("information/demo", "{\"information\":["
                + categorized("Information", "\"id\":\"10\",\"title\":\"Parking\",\"text\":\"Free after six\"", "food") + ","
                + categorized("Information", "\"id\":\"11\",\"title\":\"Playground\",\"text\":\"For all ages\"", "parks") + "]}");
        run.server.put("openinghours/demo", "{\"openinghours\":["
                + categorized("Openinghour", "\"id\":\"5\",\"days\":\"Mon-Fri\",\"closed\":0,\"from\":\"08:00:00\",\"to\":\"17:30:00\",\"temporary\":0", "food") + "]}");
        run.server.put("contacts/demo", "{\"contacts\":["
                + categorized("Contact", "\"id\":\"1\",\"name\":\"Anna\",\"phone\":\"+4681234\"", "food") + ","
                + categorized("Contact", "\"id\":\"2\",\"name\":\"Bo\",\"phone\":\"+4685678\",\"email\":\"bo@x.se\"", "food") + ","
                + categorized("Contact", "\"id\":\"3\",\"name\":\"Cilla\",\"phone\":\"+4689999\"", "parks") + "]}");
        // The location's name (hq) differs from its label (Head office): the label is what is
        // shown and tapped, the name what reaches the map.
        run.server.put("locations/demo", "{\"locations\":["
                + categorized("Location", "\"id\":\"7\",\"name\":\"hq\",\"label\":\"Head office\",\"map_location_type\":\"geo\","
                + "\"geo_latitude\":59.33,\"geo_longitude\":18.06,\"address\":\"Street 1\",\"postalcode\":\"111 22\",\"city\":\"Stockholm\"", "food") + "]}");
        // Granting CALL_PHONE up front lets the Call choice start ACTION_CALL at once, with no
        // permission request to answer.
        shadowOf(run.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Stub handlers for the call and mailto intents; with none installed, the app shows a
        // toast instead, as ContactsTest checks.
        run.installOutsideApp(Intent.ACTION_CALL, "tel");
        run.installOutsideApp(Intent.ACTION_VIEW, "mailto");

        // a link opens the contents of "food", asking before a call (the plugin itself would not)
        run.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mfr://open?type=INTERNAL&internal_app_id=CategoryContents"
                + "&category_name=food&category_label=Food&confirm_call=1")));
        // Head office comes from the locations load, so waiting for it means the screen has been
        // filled.
        run.waitForText("Head office");
        String shown = run.texts();
        // The hours show as 08:00–17:30, cut from 08:00:00 and 17:30:00, and the address joins
        // street, postal code and city as "Street 1, 111 22 Stockholm".
        for (String text : new String[]{"Food", "Parking", "Free after six", "Mon-Fri", "08:00–17:30", "Anna", "Bo",
                "Street 1, 111 22 Stockholm"}) {
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
        // Playground and Cilla belong to parks, the plugin's own category, so their absence shows
        // that the link's category replaced it.
        assertFalse(shown.contains("Playground"));
        assertFalse(shown.contains("Cilla"));

        // Anna has only a phone, yet a dialog opens: confirm_call=1 from the link asks before any
        // call.
        run.tap("Anna");
        assertTrue(run.dialogTexts().contains("Contact Anna"));
        run.tap("Call");
        Intent call = run.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        assertEquals("+4681234", call.getData().getSchemeSpecificPart());

        // Bo has both a phone and an e-mail address, so the dialog offers both and E-mail is
        // chosen.
        run.tap("Bo");
        assertTrue(run.dialogTexts().contains("Contact Bo"));
        run.tap("E-mail");
        Intent mail = run.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("bo@x.se", mail.getData().getSchemeSpecificPart());

        // The template becomes category_name=food and selected_location_name=hq, which
        // CategoryMapFragment receives as arguments.
        run.tap("Head office");
        Fragment map = run.pluginFragment();
        assertTrue(map instanceof CategoryMapFragment);
        assertEquals("food", map.getArguments().getString("category_name"));
        assertEquals("hq", map.getArguments().getString("selected_location_name"));
    }
}

package se.evrivik.lib.geo;

import android.Manifest;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class PickLocationTest {

    @Test
    public void probe() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("2", "Report", "Message", "{}", "\"list_index\":1")));
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        run.launch();
        run.tap("Report");
        System.out.println("SCREEN " + run.texts());
        run.activity.findViewById(se.evrivik.lib.mfr.R.id.location_button).performClick();
        run.settle();
        Intent intent = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        System.out.println("INTENT " + intent);
        PickLocation pick = Robolectric.buildActivity(PickLocation.class, intent).setup().get();
        run.settle();
        System.out.println("DIALOG " + run.dialogTexts());
        EditText search = pick.findViewById(ViewIds.pick_location_search_text);
        search.setText("Main street 1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.settle();
        System.out.println("DIALOG2 " + run.dialogTexts() + " TOAST " + ShadowToast.getTextOfLatestToast());
    }
}

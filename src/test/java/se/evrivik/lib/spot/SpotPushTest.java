package se.evrivik.lib.spot;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.evrivik.lib.messenger.PushUtils;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class SpotPushTest {

    @Test
    public void aSpotPushOpensThePricesOfTheDayItIsAbout() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("7", "Spot prices", "Spot", "{\"region\":\"se3\"}", "\"list_index\":1")));
        // Tomorrow is 40..43 here, so the push's price 43 is tomorrow's max.
        run.server.put("spotprices/demo/se3", SpotPricesTest.prices(10, 20, 40));

        // The push as the platform delivers it to the app's push service.
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "tomorrow_max_above").putExtra("priceUnit", "öre/kWh").putExtra("price", "43");
        // Delivers the push straight to the app's push service, as the platform's RECEIVE intent
        // would.
        Robolectric.buildService(PushUtils.class, push).create().startCommand(0, 1);

        final NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Spot price", shadowOf(notification).getContentTitle().toString());
        assertEquals("Tomorrow's max price is above 43 öre/kWh", shadowOf(notification).getContentText().toString());

        // The user taps it: the app starts on the prices, tomorrow's picked.
        run.launch(shadowOf(notification.contentIntent).getSavedIntent());
        run.waitForText("43.00");
        assertTrue(run.pluginFragment() instanceof SpotPriceFragment);
        // The push type "tomorrow_max_above" must open tomorrow's tab, not today's.
        assertTrue(((RadioButton) run.activity.findViewById(R.id.spot_table_tomorrow_label)).isChecked());
        assertTrue(run.texts().contains("Min\n40.00\nMax\n43.00"));
    }
}

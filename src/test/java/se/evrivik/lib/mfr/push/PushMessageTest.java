/*
 * Hands push intents straight to the app's PushUtils service and reads the resulting notifications
 * from the notification manager shadow. The message test launches the app with message 42 on the
 * server. It replays the notification's saved intent into the running activity and expects the
 * details of message 42. The second test needs no running app and checks the generic notification
 * for an unknown push type.
 */
package se.evrivik.lib.mfr.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.evrivik.lib.messenger.PushUtils;
import se.evrivik.lib.mfr.messages.MsgDetailsFragment;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/**
 * Job 3: a push delivered to the app's push service is handed to its handlers, which show a notification; a message
 * push's notification opens the message.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void messagePushShowsANotificationWhoseTapOpensTheMessage() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(),
                internal("5", "Messages", "InternalMessage", "{}", "\"list_index\":1")));
        // Message 42 is on the server so that opening it from the notification can show its text.
        run.server.put("messages/demo", "{\"messages\":[{\"Message\":{\"id\":\"42\",\"type\":\"text\","
                + "\"title\":\"Storm\",\"text\":\"Stay inside\"}}]}");
        run.launch();
        run.waitForText("Messages");

        // A push of type message shows a fixed title, with the pushed text as its body.
        deliver(push("type", "message", "id", "42", "text", "Storm"));
        Notification notification = lastNotification();
        assertEquals("New message", shadowOf(notification).getContentTitle());
        assertEquals("Storm", shadowOf(notification).getContentText());

        // The PendingIntent's saved intent is delivered to the running activity between pause and
        // resume, as a notification tap would be.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        run.controller.pause();
        run.controller.newIntent(tap);
        run.controller.resume();
        run.waitForText("Stay inside");
        assertTrue(run.pluginFragment() instanceof MsgDetailsFragment);
        run.stop();
    }

    /** A push that no handler knows is shown as it comes, with its own title and link. */
    @Test
    public void unknownPushGetsTheGenericNotification() {
        // The unknown push type gets the push's own title, a fixed body text, its uri as the
        // intent data and its type as the sourceType extra.
        deliver(push("type", "news", "title", "Hi", "uri", "mfr://open?internal_app_id=About"));
        Notification other = lastNotification();
        assertEquals("Hi", shadowOf(other).getContentTitle());
        assertEquals("You have a new notification", shadowOf(other).getContentText());
        Intent open = shadowOf(other.contentIntent).getSavedIntent();
        assertEquals("mfr://open?internal_app_id=About", open.getDataString());
        assertEquals("news", open.getStringExtra("sourceType"));
    }

    /** A push as the platform hands it to the app's push service. */
    private static Intent push(String... data) {
        // Takes key/value pairs after the receive action and a sender; a trailing key without a
        // value is skipped because the loop needs i + 1 < length.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567890");
        for (int i = 0; i + 1 < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        return intent;
    }

    private static void deliver(Intent intent) {
        // Clearing the notifications first leaves exactly the ones from this push; the service
        // then runs one create, startCommand, destroy cycle.
        manager().cancelAll();
        Robolectric.buildService(PushUtils.class, intent).create().startCommand(0, 1).destroy();
    }

    /** The notification shown for the last push. */
    private static Notification lastNotification() {
        List<Notification> all = shadowOf(manager()).getAllNotifications();
        // Each push must raise exactly one notification.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

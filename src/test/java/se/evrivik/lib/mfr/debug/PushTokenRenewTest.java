package se.evrivik.lib.mfr.debug;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import se.evrivik.lib.mfr.R;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Renewing the push token: without Firebase the deletion fails, is logged, and the current id (none) is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenRenewTest {

    @Test
    public void renewFailsWithoutFirebaseAndShowsTheCurrentId() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid(), internal("9", "Debug", "Debug", "{}")));
        run.launch();
        run.tap("Debug");
        TextView pushId = run.activity.findViewById(R.id.push_id);
        // The field shows "-" before the renewal; afterwards it is set to the current id, which is
        // empty here, so the wait below keys on a zero-length text.
        assertEquals("-", pushId.getText().toString());
        run.tap("Renew push token");
        run.waitUntil("renewal done", () -> pushId.getText().length() == 0);
        // The failed deletion must be logged together with its IllegalStateException, not thrown
        // out of the renewal.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Error deleting FCM token to trigger renewal!")
                && log.throwable instanceof IllegalStateException));
        // No token is ever registered or removed, so no request may hit any push endpoint on the
        // server.
        assertTrue(run.server.received("/push/").isEmpty());
    }
}

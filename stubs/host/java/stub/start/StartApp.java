/*
 * The start: launches MFR under Robolectric (its Android host here) against the stand-in server, which serves the
 * example content of stubs/content, and prints the texts of the screen the app reaches.
 * Run: mvn -q test -Dtest=StartApp (see README).
 */
package stub.start;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import se.evrivik.lib.messenger.MainActivity;
import stub.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final StandInServer server = StandInServer.start(Paths.get(System.getProperty("content", "stubs/content")));
        final Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", server.url()).commit();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        final StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== Screen reached:\n" + texts);
        System.out.println("== Requests the app made to the stand-in server:");
        for (StandInServer.Request r : server.received("/")) {
            System.out.println(r.method + " " + r.path);
        }
        server.stop();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}

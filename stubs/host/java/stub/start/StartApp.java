/*
 * The start: launches MFR under Robolectric (its Android host here) against the stand-in server, which serves the
 * example content of stubs/content (or the folder -Dcontent names), and prints the texts of the screen the app
 * reaches and the requests it made. Run: mvn -q test -Dtest=StartApp (see README).
 */
package stub.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import se.evrivik.lib.testing.AppRun;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final AppRun run = AppRun.serving(Paths.get(System.getProperty("content", "stubs/content")));
        run.launch();
        run.settle();
        System.out.println("== Screen reached:\n" + run.texts());
        System.out.println("== Requests the app made to the stand-in server:");
        for (StandInServer.Request r : run.server.received("/")) {
            System.out.println(r.method + " " + r.path);
        }
        run.stop();
    }
}

package se.evrivik.lib.testing;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.evrivik.lib.messenger.MainActivity;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.R;
import stub.server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app the user's way: the stand-in server serving a plugin configuration, MainActivity launched
 * under Robolectric, the user's taps, and what the screen shows.
 */
public final class AppRun {

    public final StandInServer server;
    public final MfrApplication app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    private AppRun(StandInServer server) {
        this.server = server;
        // The app is pointed at the server through this preference. commit() writes it before
        // returning, so it is in place before any launch.
        this.app = (MfrApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl", server.url()).commit();
    }

    /** Starts the stand-in server serving the given plugin configuration and points the app at it. */
    public static AppRun withPlugins(String pluginsJson) throws IOException {
        // A fresh temporary folder for each run, so content written by one test is never served to
        // another.
        final AppRun run = serving(Files.createTempDirectory("mfr-content"));
        run.server.put("plugins/demo.json", pluginsJson);
        return run;
    }

    /** Starts the stand-in server serving the content folder and points the app at it. */
    public static AppRun serving(java.nio.file.Path content) throws IOException {
        return new AppRun(StandInServer.start(content));
    }

    /** Launches the app from the launcher and waits until the first screen settles. */
    public AppRun launch() {
        return launch(launcherIntent());
    }

    public AppRun launch(Intent intent) {
        // A user who taps puts the device in touch mode, where no field takes focus by itself.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        // setup() takes the activity through create, start and resume, so it is on screen before
        // settling.
        activity = controller.setup().get();
        settle();
        return this;
    }

    /** Runs the main looper for a while, letting background work and its results through. */
    public void settle() {
        // Always spends 1.5 s of wall time, even when nothing is pending. Background threads need
        // real time to finish, so use waitUntil for anything slower.
        final long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            // Idling runs only the main looper. The sleep gives real background threads time to
            // post their results.
            sleep(30);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 15 s) until cond holds, running the main looper meanwhile. */
    public void waitUntil(String what, BooleanSupplier cond) {
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Checked after idling, so results posted back just now already count.
            if (cond.getAsBoolean()) {
                return;
            }
            sleep(30);
        }
        // The failure message carries the screen's texts, to show what was there instead.
        fail("Timed out waiting for " + what + "; screen shows:\n" + texts());
    }

    public void waitForText(String text) {
        // A substring match over all texts: waitForText("3.00") would also be satisfied by
        // "23.00".
        waitUntil("\"" + text + "\" on screen", () -> texts().contains(text));
    }

    public Fragment pluginFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.plugin_container);
    }

    /** The texts the activity and the newest dialog show, one a line. */
    public String texts() {
        final StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The dialog's texts come after the activity's, and only while the dialog is showing.
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Taps the view that shows text: an adapter item gets an item click, else the nearest clickable view. */
    public void tap(String text) {
        View view = textView(text);
        while (view != null) {
            final ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
            // A list item gets performItemClick, which is what reaches the list's item click
            // listener. A plain performClick on the row would not.
            if (parent instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) parent;
                final int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.isClickable()) {
                view.performClick();
                break;
            }
            // Walks up to the nearest clickable ancestor. At the decor view the parent is no
            // ViewGroup, so if nothing is clickable the tap does nothing and does not fail.
            view = parent;
        }
        // Settles whether or not anything was clicked.
        settle();
    }

    public void pressBack() {
        activity.onBackPressed();
        settle();
    }

    public void stop() {
        server.stop();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out and each text ends in '\n'. So "Min\n20.00\nMax" matches
        // neighbouring views in tree order.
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

    private static void find(View view, String text, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A whole-text match, unlike waitForText's substring match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), text, out);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    // --- plugin configuration documents -------------------------------------------------------------------------

    /** {"plugins":[items]} */
    public static String plugins(String... items) {
        // The items are joined as they are, so each must already be a JSON object.
        return "{\"plugins\":[" + String.join(",", items) + "]}";
    }

    /** The home screen: a Grid of the plugins of category "home". */
    public static String homeGrid() {
        return internal("home", "Start", "Grid", "{\"category_name\":\"home\",\"icon_enabled\":0,\"icon_bg_enabled\":0}",
                "\"category\":\"\",\"home_screen\":1");
    }

    /** An internal plugin of category "home"; extraBase adds fields to its "Plugin" object ("key":value,...). */
    public static String internal(String id, String title, String appId, String params, String... extraBase) {
        return item(id, title, "internal", extraBase, "internal_app_id", appId, "params", params);
    }

    /** A plugin item of the given type; options are name, value pairs. */
    public static String item(String id, String title, String type, String[] extraBase, String... options) {
        try {
            // extraBase is spliced into JSON text, so each entry must be a "key":value fragment.
            // Malformed text ends in IllegalArgumentException.
            final JSONObject base = new JSONObject("{\"category\":\"home\"" +
                    (extraBase.length > 0 ? "," + String.join(",", extraBase) : "") + "}");
            // id and title are put after parsing, so they override any given in extraBase.
            base.put("id", id).put("title", title);
            final JSONArray values = new JSONArray();
            // Options go in pairs. An odd last name is ignored and a pair with a null value is
            // skipped: ("a", "1", "b", null) gives only a.
            for (int i = 0; i + 1 < options.length; i += 2) {
                if (options[i + 1] != null) {
                    values.put(new JSONObject().put("Pluginoption", new JSONObject().put("name", options[i]))
                            .put("value", options[i + 1]));
                }
            }
            return new JSONObject().put("Plugin", base).put("Plugintype", new JSONObject().put("name", type))
                    .put("Pluginvalue", values).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Writes a small PNG image (4x4 pixels) that the server then serves at path. */
    public static void putImage(StandInServer server, String path) throws IOException {
        final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        final java.nio.file.Path file = server.content().resolve(path);
        // Creates the parent folders, so nested paths work.
        Files.createDirectories(file.getParent());
        javax.imageio.ImageIO.write(image, "png", file.toFile());
    }

    /** The texts of the newest dialog if it is showing, else "". */
    public String dialogTexts() {
        final StringBuilder out = new StringBuilder();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Lets ms of the app's clock pass (the user reading the screen), running what falls due meanwhile. */
    public void pass(long ms) {
        // Advances Robolectric's clock and runs the main-looper tasks due within ms, without real
        // sleep. Background threads get no extra time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Types text into the text field with the given id on the current plugin screen (typing takes a moment). */
    public void enter(int viewId, String text) {
        ((TextView) pluginFragment().getView().findViewById(viewId)).setText(text);
        // Lets delayed work that the text change posts within 500 ms run before the test goes on.
        pass(500);
    }

    /** The plugin item with launch conditions: one of the given auth plugins must be logged in before it opens. */
    public static String locked(String item, String... authPluginIds) {
        try {
            final JSONArray conditions = new JSONArray();
            for (String id : authPluginIds) {
                conditions.put(new JSONObject().put("plugin_id", id));
            }
            // Parses item again, so it must be the JSON object that item() or internal() returns.
            return new JSONObject(item).put("Launchcondition", conditions).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Installs a stand-in outside app (a phone's dialer, a mail app...) taking intents of action on URIs of scheme. */
    public void installOutsideApp(String action, String scheme) {
        // The class name carries action and scheme, so each pair gets its own activity.
        // addActivityIfNotPresent makes a repeat call harmless.
        final android.content.ComponentName component = new android.content.ComponentName("stub.outside",
                "stub.outside." + action + "." + scheme);
        final android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // An implicit startActivity only resolves to activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The newest activity the app started (its own or an outside app's) that the test has not read yet, or null. */
    public Intent nextStartedActivity() {
        // Each call consumes one started activity, so a second call returns the next one or null.
        return shadowOf(app).getNextStartedActivity();
    }
    // --- added by core ----------------------------------------------------------------------------------------------

    /** The intent the launcher starts the app with (launch() sends none: no action). */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Answers the app's last permission request as the user would in the system's dialog: all allowed or all denied. */
    public void answerPermissionRequest(boolean allow) {
        final org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            fail("The app asked for no permission");
        }
        // Every requested permission gets the same answer.
        final int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granted before the result is dispatched, so the app's permission checks already pass
            // while it handles the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // the system's permission screen hands its answer back as an activity result
        final Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" prefix routes the result to
        // onRequestPermissionsResult, not onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                android.app.Activity.RESULT_OK, answer);
        settle();
    }

    /** Clicks the activity's view with the given id and lets the result through. */
    public void click(int viewId) {
        final View view = activity.findViewById(viewId);
        if (view == null) {
            fail("No view " + activity.getResources().getResourceName(viewId) + " on screen:\n" + texts());
        }
        view.performClick();
        settle();
    }

    /** The text view showing text (in the newest dialog, else on the activity); fails if there is none. */
    public TextView textView(String text) {
        final List<View> found = new ArrayList<>();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The newest showing dialog is searched first, and the activity only when the dialog has
        // no match. The first match in tree order wins.
        if (dialog != null && dialog.isShowing()) {
            find(dialog.getWindow().getDecorView(), text, found);
        }
        if (found.isEmpty()) {
            find(activity.getWindow().getDecorView(), text, found);
        }
        if (found.isEmpty()) {
            fail("No \"" + text + "\" on screen:\n" + texts());
        }
        return (TextView) found.get(0);
    }
}

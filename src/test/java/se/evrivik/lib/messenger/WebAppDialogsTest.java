/*
 * Opens a web_app plugin and takes the WebChromeClient and WebViewClient that the app installed on
 * its WebView. It then calls their callbacks directly, as a page would trigger them. Each callback
 * gets a result object that records how the app answered, and the app's dialog is answered by
 * tapping its buttons. One list per kind of callback collects the answers in order, and the list
 * is compared at the end of each part.
 */
package se.evrivik.lib.messenger;

import android.app.Dialog;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

/** The page's JavaScript dialogs, its geolocation prompt and an HTTP login, as the WebView hands them to the app. */
@RunWith(RobolectricTestRunner.class)
public class WebAppDialogsTest {

    @Test
    public void answersThePagesDialogsPromptsAndLogins() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        String page = run.server.url() + "/app/index.html";
        // The Portal item is only in the list put on the server under plugins/demo.json, and its
        // url points back at the same server.
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("2", "Portal", "web_app", new String[0], "url", page)));
        run.launch();
        run.waitForText("Portal");
        run.tap("Portal");
        WebView web = run.activity.findViewById(R.id.web_view);
        // The shadow returns the clients the app set on the view, so the calls below reach the
        // app's handlers without a real page.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each result listener appends here, so the final list proves both which button settled
        // each dialog and the order in which they were settled.
        List<String> answers = new ArrayList<>();

        JsResult alert = new JsResult(r -> answers.add("alert " + r.getResult()));
        // Returning true means the app shows its own dialog. dialogTexts lists the title, the
        // message and the single button, each followed by a newline.
        assertTrue(chrome.onJsAlert(web, page, "Saved", alert));
        assertEquals("Message from the page\nSaved\nOK\n", run.dialogTexts());
        run.tap("OK");
        JsResult confirm = new JsResult(r -> answers.add("confirm " + r.getResult()));
        assertTrue(chrome.onJsConfirm(web, page, "Delete it?", confirm));
        run.tap("Cancel");
        // The cancelled confirm is checked through the shadow's flag. The expected list below has
        // no entry for it, only for the second confirm, which is answered with OK.
        assertTrue(shadowOf(confirm).wasCancelled());
        JsResult confirm2 = new JsResult(r -> answers.add("confirm " + r.getResult()));
        chrome.onJsConfirm(web, page, "Delete it?", confirm2);
        run.tap("OK");
        JsPromptResult prompt = new JsPromptResult(r -> answers.add("prompt " + ((JsPromptResult) r).getStringResult()));
        assertTrue(chrome.onJsPrompt(web, page, "Your name?", "Anna", prompt));
        // The prompt's edit field starts with the default value "Anna", and OK passes on whatever
        // the field holds when it is tapped.
        EditText answer = ShadowDialog.getLatestDialog().findViewById(R.id.web_view_js_prompt_response);
        assertEquals("Anna", answer.getText().toString());
        answer.setText("Anna Svensson");
        run.tap("OK");
        // The expected list is alert OK, then the second confirm OK, then the edited prompt text.
        assertEquals(List.of("alert true", "confirm true", "prompt Anna Svensson"), answers);

        List<String> geo = new ArrayList<>();
        // No maps to allow false and Yes to allow true. The prompt names the requesting origin.
        chrome.onGeolocationPermissionsShowPrompt(run.server.url(), (origin, allow, retain) -> geo.add("1 " + allow));
        assertEquals("Location\n" + run.server.url() + " wants to use your location. Allow?\nNo\nYes\n", run.dialogTexts());
        run.tap("No");
        chrome.onGeolocationPermissionsShowPrompt(run.server.url(), (origin, allow, retain) -> geo.add("2 " + allow));
        run.tap("Yes");
        assertEquals(List.of("1 false", "2 true"), geo);

        List<String> auth = new ArrayList<>();
        // Returning false from useHttpAuthUsernamePassword leaves the app to ask for the
        // credentials. proceed and cancel record what the app passed on.
        HttpAuthHandler login = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return false;
            }

            @Override
            public void proceed(String username, String password) {
                auth.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                auth.add("cancelled");
            }
        };
        // The host and the realm both appear in the login dialog's text.
        client.onReceivedHttpAuthRequest(web, login, "intra.example.org", "Staff");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the start of the text is pinned, since the fields and buttons follow it.
        assertTrue(run.dialogTexts().startsWith("Log in to intra.example.org\n"
                + "intra.example.org asks for a user name and a password (Staff).\n"));
        ((EditText) dialog.findViewById(R.id.username_field)).setText("anna");
        ((EditText) dialog.findViewById(R.id.password_field)).setText("secret");
        run.tap("Log in");
        client.onReceivedHttpAuthRequest(web, login, "intra.example.org", "Staff");
        // The second login is dropped by cancelling the dialog itself rather than through a
        // button. settle lets the app's cancel handling run, and that handling must reach
        // handler.cancel for "cancelled" to be recorded.
        ShadowDialog.getLatestDialog().cancel();
        run.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("anna:secret", "cancelled"), auth);
    }
}

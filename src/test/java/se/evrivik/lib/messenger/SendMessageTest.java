/*
 * Follows a full report through the Message plugin: help dialog, title and text, four photos
 * (three from the gallery, one from the camera), removing one, and picking a location. It then
 * goes through the feedback page with an e-mail check and a successful post. The test server keeps
 * the post as messages/1.json with the images beside it, and the test reads these back field by
 * field, including the extra form param from the plugin config. It also checks that the e-mail
 * lands in AppSettings and that OK returns to the home grid.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import se.evrivik.lib.geo.PickLocation;
import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.internal;
import static se.evrivik.lib.testing.AppRun.plugins;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    @Test
    public void writesAttachesPicksContactAndSends() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        // with_title adds the title field, and show_when always makes the help dialog appear on
        // opening. feedback_default selects the e-mail answer, and its require list brings up the
        // E-mail field.
        run.server.put("plugins/demo.json", plugins(homeGrid(), internal("2", "Report", "Message",
                "{\"with_title\":1,\"hint\":\"Describe it\",\"help\":{\"text\":\"How to report\",\"show_when\":\"always\"},"
                        + "\"feedback_enabled\":[{\"method\":\"NONE\",\"label\":\"No answer\"},"
                        + "{\"method\":\"EMAIL\",\"label\":\"Answer by e-mail\",\"require\":[\"EMAIL\"]}],"
                        + "\"feedback_default\":{\"method\":\"EMAIL\"},"
                        + "\"post\":{\"url\":\"" + run.server.url() + "/message\",\"params\":{\"form\":\"fault\"}}}")));
        // One server image is both the gallery pick, through its file URI, and the camera's output
        // copied below.
        AppRun.putImage(run.server, "photos/a.png");
        Uri photo = Uri.fromFile(run.server.content().resolve("photos/a.png").toFile());
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Marked mounted before launch, as the camera path below writes into the app's external
        // files storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run.launch();
        run.waitForText("Report");
        run.tap("Report");
        assertEquals("How to report\nOK\n", run.dialogTexts());
        run.tap("OK");

        ((EditText) run.activity.findViewById(R.id.title_field)).setText("Broken lamp");
        ((EditText) run.activity.findViewById(R.id.message_field)).setText("At the corner");
        ShadowActivity activity = shadowOf(run.activity);
        // three photos from the gallery, one from the camera: the four slots
        for (int i = 0; i < 3; i++) {
            run.click(R.id.attachment_button);
            run.tap("Choose from gallery");
            Intent pick = activity.getNextStartedActivityForResult().intent;
            // The gallery pick asks for any image type.
            assertEquals("image/*", pick.getType());
            activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            run.settle();
        }
        run.click(R.id.camera_button);
        Intent capture = activity.getNextStartedActivityForResult().intent;
        // The camera is started through the capture action with an output URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes the photo where the app asked, a file of the app's pictures folder
        File shot = new File(new File(run.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                run.app.getString(R.string.gallery_folder_name)),
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Files.copy(run.server.content().resolve("photos/a.png"), shot.toPath());
        activity.receiveResult(capture, Activity.RESULT_OK, null);
        run.settle();
        run.click(R.id.attachment_button);
        // All four slots are full, so a fifth attachment is refused with a dialog.
        assertTrue(run.dialogTexts(), run.dialogTexts().startsWith("No more photos"));
        run.tap("OK");
        // the second photo removed: the others move up
        ((ViewGroup) run.activity.findViewById(R.id.attachment_cell_2)).findViewById(R.id.delete_button).performClick();
        run.settle();
        assertEquals(View.VISIBLE, cellButton(run, R.id.attachment_cell_4, R.id.add_button));
        assertEquals(View.VISIBLE, cellButton(run, R.id.attachment_cell_3, R.id.delete_button));

        run.click(R.id.location_button);
        Intent pickLocation = activity.getNextStartedActivityForResult().intent;
        // The location button starts the PickLocation activity.
        assertEquals(PickLocation.class.getName(), pickLocation.getComponent().getClassName());
        activity.receiveResult(pickLocation, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("geo:59.33,18.06")).putExtra("Address", "Main street 1"));
        run.settle();
        assertEquals("Main street 1", ((TextView) run.activity.findViewById(R.id.location)).getText().toString());

        run.tap("Next");
        run.waitForText("Answer by e-mail");
        EditText email = SettingsTest.field(run, "E-mail");
        // An address with nothing after the @ fails the e-mail check on Send.
        email.setText("anna@");
        run.tap("Send");
        assertTrue(run.dialogTexts(), run.dialogTexts().contains("Please enter a valid e-mail address."));
        run.tap("OK");
        email.setText("anna@example.org");
        run.tap("Send");
        run.waitUntil("success dialog", () -> run.dialogTexts().contains("Your message has been sent"));
        assertTrue(run.dialogTexts().contains("We will contact you."));

        JSONObject sent = new JSONObject(new String(Files.readAllBytes(
                run.server.content().resolve("messages/1.json")), "UTF-8"));
        assertEquals("Broken lamp", sent.getString("title"));
        assertEquals("At the corner", sent.getString("msg"));
        assertEquals("EMAIL", sent.getString("feedback_type"));
        assertEquals("anna@example.org", sent.getString("email"));
        assertEquals("Main street 1", sent.getString("loc"));
        // The coordinates are posted with five decimals, as they are shown.
        assertEquals("59.33000", sent.getString("lat"));
        assertEquals("18.06000", sent.getString("long"));
        assertEquals("fault", sent.getString("form"));
        // Three photos remain after the deletion and are stored as image1 to image3, so image4
        // must not exist.
        for (int i = 1; i <= 3; i++) {
            assertTrue("image" + i, Files.size(run.server.content().resolve("messages/1/image" + i)) > 0);
        }
        assertFalse(Files.exists(run.server.content().resolve("messages/1/image4")));
        // After a successful send, the entered e-mail becomes the contact e-mail setting.
        assertEquals("anna@example.org", AppSettings.getInstance().contactEmail.getValue());

        run.tap("OK");
        run.waitForText("Report");
        assertTrue(run.pluginFragment() instanceof PluginGridFragment);
    }

    /**
     * Returns the visibility of one button inside one attachment cell.
     */
    private static int cellButton(AppRun run, int cell, int button) {
        return ((ViewGroup) run.activity.findViewById(cell)).findViewById(button).getVisibility();
    }
}

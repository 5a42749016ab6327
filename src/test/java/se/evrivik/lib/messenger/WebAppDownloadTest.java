/*
 * Opens a web_app plugin, takes the WebView's download listener and feeds it three downloads. The
 * package manager is set up so that one activity can view PDFs and none can open zip files. The
 * first PDF download asks for the storage permission, which is denied; the second is granted and
 * queued. The zip download, which no app can open, is only queued after the user confirms. The
 * DownloadManager shadow counts the queued requests after each step.
 */
package se.evrivik.lib.messenger;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import se.evrivik.lib.testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.evrivik.lib.testing.AppRun.homeGrid;
import static se.evrivik.lib.testing.AppRun.item;
import static se.evrivik.lib.testing.AppRun.plugins;

/** Files the page offers for download, as the WebView hands them to the app's download listener. */
@RunWith(RobolectricTestRunner.class)
public class WebAppDownloadTest {

    @Test
    public void downloadsWithThePermissionAndAConfirmWhenNoAppOpensTheFile() throws Exception {
        AppRun run = AppRun.withPlugins(plugins(homeGrid()));
        String files = run.server.url() + "/files/";
        run.server.put("plugins/demo.json", plugins(homeGrid(),
                item("2", "Portal", "web_app", new String[0], "url", run.server.url() + "/app/index.html")));
        // a PDF viewer on the device; nothing opens zip files
        ComponentName pdfViewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
        // The filter gives the viewer ACTION_VIEW, DEFAULT and the application/pdf type, so only
        // PDF intents resolve to it.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        // The activity is registered before its filter is attached to it.
        shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(pdfViewer);
        shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(pdfViewer, pdf);
        run.launch();
        run.waitForText("Portal");
        run.tap("Portal");
        WebView web = run.activity.findViewById(R.id.web_view);
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        ShadowActivity activity = shadowOf(run.activity);
        ShadowDownloadManager manager = shadowOf((DownloadManager) run.app.getSystemService(Context.DOWNLOAD_SERVICE));

        // This first download triggers the permission request; settle runs the queued work so the
        // request has been made before it is checked.
        downloads.onDownloadStart(files + "report.pdf", "Agent/1", "attachment; filename=\"report.pdf\"",
                "application/pdf", 100);
        run.settle();
        // denied once (not for good): Android then offers a rationale next time
        shadowOf(run.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                activity.getLastRequestedPermission().requestedPermissions[0]);
        // With the permission denied, the app shows a toast and queues nothing, so the request
        // count stays 0.
        run.answerPermissionRequest(false);
        assertEquals(run.activity.getString(R.string.web_view_download_permission_denied),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, manager.getRequestCount());

        downloads.onDownloadStart(files + "report.pdf", "Agent/1", "attachment; filename=\"report.pdf\"",
                "application/pdf", 100);
        run.settle();
        // The same download again, now granted, yields exactly one queued request.
        run.answerPermissionRequest(true);
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request report = request(manager, 0);
        assertEquals(files + "report.pdf", shadowOf(report).getUri().toString());
        // The title comes out as report.pdf, the filename given in the Content-Disposition header.
        assertEquals("report.pdf", shadowOf(report).getTitle().toString());
        assertEquals("application/pdf", shadowOf(report).getMimeType().toString());

        // With a null Content-Disposition the dialog still names data.zip. The confirm dialog
        // comes up without another permission request first.
        downloads.onDownloadStart(files + "data.zip", "Agent/1", null, "application/zip", 100);
        run.settle();
        assertEquals("Download file\nNo app on the device can open data.zip. Download it anyway?\nCancel\nOK\n",
                run.dialogTexts());
        run.tap("OK");
        assertEquals(2, manager.getRequestCount());
        assertEquals(files + "data.zip", shadowOf(request(manager, 1)).getUri().toString());
    }

    /** The n-th download the app asked for (the manager's ids are its own). */
    private static DownloadManager.Request request(ShadowDownloadManager manager, int n) {
        // Scans ids 0 to 99 in order, lowering n at each id that holds a request, so it returns
        // the n-th existing request by id. For example, with requests at ids 3 and 7 and n = 1, id
        // 3 compares 1 and id 7 compares 0, so id 7 is returned.
        for (long id = 0; id < 100; id++) {
            if (manager.getRequest(id) != null && n-- == 0) {
                return manager.getRequest(id);
            }
        }
        throw new AssertionError("no download " + n);
    }
}

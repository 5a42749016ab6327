/*
 * Permission callback that holds a pending web download's details until RetainedPermissionFragment
 * reports the outcome. When the download permission request is granted, it starts the download
 * through WebViewFragment.FileDownloadListener, using a file name guessed from the URL,
 * Content-Disposition and MIME type. A denial shows a long toast. The rationale and settings
 * dialogs are left unconfigured.
 */
package se.evrivik.lib.messenger;

import android.webkit.URLUtil;
import android.widget.Toast;

final class DownloadPermissionListener implements RetainedPermissionFragment.PermissionCallback {
    final TaskHelper.TaskClientId request;
    final String userAgent;
    final String url;
    final String cookies;
    final String referer;
    final String contentDisposition;
    final String mimeType;
    final TaskHelper owner;

    DownloadPermissionListener(TaskHelper owner, TaskHelper.TaskClientId request, String userAgent, String url, String cookies, String referer, String contentDisposition, String mimeType) {
        this.owner = owner;
        this.request = request;
        this.userAgent = userAgent;
        this.url = url;
        this.cookies = cookies;
        this.referer = referer;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }

    @Override
    public void configureRationale(int requestCode, PermissionDelegate.DialogConfig config) {

    }

    @Override
    public void onPermissionsGranted(String[] permissions, int requestCode) {
        // A grant for any other request code is ignored.
        if (requestCode == WebViewFragment.FileDownloadListener.PERMISSIONS_DOWNLOAD_FILE_REQUEST) {
            WebViewFragment.FileDownloadListener.startDownload(
                    owner,
                    request,
                    WebViewFragment.DOWNLOAD_FILE_REQUEST,
                    userAgent,
                    url,
                    cookies,
                    referer,
                    URLUtil.guessFileName(url, contentDisposition, mimeType),
                    mimeType);
        }

    }

    @Override
    public void configureSettings(int requestCode, PermissionDelegate.DialogConfig config) {

    }

    @Override
    public void onPermissionsDenied(String[] permissions, int requestCode) {
        // Unlike the grant path, this toast does not check the request code.
        Toast.makeText(
                owner.getContext(),
                R.string.web_view_download_permission_denied,
                Toast.LENGTH_LONG)
                .show();
    }
}

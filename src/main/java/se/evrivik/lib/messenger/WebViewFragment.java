/*
 * Hosts a WebView inside a plugin fragment and routes the page's dialogs, downloads, links and
 * errors to native Android UI. setupWebView takes views from the given container, configures
 * settings and the user agent, installs the page client, chrome client and download listener, and
 * then loads the initial URL or restores saved state. The page client toggles the loading
 * indicator and info label, answers HTTP auth and hands non-web links to other apps; the chrome
 * client shows JavaScript and geolocation dialogs and stacks fullscreen custom views, which back
 * presses unwind first. A download goes either straight to a storage permission request, or
 * through a result that onActivityResult turns into a confirm dialog whose OK requests that
 * permission. The navigator session id is restored in onCreate, registered on resume, detached on
 * pause, saved with the instance state, and unregistered when the fragment leaves through a back
 * press or a back stack pop.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.net.AccessedUrlLog;
import se.evrivik.lib.mfr.plugin.Plugin;

public class WebViewFragment<T extends Plugin> extends PluginFragment<T> {
    /**
     * Request code for download results: onDownloadStart delivers under it, and onActivityResult
     * branches on it to launch a viewer or ask for confirmation.
     */
    static final int                     DOWNLOAD_FILE_REQUEST = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.WebViewFragment.DownloadFile");
    /**
     * Request code the confirm dialog is targeted with; a RESULT_OK with data under it triggers
     * the storage permission request.
     */
    private static final int             DOWNLOAD_FILE_CONFIRM_REQUEST
                                                               = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.mfr.WebViewFragment.DownloadFileConfirm");

    /**
     * Callbacks of the custom views now shown, in the order they were added; onBackPressed removes
     * the last one first, and onDestroyView removes them all.
     */
    private final ArrayList<WebChromeClient.CustomViewCallback> customViews = new ArrayList<>();
    /**
     * Set by setupWebView and cleared in onDestroyView; hasContainer checks it so that view work
     * is skipped before setup and after the view is gone.
     */
    private ViewGroup            container;
    private View                 activityIndicator;
    private TextView             infoLabel;
    protected WebView            webView;
    /**
     * Navigator client id: restored in onCreate, registered in onResume, detached in onPause,
     * saved in onSaveInstanceState and unregistered by releaseSession.
     */
    protected TaskHelper.TaskClientId session;

    /**
     * Called when the fragment is leaving: from onBackPressed once there is nothing left to go
     * back to, and from popBackStackIfNeeded.
     */
    private void releaseSession() {
        getNavigator().unregister(session);
    }

    /**
     * Get the additional user agent string tag for the application.
     *
     *
     * @return A string describing the user agent.
     */
    private String getAppVersionTag() {
        // Stays "x.x" if the package lookup throws NameNotFoundException, so the tag is always
        // formed.
        String version = "x.x";

        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException ignore) {}

        // Example: an app name "Café App" with versionName 1.2 gives "CafeApp/1.2"; NFKD splits é
        // into e plus a combining mark, which is dropped, and the space is removed.
        return sanitizeAscii(getString(R.string.app_name)) + '/' + version;
    }

    /**
     * Same name/version form as the app tag, but both parts come from string resources.
     */
    private String getMfrVersionTag() {
        return sanitizeAscii(getString(R.string.mfr_name)) + '/' + getString(R.string.mfr_version);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hiding the indicator does not change the layout.
     */
    private void setLoadingVisible(final boolean visible) {
        if (!hasContainer()) {
            return;
        }

        activityIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * DEFAULT leaves the platform's zoom control display setting untouched; INVISIBLE and VISIBLE
     * force it off or on in setupWebView.
     */
    public enum ZoomControlsMode {
        DEFAULT, INVISIBLE, VISIBLE
    }

    /**
     * Subclasses override this to choose how zoom controls are shown; it is read once, during
     * setupWebView.
     */
    protected ZoomControlsMode getZoomControlsMode() {
        return ZoomControlsMode.DEFAULT;
    }

    protected boolean hasContainer() {
        return container != null;
    }

    /**
     * Subclasses supply the start page; this default gives null, which loadInitialUrl passes
     * straight to loadUrl.
     */
    protected String getInitialUrl() {
        return null;
    }

    /**
     * Used both on a fresh start and when restored state left the WebView without a URL.
     */
    protected void loadInitialUrl() {
        if (webView != null) {
            webView.loadUrl(getInitialUrl());
        }
    }

    @Override
    public void onDestroyView() {
        // Each view is removed and its callback told it was hidden; this must run before container
        // is cleared, since removeCustomView does nothing without a container.
        for (WebChromeClient.CustomViewCallback cb : customViews) {
            removeCustomView(cb);
        }

        customViews.clear();
        container = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume so that results for this session reach the visible fragment.
        getNavigator().register(this, session);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached rather than unregistered, so the session survives a pause; only releaseSession
        // ends it.
        getNavigator().detachFragment(this, session);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the id saved by onSaveInstanceState, so a recreated fragment keeps its session.
        session = getNavigator().restoreClientId(savedInstanceState);
    }

    /**
     * Appends two space-separated tags to the platform string, giving "<default> CafeApp/1.2 <mfr
     * name>/<mfr version>"; subclasses may override it.
     */
    protected String buildUserAgent(final String defaultUserAgent) {
        return defaultUserAgent + ' ' + getAppVersionTag() + ' ' + getMfrVersionTag();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // WebView history goes into the same bundle that setupWebView later gets back as
            // savedState.
            webView.saveState(outState);
        }

        // Saved after the WebView state, so the bundle holds both for onCreate and setupWebView.
        getNavigator().saveClientId(outState, session);
    }

    @Override
    public boolean onBackPressed() {
        if (!customViews.isEmpty()) {
            // Removed last-in, first-out: with two custom views open, the first back press closes
            // the newer one.
            final WebChromeClient.CustomViewCallback customView = customViews.remove(customViews.size() - 1);

            removeCustomView(customView);

            return true;
        }

        // Only when no custom view is open does back navigate the page history.
        if ((webView != null) && webView.canGoBack()) {
            webView.goBack();
            // Clears any error message, so the WebView is shown again for the previous page.
            setInfoText(null);

            return true;
        }

        // Nothing was consumed, so the session is released and false lets the caller handle back.
        releaseSession();

        return false;
    }

    /**
     * Restores history from the bundle written by onSaveInstanceState.
     */
    protected void restoreWebViewState(Bundle savedState) {
        if (webView != null) {
            webView.restoreState(savedState);

            // If the WebView had not finished loading anything we load a new page instead
            if (webView.getUrl() == null) {
                loadInitialUrl();
            }
        }
    }

    @Override
    public void popBackStackIfNeeded() {
        super.popBackStackIfNeeded();
        // Releases the session after the superclass has handled the back stack.
        releaseSession();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DOWNLOAD_FILE_REQUEST) {
            // The returned intent is launched as-is to open the downloaded file; a missing handler
            // and other failures are only logged.
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                try {
                    startActivity(data);

                } catch (android.content.ActivityNotFoundException e) {
                    Logger.error("No activity found for intent: " + data, e);

                } catch (Exception e) {
                    Logger.warn("Error launching viewer for downloaded file", e);

                }
            } else if ((resultCode == 10) && (data != null)) {
                // Result code 10 is what onDownloadStart delivers when no app matched the MIME
                // type; the arguments bundle it packed is passed unchanged to the confirm dialog.
                DownloadConfirmDialog dlg = new DownloadConfirmDialog();

                // Targeting this fragment with the confirm code routes the dialog's answer back
                // into the branch below.
                dlg.setTargetFragment(this, DOWNLOAD_FILE_CONFIRM_REQUEST);
                dlg.setArguments(data.getBundleExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments"));
                dlg.show(getFragmentManager(), "DownloadDialog");
            }
        } else if (requestCode == DOWNLOAD_FILE_CONFIRM_REQUEST) {
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                // Reads back the keys that onDownloadStart stored in the arguments bundle.
                Bundle args      = data.getBundleExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments");
                String url       = args.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUrl");
                String cookies   = args.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgCookieHeader");
                String userAgent = args.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUserAgentHeader");
                String filename  = args.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgFilename");
                String mimetype  = args.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgMimeType");

                // The view action here is always ACTION_VIEW, whereas the direct path in
                // onDownloadStart passes whichever action findViewAction matched.
                FileDownloadListener.requestStoragePermission(getNavigator(), session, Intent.ACTION_VIEW, url, cookies, userAgent, filename, mimetype);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String sanitizeAscii(String unsanitized) {
        // NFKD splits accented letters into a base letter and combining marks, so the base letter
        // survives the filter below.
        final String sanitized = Normalizer.normalize(unsanitized, Normalizer.Form.NFKD);
        final StringBuilder sb = new StringBuilder(sanitized);

        // Walks backwards so that deleting a character does not shift the indices still to be
        // checked.
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) > 127) {
                sb.deleteCharAt(i);
            }
        }

        // Removes every whitespace run, so the name holds no spaces that would break user agent
        // tokens.
        return sb.toString().replaceAll("\\s+", "");
    }

    protected void setupWebView(final ViewGroup container, Bundle savedState,
                                FragmentWebViewClient webViewClient,
                                FragmentChromeClient chromeClient,
                                FileDownloadListener downloadListener) {
        // Set first so that hasContainer is true for every call made during setup.
        this.container = container;

        // The container must hold views with these three ids; the web view is used at once without
        // a null check.
        activityIndicator = container.findViewById(MfrViewIds.activity_indicator);
        infoLabel = container.findViewById(MfrViewIds.info_label);
        webView = container.findViewById(MfrViewIds.web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        // A wide viewport with initial scale 1 makes the page start zoomed out to fit the view
        // width.
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Only a non-DEFAULT mode changes whether the zoom buttons are shown; built-in pinch zoom
        // stays on either way.
        if (getZoomControlsMode() != ZoomControlsMode.DEFAULT) {
            final boolean visible = getZoomControlsMode() == ZoomControlsMode.VISIBLE;

            webView.getSettings().setDisplayZoomControls(visible);
        }

        // Extends the WebView's own default user agent rather than replacing it.
        webView.getSettings().setUserAgentString(buildUserAgent(webView.getSettings().getUserAgentString()));

        // Each null argument leaves the WebView's own default in place for that role.
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }

        if (chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }

        if (downloadListener != null) {
            webView.setDownloadListener(downloadListener);
        }

        // No saved state means a first start; otherwise the previous history is restored, falling
        // back to the initial URL.
        if (savedState == null) {
            loadInitialUrl();

        } else {
            restoreWebViewState(savedState);
        }

        webView.setOnTouchListener(new WebViewTouchListener(this));
    }

    /**
     * Non-null text shows the label and hides the WebView (INVISIBLE, keeping its layout); null
     * does the reverse.
     */
    protected void setInfoText(final CharSequence text) {
        if (infoLabel != null) {
            infoLabel.setText(text);
            infoLabel.setVisibility((text != null) ? View.VISIBLE : View.GONE);
        }

        if (webView != null) {
            webView.setVisibility((text != null) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Tags the view with its callback so removeCustomView can find it by tag; without a container,
     * the view and callback are ignored and not tracked.
     */
    private void addCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        if (!hasContainer()) {
            return;
        }

        customViews.add(callback);
        view.setTag(callback);
        container.addView(view);
    }

    private void removeCustomView(final WebChromeClient.CustomViewCallback callback) {
        if (!hasContainer()) {
            return;
        }

        // Searches the container's views by tag, matching the callback that addCustomView set.
        final View view = container.findViewWithTag(callback);

        if (view != null) {
            container.removeView(view);

            // The callback hears onCustomViewHidden only when its view was found and removed.
            callback.onCustomViewHidden();
        }
    }

    /**
     * Asks the user to confirm a download by file name; it expects the arguments bundle built in
     * onDownloadStart, and Cancel only dismisses.
     */
    public static class DownloadConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args     = getArguments();
            final String filename = args.getString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgFilename");

            return new AlertDialog.Builder(getActivity())
                       .setTitle(R.string.mfr_download_file_confirm_dialog_title)
                       .setMessage(getString(R.string.mfr_download_file_confirm_dialog_message_fmt, filename))
                       .setPositiveButton(R.string.ok_button_label, new DialogResultListener(this))
                       .setNegativeButton(R.string.cancel_button_label, null)
                       .setCancelable(true)
                       .create();
        }
    }

    public static class FileDownloadListener implements DownloadListener {
        /**
         * Request code for the WRITE_EXTERNAL_STORAGE request made before a download starts.
         */
        static final int     PERMISSIONS_DOWNLOAD_FILE_REQUEST
                                     = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.WebViewFragment.DownloadListener.PermissionsDownloadFile");

        /**
         * Helper used to reach the activity and fragment manager and to deliver results for the
         * session.
         */
        private final TaskHelper          fragment;
        private final TaskHelper.TaskClientId session;

        public FileDownloadListener(TaskHelper fragment, TaskHelper.TaskClientId session) {
            this.fragment = fragment;
            this.session = session;
        }

        /**
         * Builds a DownloadManager request that carries the page's cookies and user agent; if the
         * Request constructor rejects the URI (it takes only HTTP and HTTPS), the URL is opened
         * with ACTION_VIEW instead, and a toast naming the file appears if no app handles it.
         */
        static void startDownload(TaskHelper fragment, TaskHelper.TaskClientId session, int action, String viewAction, String url, String cookies, String userAgent, String filename, String mimetype) {
            final Uri uri = Uri.parse(url);
            DownloadManager.Request request;

            try {
                request = new DownloadManager.Request(uri);

            } catch (IllegalArgumentException e) {
                Logger.error("Error creating download manager request", e);

                final Intent      i        = new Intent(Intent.ACTION_VIEW);

                i.setData(uri);

                final Activity    activity = fragment.getActivity();

                try {
                    fragment.getActivity().startActivity(i);

                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(activity, activity.getString(R.string.mfr_download_file_failed, filename), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // The file is saved under its guessed name in the public Downloads directory, and its
            // notification stays visible during and after the download.
            request.allowScanningByMediaScanner();
            request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimetype);
            request.setTitle(filename);
            request.setDescription(url);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The finished request goes with both actions and the session to
            // DownloadCompleteReceiver, which starts it.
            new DownloadCompleteReceiver(fragment, session, action, viewAction, request).startDownload();
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            // The WebView's cookies for the URL are passed on, so the download is made with the
            // same session as the page.
            final String        cookies     = CookieManager.getInstance().getCookie(url);
            // A non-null action means some app can open this MIME type, so the download goes
            // straight to the permission request.
            final String        viewAction  = findViewAction(fragment.getActivity(), mimetype);

            if (viewAction != null) {
                requestStoragePermission(fragment, session, viewAction, url, cookies, userAgent,
                                         URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype);

            } else {
                // No app matched: the download details are packed into an arguments bundle and
                // delivered under DOWNLOAD_FILE_REQUEST with result code 10, the pair
                // onActivityResult answers with DownloadConfirmDialog.
                final Bundle args = new Bundle();
                final Intent i    = new Intent();

                args.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgFilename", URLUtil.guessFileName(url, contentDisposition, mimetype));
                args.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUrl", url);
                args.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgCookieHeader", cookies);
                args.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgUserAgentHeader", userAgent);
                args.putString("se.evrivik.lib.mfr.WebViewFragment.FragmentArgMimeType", mimetype);

                i.putExtra("se.evrivik.lib.mfr.WebViewFragment.ExtraFragmentArguments", args);

                fragment.deliverResult(session, DOWNLOAD_FILE_REQUEST, 10, i);
            }
        }

        /**
         * Gets or creates the retained permission fragment and asks for storage permission; the
         * listener holds every download parameter, so the download can go on once the request is
         * answered.
         */
        static void requestStoragePermission(TaskHelper fragment, final TaskHelper.TaskClientId session,
                                             final String action, final String url, final String cookies,
                                             final String userAgent, final String filename, final String mimetype) {
            RetainedPermissionFragment permissions = RetainedPermissionFragment.getOrCreate(fragment.getFragmentManager());

            permissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                         false, true, PERMISSIONS_DOWNLOAD_FILE_REQUEST,
                    new DownloadPermissionListener(fragment, session, action, url, cookies, userAgent, filename, mimetype));
        }

        /**
         * Tries ACTION_VIEW for the MIME type, then ACTION_OPEN_DOCUMENT on the same intent, and
         * returns the first action that resolves to an activity, or null if neither does; a lookup
         * that throws counts as no match.
         */
        @SuppressLint("InlinedApi")
        private String findViewAction(final Activity activity, String mimetype) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimetype);

            try {
                if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent.getAction();
                }

            } catch (RuntimeException e) {
                Logger.error("Error resolving activity for file with action VIEW", e);

            }

            // Only the action changes; the MIME type set above stays on the intent.
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

            try {
                if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    return intent.getAction();
                }

            } catch (RuntimeException e) {
                Logger.error("Error resolving activity for file with action OPEN_DOCUMENT", e);

            }

            return null;
        }
    }

    public static class FragmentChromeClient extends WebChromeClient {
        private final      WebViewFragment<?> owner;
        /**
         * Geolocation prompt now open, kept so a repeat request re-shows it and a hide request can
         * cancel it.
         */
        AlertDialog dialog;

        public FragmentChromeClient(WebViewFragment<?> owner) {
            this.owner = owner;
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (dialog != null) {
                // Cleared before cancel, so code run by the cancel sees no open prompt and a later
                // request builds a new dialog.
                final AlertDialog dlgRef = dialog;

                dialog = null;
                dlgRef.cancel();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // Re-shows the existing dialog, which keeps the origin and callback it was first built
            // with.
            if (dialog != null) {
                dialog.show();

                return;
            }

            // Built on the WebView's context, so owner.webView must already be set by
            // setupWebView.
            dialog = new AlertDialog.Builder(owner.webView.getContext())
                             .setTitle(R.string.web_view_geo_permission_dialog_title)
                             .setMessage(owner.getString(R.string.web_view_geo_permission_dialog_msg_fmt, origin))
                             .setPositiveButton(R.string.yes_button_label, new GeolocationPromptClickListener(this, callback, origin))
                             .setNegativeButton(R.string.no_button_label, new GeoDenyListener(this, callback, origin))
                             .setOnCancelListener(new GeoCancelListener(this, callback, origin))
                             .create();
            dialog.show();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true tells the WebView the app handles the alert; the dialog cannot be
            // cancelled, so OK is the only way out.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.web_view_js_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_button_label, new JsConfirmClickListener(this, result))
                    .setCancelable(false)
                    .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // OK, Cancel and dismissal each get their own listener, so the JavaScript result is
            // answered on every path.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.web_view_js_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_button_label, new JsConfirmCancelListener(this, result))
                    .setNegativeButton(R.string.cancel_button_label, new JsCancelClickListener(this, result))
                    .setOnCancelListener(new JsCancelListener(this, result))
                    .show();

            return true;
        }

        @SuppressLint("InflateParams")
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Inflated with no parent because the dialog supplies one; the field is prefilled with
            // the page's default value.
            final LayoutInflater inflater = LayoutInflater.from(view.getContext());
            final View layout = inflater.inflate(R.layout.web_view_js_prompt, null);
            final EditText          editor      = layout.findViewById(MfrViewIds.web_view_js_prompt_response);

            editor.setText(defaultValue);

            final AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                                               .setTitle(R.string.web_view_js_dialog_title)
                                               .setMessage(message)
                                               .setView(layout)
                                               .setPositiveButton(R.string.ok_button_label, new JsPromptOkListener(this, editor, result))
                                               .setNegativeButton(R.string.cancel_button_label, new JsPromptClickListener(this, result))
                                               .setOnCancelListener(new JsPromptCancelListener(this, result))
                                               .create();

            // Opens the soft keyboard with the dialog, so the user can type into the prompt at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();

            return true;
        }

        @Override
        @SuppressLint("Override")
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The older overload drops the requested orientation and shares the two-argument path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Fullscreen content is added over the page in the fragment's container and closed
            // later by back or onDestroyView.
            owner.addCustomView(view, callback);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // New windows are not supported.
            return false;
        }
    }

    public static class FragmentWebViewClient extends WebViewClient {
        private final WebViewFragment<?> owner;

        public FragmentWebViewClient(WebViewFragment<?> owner) {
            this.owner = owner;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the indicator and records each finished URL in the accessed URL log.
            owner.setLoadingVisible(false);
            AccessedUrlLog.add(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            owner.setLoadingVisible(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.warn("Error loading url: " + failingUrl + ", desc: " + description);

            // getString needs an attached fragment, so the message is shown only while the
            // fragment is added.
            if (owner.isAdded()) {
                owner.setInfoText(owner.getString(R.string.web_view_loading_failed_msg_fmt, description));
                owner.setLoadingVisible(false);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                              String host, String realm) {
            // Stored credentials are used without a prompt when the handler allows it and the
            // store holds a username and password pair.
            if (handler.useHttpAuthUsernamePassword()) {
                final String[] userPass = view.getHttpAuthUsernamePassword(host, realm);

                if ((userPass != null) && (userPass.length >= 2)) {
                    handler.proceed(userPass[0], userPass[1]);

                    return;
                }
            }

            final Context           context     = view.getContext();
            final LayoutInflater    inflater    = LayoutInflater.from(context);
            @SuppressLint("InflateParams")
            final View content = inflater.inflate(R.layout.web_view_auth_dialog_content, null);
            final EditText          username    = content.findViewById(MfrViewIds.username_field);
            final EditText          password    = content.findViewById(MfrViewIds.password_field);
            final TextView label       = content.findViewById(MfrViewIds.message);

            label.setText(context.getString(R.string.web_view_auth_dialog_message_fmt, host, realm));

            // Looked up again to prefill the dialog, which covers the case where the handler did
            // not allow automatic use.
            final String[] storedCredentials = view.getHttpAuthUsernamePassword(host, realm);

            if ((storedCredentials != null) && (storedCredentials.length >= 2)) {
                username.setText(storedCredentials[0]);
                password.setText(storedCredentials[1]);
            }

            final AlertDialog dialog =
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.web_view_auth_dialog_title_fmt, host, realm))
                            .setView(content)
                            .setPositiveButton(R.string.login_button_label, new AuthDialogClickListener(this,username, password, handler))
                            .setNegativeButton(R.string.cancel_button_label, new HttpAuthNegativeListener(this,handler))
                            .setOnCancelListener(new HttpAuthCancelListener(this,handler))
                            .setCancelable(true)
                            .create();

            // Opens the keyboard with the dialog so the user can type the username at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Logs the error and, while attached, replaces the page with the failure message.
            Logger.warn("Error loading url: " + view.getUrl() + ", error: " + error);

            if (owner.isAdded()) {
                owner.setInfoText(owner.getString(R.string.web_view_loading_failed_msg_fmt, error));
                owner.setLoadingVisible(false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL starting with "http", HTTP or HTTPS, stays in the WebView.
            if (url.startsWith("http")) {
                return false;
            }

            if (url.startsWith("ext:")) {
                // Strips the four-character "ext:" prefix and resolves the rest against the
                // current page; on a page /a/b.html, "ext:c.pdf" becomes /a/c.pdf on the same
                // host, which then opens in another app below.
                final String remoteUri = url.substring(4);

                try {
                    final URI resolved = new URI(view.getUrl()).resolve(remoteUri);

                    url = resolved.toString();

                } catch (Exception e) {
                    // On failure the URL keeps its ext: form and goes to intent parsing unchanged.
                    Logger.warn("Error resolving external URI, base: " + view.getUrl() + ", uri: " + remoteUri);
                }
            }

            try {
                // Flags of 0 parse intent: URIs as well as plain ones.
                Intent i = Intent.parseUri(url, 0);

                // Clearing the component and selector and requiring BROWSABLE means the link
                // reaches only activities that accept browsable intents through normal resolution.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);

                // Launched only while attached and when some activity resolves; otherwise false
                // lets the WebView try to load the URL itself.
                if (owner.isAdded() && (owner.getActivity().getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null)) {
                    owner.startActivity(i);

                    return true;
                }

            } catch (URISyntaxException e) {
                // A URL that cannot be parsed is logged at debug level and left to the WebView.
                Logger.debug("Could not parse intent link URI '" + url + "'", e);
            }

            return false;
        }

        /**
         * Hides the keyboard using the focused view's window token if there is one, otherwise the
         * given view's own.
         */
        final void hideKeyboard(View v) {
            final InputMethodManager imm  = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            final View               view = v.findFocus();

            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}

/*
 * Posts the AuthData JSON to a login or logout URL built from the server host. The HTTP status it
 * gets back is mapped to a result code. On the main thread that code is passed to
 * TaskHelper.deliverResult under the given client id and request code, which lets
 * AuthFragment.onActivityResult show an error when the report fails.
 */
package se.evrivik.lib.mfr.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.TaskHelper;

/**
 * Reports a login or logout to the server and delivers the result code to the
 * callback, if any.
 */
public class ReportAuthTask extends AsyncTask<Void, Void, Integer>
{
    private final AuthData data;
    private final boolean loggedIn;
    private final MfrApplication app;
    private final Uri url;
    private final int requestCode;
    private final TaskHelper callback;
    private final TaskHelper.TaskClientId callbackKey;

    public ReportAuthTask(AuthData authData, boolean loggedIn, final int requestCode,
                          final TaskHelper callback, final TaskHelper.TaskClientId callbackKey)
    {
        this.data = authData;
        this.loggedIn = loggedIn;
        app = MfrApplication.getInstance();
        // The loggedIn flag picks the URL format, and the server host fills it in.
        int messageFormat = loggedIn ? R.string.mfr_auth_report_login_url_fmt : R.string.mfr_auth_report_logout_url_fmt;
        url = Uri.parse(app.getString(messageFormat, app.getServerHost()));
        this.requestCode = requestCode;
        this.callback = callback;
        this.callbackKey = callbackKey;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        String report = data.toJsonString();
        CompanyHeaderConnection conn = app.getWebSettings();
        HttpRequestFactory httpFactory = new HttpRequestFactory(conn);
        HttpRequestFactory.HttpRequest request = httpFactory.createPostJson(url, report);
        int resultCode;
        httpFactory.send(request);
        resultCode = request.getResponseCode();
        if (AuthTestHooks.TEST_MODE)
        {
            // In test mode the hooks may replace the real status.
            resultCode = AuthTestHooks.getStatus(AuthTestHooks.ServerType.MFR_SERVER, resultCode, this);
        }
        // Negative codes become 0, which AuthFragment.handleReport shows as the generic report
        // error without a status number.
        if (resultCode < 0)
        {
            resultCode = 0;
        }
        return resultCode;
    }

    @Override
    protected void onPostExecute(Integer resultCode)
    {
        // Success statuses such as 200 become Activity.RESULT_OK (-1), which the receiver checks
        // for. Other codes pass through unchanged: 500 stays 500 and shows up as the status in the
        // login or logout error text.
        if (HttpRequestFactory.isSuccessCode(resultCode))
        {
            resultCode = Activity.RESULT_OK;
        }
        // With a null callback, as LogoutReportTask passes, the result is dropped.
        if (callback != null)
            callback.deliverResult(callbackKey, requestCode, resultCode, null);
    }
}

/*
 * Sends a logout request for the given credentials as JSON off the UI thread and reports only
 * whether it succeeded. The body holds just the auth value and is built once in the constructor.
 * doInBackground posts it and stores the HTTP status. onPostExecute turns that status into
 * Activity.RESULT_OK or passes it through, then hides the optional busy dialog.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.messenger.TaskHelper.TaskClientId;
import se.evrivik.lib.mfr.auth.AuthTestHooks;
import se.evrivik.lib.mfr.auth.Credentials;

/**
 * Performs a logout request to a PFU server location.
 */
public class PfuLogoutTask extends AsyncTask<Void, Void, String>
{
    //----------------------------------------------------------------------------------------------
    private final TaskHelper callback;
    private final TaskClientId listener;
    private final boolean showProgress;
    private final int requestCode;
    private final Uri uri;
    private final String logoutJson;
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute. Remains 0 if the
     * request throws before a status is read.
     */
    private int responseCode;

    //----------------------------------------------------------------------------------------------
    public PfuLogoutTask(final TaskHelper callback, final TaskClientId listener,
                         final boolean showProgress, int requestCode, final Uri uri,
                         final Credentials auth)
    {
        this.callback = callback;
        this.listener = listener;
        this.showProgress = showProgress;
        this.requestCode = requestCode;
        this.uri = uri;
        // Built eagerly, so doInBackground only touches this string and never the Credentials
        // object.
        this.logoutJson = buildLogoutJson(auth);
    }

    //----------------------------------------------------------------------------------------------
    private String buildLogoutJson(final Credentials auth)
    {
        try
        {
            JSONObject o = new JSONObject();
            o.put("auth", auth.format(false));
            return o.toString();
        }
        catch (Exception e)
        {
            Logger.error("Error generating logout JSON", e);
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute()
    {
        if (showProgress)
        {
            callback.showBusyDialogById(R.string.cgi_pfu_logout_message, listener, null);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(final Void... params)
    {
        try
        {
            final HttpRequestFactory.HttpRequest req = new HttpRequestFactory().createPostJson(uri, logoutJson);
            req.setBinary(true);
            req.execute();
            responseCode = req.getResponseCode();

            if (AuthTestHooks.TEST_MODE)
            {
                // With test hooks enabled, the hooked status replaces the real one for everything
                // that follows.
                responseCode = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER, responseCode, this);
            }

            return HttpRequestFactory.isSuccessCode(responseCode) ? new String(req.getBody(), "UTF-8") : null;
        }
        catch (Exception e)
        {
            Logger.error("Error posting login data", e);
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(final String json)
    {
        try
        {
            // Activity.RESULT_OK is -1, so it cannot clash with an HTTP status. A failure before
            // any status leaves 0, which equals RESULT_CANCELED.
            int rc = HttpRequestFactory.isSuccessCode(responseCode) ? Activity.RESULT_OK : responseCode;

            callback.deliverResult(listener, requestCode, rc, null);
        }
        finally
        {
            // Runs in finally, so the dialog closes even if deliverResult throws.
            if (showProgress)
            {
                callback.hideBusyDialog(listener, null);
            }
        }
    }
}

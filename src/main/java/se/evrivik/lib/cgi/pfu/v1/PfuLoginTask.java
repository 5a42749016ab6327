/*
 * Posts a login request as JSON off the UI thread and hands one result code back through
 * TaskHelper.deliverResult. The request body is built once in the constructor. doInBackground
 * sends it and stores the HTTP status in responseCode. onPostExecute reads that status with the
 * body and decodes the ErrorCode inside the reply's "d" string. On success it also attaches that
 * inner JSON as an Intent extra. The optional busy dialog is shown in onPreExecute and hidden in
 * onPostExecute's finally block.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.messenger.TaskHelper.TaskClientId;
import se.evrivik.lib.mfr.auth.AuthTestHooks;
import se.evrivik.lib.mfr.auth.Credentials;

/**
 * Asynchronously performs PFU login request.
 * <p>
 * This class is used both by the login and the web view to start web sessions.
 * </p>
 */
public class PfuLoginTask extends AsyncTask<Void, Void, String>
{
    //----------------------------------------------------------------------------------------------
    private final TaskHelper callback;
    private final TaskClientId listener;
    private final boolean showProgress;
    private final int requestCode;
    private final Uri uri;
    private final String loginJson;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute. Stays 0 when the
     * request throws before a status is read.
     */
    private int responseCode;

    //----------------------------------------------------------------------------------------------
    public PfuLoginTask(final TaskHelper callback, final TaskClientId listener,
                        final boolean showProgress, final int requestCode, final Uri uri,
                        final String service,
                        final Credentials auth)
    {
        this.callback = callback;
        this.listener = listener;
        this.showProgress = showProgress;
        this.requestCode = requestCode;
        this.uri = uri;
        // Serialised to a string at construction, so the worker thread only uses this text. It is
        // null if building the JSON failed.
        this.loginJson = buildLoginJson(service, auth);
    }

    //----------------------------------------------------------------------------------------------
    private String buildLoginJson(final String service, final Credentials auth)
    {
        try
        {
            JSONObject o = new JSONObject();
            o.put("service", service);
            o.put("embedding", true);
            // auth.format(false) supplies the nested auth value; embedding is sent as true on
            // every request.
            o.put("auth", auth.format(false));
            return o.toString();
        }
        catch (Exception e)
        {
            Logger.error("Error generating login JSON", e);
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute()
    {
        if (showProgress)
        {
            callback.showBusyDialogById(R.string.cgi_pfu_login_message, listener, null);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(final Void... params)
    {
        try
        {
            final HttpRequestFactory.HttpRequest req = new HttpRequestFactory().createPostJson(uri, loginJson);
            req.setBinary(true);
            req.execute();
            responseCode = req.getResponseCode();

            if (AuthTestHooks.TEST_MODE)
            {
                // In test mode the status from AuthTestHooks replaces the real one for everything
                // that follows, including onPostExecute.
                responseCode = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER, responseCode, this);
            }

            // The body is decoded as UTF-8 only for a success status; any other status yields
            // null.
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
            PfuLoginResult result = PfuLoginResult.Unknown;
            Intent data = null;

            // Only a success status with a body is decoded; otherwise result stays Unknown.
            if (HttpRequestFactory.isSuccessCode(responseCode) && json != null)
            {
                try
                {
                    // The reply wraps the real result as a JSON string under "d", so it is parsed
                    // twice. A missing key or an unreadable ErrorCode throws JSONException and
                    // becomes ParseFailed.
                    String loginResult = new JSONObject(json).getString("d");

                    if (loginResult != null)
                    {
                        JSONObject resultJson = new JSONObject(loginResult);
                        result = PfuLoginResult.fromCode(resultJson.getInt("ErrorCode"));
                        if (result == PfuLoginResult.Ok)
                        {
                            data = new Intent();
                            // PfuWebViewFragment reads the URL and cookie fields from this extra.
                            data.putExtra("LoginTaskExtraLoginResultJson", loginResult);
                        }
                        else
                        {
                            String msg = resultJson.getString("ErrorMessage");
                            Logger.info("Error in PFU login, code=" + result.getCode() + ", msg=" + msg);
                        }
                    }
                }
                catch (JSONException e)
                {
                    Logger.error("Error parsing login response as JSON", e);
                    result = PfuLoginResult.ParseFailed;
                }
            }

            // Sends the PfuLoginResult code unless the result is Unknown after a real HTTP status;
            // then the status itself is sent. A success status with ErrorCode 99 gives Unknown and
            // sends that status, e.g. 200. A failed connection leaves responseCode 0 and sends -1.
            callback.deliverResult(listener, requestCode,
                    result != PfuLoginResult.Unknown || responseCode == 0 ? result.getCode() : responseCode,
                    data);
        }
        finally
        {
            // In finally, so the dialog is dismissed even if delivering the result throws.
            if (showProgress)
            {
                callback.hideBusyDialog(listener, null);
            }
        }
    }
}

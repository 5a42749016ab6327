/*
 * Posts a PFU login request on a background thread and reports the outcome to a TaskHelper client.
 * The JSON body is built once in the constructor from the credentials; onPreExecute optionally
 * shows a busy dialog, doInBackground sends the POST and records the HTTP status, and
 * onPostExecute unwraps the response, picks a result code and hides the dialog again. The HTTP
 * status is the only state passed from the background step to the result step besides the returned
 * body.
 */
package se.evrivik.lib.cgi.pfu;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.mfr.auth.AuthTestHooks;

/**
 * Perform a login attempt with the PFU AuthProvider.
 */
public class PfuLoginTask
        extends AsyncTask<Void, Void, String> {

    private final TaskHelper              handler;
    private final TaskHelper.TaskClientId callback;
    private final boolean                 showProgress;
    private final int                     requestCode;
    private final Uri                     uri;
    private final String                  requestBody;
    /**
     * Written in doInBackground and read in onPostExecute; stays 0 when the request throws before
     * a response code is read.
     */
    private       int                     httpStatus;

    public PfuLoginTask(final TaskHelper handler,
                        final TaskHelper.TaskClientId callback,
                        final boolean showProgress,
                        final int cancelRequestCode,
                        final Uri uri,
                        final PfuCredentials credentials) {
        this.handler = handler;
        this.callback = callback;
        this.showProgress = showProgress;
        // The constructor's cancelRequestCode becomes the request code passed back with the
        // result.
        this.requestCode = cancelRequestCode;
        this.uri = uri;

        // Built eagerly so doInBackground only sends it; null if building the JSON failed.
        this.requestBody = buildLoginJson(credentials);
    }

    /**
     * Returns {"request": "<Base64 of inner JSON>"}, where the inner JSON carries the same seven
     * keys for every type and leaves the fields of the unused method empty.
     */
    private String buildLoginJson(final PfuCredentials credentials) {
        try {
            JSONObject encodedRequest = new JSONObject();

            switch (credentials.getType()) {
                case BankId:
                case BankIdTest:

                    // Encode BankID credentials: leave password field empty.
                    encodedRequest.put("login_type", credentials.getType().name().toLowerCase(java.util.Locale.ROOT));
                    encodedRequest.put("personalnumber", credentials.getPersonalNumber());
                    encodedRequest.put("bankid_signature",
                                       credentials.getBankIdSignature());
                    encodedRequest.put("bankid_ocspresponse",
                                       credentials.getOcspResponse());
                    encodedRequest.put("username", credentials.getUsername());
                    encodedRequest.put("password", "");
                    encodedRequest.put("caller", "EVRIVIK_APP");
                    break;

                case UserPassword:

                    // Encode plain-text credentials: leave personal number and signature empty.
                    encodedRequest.put("login_type", "userpwd");
                    // Username and password are each Base64-encoded here and then encoded a second
                    // time with the whole inner object below; a null username or password makes
                    // getBytes throw, so the body becomes null.
                    encodedRequest.put("username",
                                       Base64.encodeToString(credentials.getUserPasswordUsername()
                                                                        .getBytes("UTF-8"),
                                                             Base64.NO_WRAP));
                    encodedRequest.put("password",
                                       Base64.encodeToString(credentials.getUserPasswordPassword()
                                                                        .getBytes("UTF-8"),
                                                             Base64.NO_WRAP));
                    encodedRequest.put("personalnumber", "");
                    encodedRequest.put("bankid_signature", "");
                    encodedRequest.put("bankid_ocspresponse", "");
                    encodedRequest.put("caller", "EVRIVIK_APP");
                    break;
            }

            JSONObject request = new JSONObject();
            request.put("request",
                        Base64.encodeToString(encodedRequest.toString()
                                                            .getBytes("UTF-8"),
                                              Base64.NO_WRAP));

            return request.toString();

        } catch (Exception e) {
            Logger.error("Error generating login JSON", e);
            // Any failure returns null instead of throwing, so the task can still be constructed.
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // Shown before the background step and hidden in onPostExecute's finally block with
            // the same callback.
            handler.showBusyDialogById(R.string.cgi_pfu_login_message, callback, null);
        }
    }

    @Override
    protected String doInBackground(Void... _params) {
        try {
            HttpRequestFactory.HttpRequest request = new HttpRequestFactory().createPostJson(uri,
                                                                                             requestBody);
            request.setBinary(true);
            request.execute();
            httpStatus = request.getResponseCode();

            // In test mode the hook may replace the real status, which then decides both whether
            // the body is read here and the result code later.
            if (AuthTestHooks.TEST_MODE) {
                // Let the test hooks replace the status with a mocked one.

                httpStatus = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER,
                                                     httpStatus,
                                                     this);
            }

            // Only a success status has its body read, decoded as UTF-8; any other status returns
            // null and is reported through httpStatus.
            return HttpRequestFactory.isSuccessCode(httpStatus)
                   ? new String(request.getBody(),
                                "UTF-8")
                   : null;

        } catch (Exception e) {

            Logger.error("Error posting login data", e);
            // A thrown request yields null; httpStatus keeps whatever value it had, 0 if no
            // response code was read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final String resultBody) {
        try {
            // Stays Unknown unless a response parses; Unknown later makes the HTTP status the
            // delivered code.
            LoginStatus loginStatus     = LoginStatus.Unknown;
            Intent      loginResultData = null;

            // Labelled block so a failed HTTP status can skip parsing with break L and still reach
            // delivery.
            L:
            {
                // For HTTP 500 the status stays Unknown and the client receives 500; if the
                // request threw before any response, httpStatus is 0 and the client receives -1.
                if (!HttpRequestFactory.isSuccessCode(httpStatus)) {
                    // Fall through here, and make sure that the result delivered to
                    // the client is decorated with any http failure code.
                    break L;
                }

                if (resultBody != null) {
                    try {
                        // Unwrap the login result from the "d" field:
                        JSONObject json = new JSONObject(resultBody).getString("d") != null
                                          ? new JSONObject(new JSONObject(resultBody).getString(
                                "d"))
                                          : null;

                        if (json != null) {
                            // A status_code outside the enum maps to Unknown and is reported like
                            // a network failure: with HTTP 200 and status_code 50 the client
                            // receives 200.
                            loginStatus = LoginStatus.fromCode(json.getInt("status_code"));

                            switch (loginStatus) {
                                // Ok and AmbiguousUser both attach the raw "d" string under
                                // LoginTaskExtraLoginResultJson; other statuses send only their
                                // code.
                                case Ok:

                                    // Send the original JSON to the client:
                                    loginResultData = new Intent();
                                    loginResultData.putExtra("LoginTaskExtraLoginResultJson",
                                                             new JSONObject(resultBody).getString(
                                                                     "d"));
                                    break;

                                case AmbiguousUser:

                                    // Ambiguous user: send the original JSON to the client as well.
                                    loginResultData = new Intent();
                                    loginResultData.putExtra("LoginTaskExtraLoginResultJson",
                                                             new JSONObject(resultBody).getString(
                                                                     "d"));
                                    break;

                                default:
                                    Logger.info("Error in PFU login, code=" + loginStatus.getCode());
                                    break;
                            }
                        }

                    } catch (JSONException e) {
                        Logger.error("Error parsing login response as JSON", e);
                        loginStatus = LoginStatus.ParseFailed;
                    }
                }
            }

            // Status code when successful is already set, but if the status is unknown,
            // the server or network failed in some way and we deliver the http status instead.
            handler.deliverResult(callback,
                                  requestCode,
                                  loginStatus == LoginStatus.Unknown && httpStatus != 0
                                  ? httpStatus
                                  : loginStatus.getCode(),
                                  loginResultData);

        } finally {
            // In the finally block so the busy dialog is hidden even when parsing or delivery
            // throws.
            if (showProgress) {
                handler.hideBusyDialog(callback, null);
            }
        }
    }
}

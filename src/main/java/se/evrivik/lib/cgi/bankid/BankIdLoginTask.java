/*
 * Runs a BankID login as a background task. It posts an authenticate request carrying the personal
 * number to the service URI and, if autostart is configured, launches the BankID app with the
 * returned token. It then posts collect requests for the order reference about every three seconds
 * until the order completes, a fault arrives or the task is cancelled. Each outcome is an Intent
 * whose extra names a BankIdFaultStatus, and polling states reach the host as progress reports
 * with code -2. The busy dialog shown before execution is hidden when the result is delivered or
 * the task is cancelled.
 */
package se.evrivik.lib.cgi.bankid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.mfr.auth.AuthTestHooks;

public class BankIdLoginTask extends LoginTaskBase {

    private final GrpClient messages;
    private final Uri serviceUri;
    private final LoginInput loginConfig;
    private final int requestCode;
    private final boolean showDialog;
    private final TaskHelper host;
    private final TaskHelper.TaskClientId target;

    public BankIdLoginTask(TaskHelper host,
                           TaskHelper.TaskClientId target,
                           boolean showDialog,
                           int requestCode,
                           Uri serviceUri,
                           String rpCert,
                           String rpKey,
                           LoginInput loginConfig) {
        this.host = host;
        this.target = target;
        this.showDialog = showDialog;
        this.requestCode = requestCode;
        this.serviceUri = serviceUri;
        // Built once per task, so the same client builds the requests and parses the replies for
        // the login and for every collect.
        this.messages = new GrpClient(rpCert, rpKey);
        this.loginConfig = loginConfig;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Intent doInBackground(Void... params) {
        // postLogin returns null when the request threw or the HTTP status was neither a success
        // nor an error code, and that becomes INTERNAL_ERROR.
        GrpClient.GrpMessage msg = postLogin();
        if (msg == null) {
            return resultIntent(BankIdFaultStatus.INTERNAL_ERROR);
        }
        if (msg.getType() == GrpClient.GrpMessage.MessageType.Fault) {
            return resultIntent(((GrpClient.FaultResponse) msg).getStatus());
        }

        // Any reply that is not a fault is taken as an AuthenticateResponse, and its order
        // reference is what every collect request below refers to.
        GrpClient.AuthenticateResponse response = (GrpClient.AuthenticateResponse) msg;
        String orderRef = response.getOrderRef();
        if (orderRef == null) {
            return resultIntent(BankIdFaultStatus.INVALID_PARAMETERS);
        }

        if (loginConfig.isAutoStart()) {
            // The token is concatenated into the URI as is, and setPackage limits the intent to
            // the BankID package.
            Uri autostartUri = Uri.parse("bankid:///?autostarttoken=" + response.getAutoStartToken());
            Intent intent = new Intent();
            intent.setPackage("com.bankid.bus");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(autostartUri);
            try {
                host.startActivity(intent);
                Logger.info("Autostarted BankID app with URI: " + autostartUri);
            } catch (ActivityNotFoundException e) {
                Logger.info("Failed to autostart BankID app with URI: " + autostartUri);
                // When no activity can handle the intent, the login ends here with START_FAILED
                // before any collect request is sent.
                return resultIntent(BankIdFaultStatus.START_FAILED);
            }
        }

        // Poll the collect endpoint until completion, a fault or cancellation
        do {
            msg = postCollect(orderRef);
            if (msg == null) {
                return resultIntent(BankIdFaultStatus.INTERNAL_ERROR);
            }
            if (msg.getType() == GrpClient.GrpMessage.MessageType.Fault) {
                return resultIntent(((GrpClient.FaultResponse) msg).getStatus());
            }
            GrpClient.CollectResponse collect = (GrpClient.CollectResponse) msg;
            BankIdProgressStatus status = collect.getProgressStatus();
            // Statuses not listed here leave the switch without a progress report, and polling
            // simply continues.
            switch (status) {
                case COMPLETE:
                    Intent intent = resultIntent(BankIdFaultStatus.OK);
                    intent.putExtra("LoginTaskExtraSignature", collect.getSignature());
                    intent.putExtra("LoginTaskExtraOcspResponse", collect.getOcspResponse());
                    intent.putExtra("LoginTaskExtraUserInfo", collect.getUserInfo());
                    return intent;
                case OUTSTANDING_TRANSACTION_AUTOSTART:
                case OUTSTANDING_TRANSACTION:
                    // With autostart on, a plain OUTSTANDING_TRANSACTION is reported as the
                    // autostart variant, and the case then falls through to the shared
                    // publishProgress call.
                    if (loginConfig.isAutoStart()) {
                        status = BankIdProgressStatus.OUTSTANDING_TRANSACTION_AUTOSTART;
                    }
                case UNKNOWN:
                case USER_SIGN:
                case NO_CLIENT:
                case STARTED:
                    publishProgress(status);
            }
            // Waiting on this object's monitor pauses about three seconds between collects, and an
            // interrupt only shortens the pause because cancellation is checked right after it.
            synchronized (this) {
                try {
                    wait(3000L);
                } catch (InterruptedException e) {
                    /* ignore */
                }
            }
        } while (!isCancelled());
        // Reached only after cancellation, when AsyncTask calls onCancelled instead of
        // onPostExecute, so this value is never delivered.
        return null;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            host.showBusyDialogById(StringResources.mfr_auth_login_message, target, null);
        }
    }

    @Override
    protected void onCancelled() {
        if (showDialog) {
            host.hideBusyDialog(target, null);
        }
    }

    private GrpClient.GrpMessage postLogin() {
        GrpClient.GrpMessage msg = null;
        try {
            String request = messages.buildAuthenticateRequest(loginConfig.getPersonalNumber());
            HttpRequestFactory.HttpRequest req = new HttpRequestFactory()
                    .createPostBytes(serviceUri, "text/xml; charset=utf-8", request.getBytes("UTF-8"));
            req.setBinary(true);
            req.execute();
            int status = req.getResponseCode();
            // In test mode the hook may replace the real HTTP status, and the replaced value then
            // decides which parser reads the body.
            if (AuthTestHooks.TEST_MODE) {
                status = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER, status, this);
            }
            String res = new String(req.getBody(), "UTF-8");
            if (HttpRequestFactory.isSuccessCode(status)) {
                msg = messages.parseAuthenticate(res);
            } else if (HttpRequestFactory.isErrorCode(status)) {
                msg = messages.parseFault(res);
            }
        } catch (Exception e) {
            Logger.error("Error posting login data", e);
        }
        return msg;
    }

    private GrpClient.GrpMessage postCollect(String orderRef) {
        GrpClient.GrpMessage msg = null;
        try {
            String request = messages.buildCollectRequest(orderRef);
            HttpRequestFactory.HttpRequest req = new HttpRequestFactory()
                    .createPostBytes(serviceUri, "text/xml; charset=utf-8", request.getBytes("UTF-8"));
            req.setBinary(true);
            req.execute();
            int status = req.getResponseCode();
            if (AuthTestHooks.TEST_MODE) {
                status = AuthTestHooks.getStatus(AuthTestHooks.ServerType.AUTH_PROVIDER, status, this);
            }
            String res = new String(req.getBody(), "UTF-8");
            if (HttpRequestFactory.isSuccessCode(status)) {
                msg = messages.parseCollect(res);
            } else if (HttpRequestFactory.isErrorCode(status)) {
                msg = messages.parseFault(res);
            }
        } catch (Exception e) {
            Logger.error("Error posting collect request", e);
        }
        return msg;
    }

    /**
     * Only the enum name is stored, so that onPostExecute can rebuild the status with valueOf.
     */
    private Intent resultIntent(BankIdFaultStatus status) {
        Intent intent = new Intent();
        intent.putExtra("LoginTaskExtraLoginResultName", status.name());
        return intent;
    }

    @Override
    protected void onProgressUpdate(BankIdProgressStatus... values) {
        if (values == null || values.length == 0) {
            return;
        }
        // Several publishes may arrive in one batch, and only the latest status is forwarded to
        // the host.
        BankIdProgressStatus progressStatus = values[values.length - 1];
        Intent intent = new Intent();
        intent.putExtra("LoginTaskExtraProgressStatusName", progressStatus.name());
        // -2 marks an intermediate progress report
        host.deliverResult(target, requestCode, -2, intent);
    }

    @Override
    protected void onPostExecute(Intent result) {
        // Result code -1 marks OK and -3 any other status; for example, a FaultResponse status
        // other than OK is delivered with -3 and the same Intent.
        int code = -3;
        if (BankIdFaultStatus.valueOf(result.getStringExtra("LoginTaskExtraLoginResultName")) == BankIdFaultStatus.OK) {
            code = -1;
        }
        try {
            host.deliverResult(target, requestCode, code, result);
        } finally {
            if (showDialog) {
                host.hideBusyDialog(target, null);
            }
        }
    }

}

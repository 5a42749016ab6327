package se.evrivik.lib.cgi.bankid;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.util.EnumMap;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthResult;
import se.evrivik.lib.mfr.auth.LoginFragment;

/**
 * Login fragment that authenticates the user with BankID: it runs the login task of the
 * plugin's BankID service, shows its progress and faults, and checks the signature of a
 * completed login.
 */
public class BankIdLoginFragment<T extends BankIdAuthPlugin> extends LoginFragment<T> {

    /**
     * onActivityResult tells BankID results from all others by this request code.
     */
    private static final int bankIdRequest = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.cgi.bankid.BankIdLoginFragment.BankIdLogin");

    /**
     * @return true if the plugin uses the BankID test system.
     */
    public boolean useBankIdTest() {
        // With no plugin attached, this returns false and the production system is used.
        T plugin = getPlugin();
        return (plugin != null) && plugin.isTestMode();
    }

    @Override
    protected LoginInput getAuthManager() {
        // A new LoginInput is built from the login field on every call. A later reader therefore
        // sees whatever the field holds at that moment.
        return new LoginInput(loginField.getText().toString(), false);
    }

    /**
     * Starts the BankID login: through the GRP service if the plugin names one, else through
     * the CGI eID gateway; without either the login fails.
     */
    @Override
    protected void onLoginCompleted() {
        // The plugin is taken as present here. Only useBankIdTest guards against null.
        LoginInput input = getAuthManager();
        T plugin = getPlugin();
        // When a plugin names both services, the GRP service wins.
        if (plugin.getGrpUri() != null) {
            new BankIdLoginTask(getNavigator(), authState, false, bankIdRequest, Uri.parse(plugin.getGrpUri()),
                    plugin.getApiKey(), plugin.getDisplayName(), input).execute();
        } else if (plugin.getBankIdUri() != null) {
            new LoginTask(getNavigator(), authState, false, bankIdRequest, Uri.parse(plugin.getBankIdUri()),
                    plugin.getApiKey(), plugin.getDisplayName(), input).execute();
        } else {
            // Without either URI no task starts. The user sees the internal-error fault text as a
            // final error.
            Logger.error("Plugin " + authId + " names no BankID service (bankid_uri or bankid_grp_uri)");
            showFinalError(getString(BankIdFaultStatus.INTERNAL_ERROR.code));
        }
    }

    /**
     * Checks the XML signature of a completed BankID login against the personal number.
     *
     * @param personalNumber The personal number the user logged in with.
     * @param signature      The Base64 encoded XML signature.
     * @param ocspResponse   The OCSP response (passed on, not checked here).
     * @return true if the signature is valid.
     */
    protected boolean verifySignature(String personalNumber, String signature, String ocspResponse) {
        // A missing signature is never valid.
        if (signature == null) {
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. The catch below
            // turns that, like any parse or verify failure, into false.
            String xml = new String(Base64.decode(signature, Base64.DEFAULT), "UTF-8");
            XmlSignatureVerifier verifier = XmlSignatureVerifier.parse(xml);
            // A document the verifier cannot parse counts as invalid. The test flag has to match
            // the BankID system the login ran against.
            return (verifier != null) && verifier.verify(personalNumber, useBankIdTest());
        } catch (Exception e) {
            Logger.error("Error verifying BankID signature", e);
            return false;
        }
    }

    /**
     * Called when BankID reports a completed login. Logs in the personal number if the
     * signature is valid.
     */
    protected void handleLoginSuccess(String signature, String ocspResponse, EnumMap<CertField, String> certData) {
        // The personal number is read again from the login field, not from the BankID response.
        // The field must still hold the number the login was started with.
        String personalNumber = getAuthManager().getPersonalNumber();
        if (verifySignature(personalNumber, signature, ocspResponse)) {
            // The personal number serves as both user id and external id.
            AuthData data = new AuthData(authId);
            data.setUserId(personalNumber);
            // Without certificate data the user name stays unset. A map that lacks CertField.Name
            // sets it to null.
            if (certData != null) {
                data.setUserName(certData.get(CertField.Name));
            }
            data.addExternalId(personalNumber);
            onLoginResult(AuthResult.LOGGED_IN, data, null);
        } else {
            showFinalError(getString(R.string.cgi_bankid_invalid_authentication));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than bankIdRequest go to the base fragment.
        if (requestCode != bankIdRequest) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == -2) {
            // The extra must hold the exact name of a BankIdProgressStatus constant. Enum.valueOf
            // throws on null or on any other name.
            BankIdProgressStatus progress = BankIdProgressStatus.valueOf(
                    data.getStringExtra(LoginTask.EXTRA_PROGRESS_STATUS_NAME));
            showProgress(getString(progress.code));
        } else if (resultCode == -1) {
            handleLoginSuccess(data.getStringExtra(LoginTask.EXTRA_SIGNATURE),
                    data.getStringExtra(LoginTask.EXTRA_OCSP_RESPONSE),
                    (EnumMap<CertField, String>) data.getSerializableExtra(LoginTask.EXTRA_USERINFO));
        } else {
            // Every other result code is read as a fault. Its extra must name a BankIdFaultStatus
            // constant.
            BankIdFaultStatus fault = BankIdFaultStatus.valueOf(
                    data.getStringExtra(LoginTask.EXTRA_LOGIN_RESULT_NAME));
            showFinalError(getString(fault.code));
        }
    }
}

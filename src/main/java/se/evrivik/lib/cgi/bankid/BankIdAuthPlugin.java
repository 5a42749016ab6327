package se.evrivik.lib.cgi.bankid;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/**
 * Authentication plugin logging in with BankID. The BankID settings are read from the
 * PARAMS option: "bankid_uri" (CGI eID REST gateway), "bankid_grp_uri" (GRP SOAP service,
 * used instead of the gateway when set), "bankid_api_key" (gateway API key / GRP policy),
 * "bankid_display_name" (service name shown in the BankID app) and "bankid_test" (1 = the
 * BankID test system).
 */
public class BankIdAuthPlugin extends AuthPlugin {

    private String bankIdUri;
    private String grpUri;
    private String apiKey;
    private String displayName;
    private boolean testMode;

    public BankIdAuthPlugin() {
    }

    public BankIdAuthPlugin(JSONObject json, Uri jsonPath) throws JSONException {
        super(json, jsonPath);
    }

    public String getBankIdUri() {
        return bankIdUri;
    }

    public String getGrpUri() {
        return grpUri;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return true if logins go to the BankID test system.
     */
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        bankIdUri = null;
        grpUri = null;
        apiKey = null;
        displayName = null;
        testMode = false;
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject obj = new JSONObject(params);
                bankIdUri = JsonUtils.getStringOrNull(obj, "bankid_uri");
                grpUri = JsonUtils.getStringOrNull(obj, "bankid_grp_uri");
                apiKey = JsonUtils.getStringOrNull(obj, "bankid_api_key");
                displayName = JsonUtils.getStringOrNull(obj, "bankid_display_name");
                testMode = obj.optInt("bankid_test", 0) != 0;
            } catch (Exception ex) {
                Logger.error("Plugin " + getId() + " could not parse BankID parameters: " + params, ex);
            }
        }
    }
}

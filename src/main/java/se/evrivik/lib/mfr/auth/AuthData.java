package se.evrivik.lib.mfr.auth;

import android.os.Bundle;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;

/**
 * Data used for authentication with an authentication provider.
 */
public class AuthData {

    /**
     * Authentication provider plugin ID.
     */
    private final String pluginId;

    /**
     * User ID.
     */
    private String userId;

    /**
     * User name.
     */
    private String userName;

    /**
     * Token type.
     */
    private String tokenType;

    /**
     * User access token.
     */
    private String token;

    /**
     * Refresh token.
     */
    private String refreshToken;

    /**
     * Expiration date.
     */
    private Date expires;

    /**
     * Authentication verified flag.
     */
    private boolean verified;

    /**
     * Automatic logout request flag for authentication report.
     */
    private boolean autoLoggedOut;

    /**
     * External user IDs.
     */
    private final HashSet<String> externalIds = new HashSet<>();

    /**
     * Creates the authentication data.
     *
     * @param pluginId  Authentication provider plugin ID.
     */
    public AuthData(String pluginId) {
        // The plugin ID is fixed here, and fromJson does not read it. An object restored from JSON
        // therefore needs the same ID passed in at construction.
        this.pluginId = pluginId;
    }

    /**
     * Gets the authentication plugin ID.
     *
     * @return Authentication plugin ID.
     */
    public String getPluginId() {
        return this.pluginId;
    }

    /**
     * Sets the user ID.
     *
     * @param userId  User ID.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Sets the user name.
     *
     * @param userName  User name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Gets the user ID.
     *
     * @return  User ID.
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Gets the user name.
     *
     * @return  User name.
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Sets the verified status.
     *
     * @param verified  Verified status.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Sets the automatically logged out flag.
     *
     * @param autoLoggedOut  Automatic logout request flag for authentication report.
     */
    public void setAutoLoggedOut(boolean autoLoggedOut) {
        this.autoLoggedOut = autoLoggedOut;
    }

    /**
     * Gets the verified status.
     *
     * @return  Verified status.
     */
    public boolean isVerified() {
        return this.verified;
    }

    /**
     * Gets the automatically logged out status.
     *
     * @return  Automatically logged out status.
     */
    public boolean isAutoLoggedOut() {
        return this.autoLoggedOut;
    }

    /**
     * Clears the external ID list.
     */
    public void clearExternalIds() {
        this.externalIds.clear();
    }

    /**
     * Converts the authentication data to a JSON object.
     *
     * @return  JSON object.
     */
    private JSONObject toJson() {
        // Null fields are left out rather than written as JSON null. The refresh token and both
        // flags are not written here; only toReportJson adds them. Returns null if the JSON
        // library rejects a value.
        try {
            JSONObject result = new JSONObject();

            result.put("auth_plugin_id", this.pluginId);

            if (this.userId != null) {
                result.put("user_id", this.userId);
            }

            if (this.userName != null) {
                result.put("user_name", this.userName);
            }

            if (this.tokenType != null) {
                result.put("token_type", this.tokenType);
            }

            if (this.token != null) {
                result.put("token", this.token);
            }

            if (this.expires != null) {
                // The expiry is stored as whole seconds since the epoch, so the millisecond part
                // is dropped. For example, 90_500 ms is written as 90, and fromJson reads that
                // back as 90_000 ms.
                result.put("expires", this.expires.getTime() / 1000);
            }

            // An empty set writes no key at all, which looks the same to a reader as never having
            // added an ID. Set iteration order is not defined, so the array order can differ
            // between runs.
            if (!this.externalIds.isEmpty()) {
                JSONArray externalIds = new JSONArray();
                for (String id : this.externalIds) {
                    externalIds.put(id);
                }
                result.put("external_identifiers", externalIds);
            }

            return result;
        } catch (JSONException e) {
            Logger.error("Error generating auth report JSON", e);
            return null;
        }
    }

    /**
     * Converts the authentication data as JSON encoded string.
     *
     * @return  JSON encoded string.
     */
    public String toJsonString() {
        // This output omits the refresh token and the flags; toReportJson gives the fuller form.
        return this.toJson().toString();
    }

    /**
     * Converts the authentication data as a string. Calls {@link AuthData#toReportJson()}
     *
     * @return  String output.
     */
    @Override
    public String toString() {
        // The string form is the report JSON, so it contains the access and refresh tokens. It is
        // null when encoding fails.
        return this.toReportJson();
    }

    /**
     * Converts the authentication data to a JSON string including the verified and automatic
     * logout flags and the refresh token.
     *
     * @return  String output.
     */
    public String toReportJson() {
        // A null from toJson falls through to the final return null.
        JSONObject result = this.toJson();
        if (result != null) {
            try {
                result.put("mfr_verified", this.verified);
                result.put("auto_logged_out", this.autoLoggedOut);
                if (this.refreshToken != null) {
                    result.put("refresh_token", this.refreshToken);
                }

                return result.toString();
            } catch (JSONException e) {
                Logger.error("Error encoding auth report data", e);
            }
        }
        return null;
    }

    /**
     * Sets the user token.
     *
     * @param token  User access token.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Gets the user token.
     *
     * @return  Authentication provider token.
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Sets the refresh token.
     *
     * @param refreshToken  Refresh token.
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Gets the refresh token.
     *
     * @return  Refresh token.
     */
    public String getRefreshToken() {
        return this.refreshToken;
    }

    /**
     * Sets the token type.
     *
     * @param tokenType  Token type.
     */
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * Returns the token type.
     *
     * @return Token type.
     */
    public String getTokenType() {
        return this.tokenType;
    }

    /**
     * Sets the expiration date.
     *
     * @param expires  Expiration date.
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }

    /**
     * Gets the expiration date.
     *
     * @return  Expiration date or null if not set.
     */
    public Date getExpires() {
        return this.expires;
    }

    /**
     * Gets the external user IDs.
     *
     * @return  External user IDs.
     */
    public Set<String> getExternalIds() {
        // Returns the live set, not a copy. Changes made through it alter this object and its
        // later JSON and bundle output.
        return this.externalIds;
    }

    /**
     * Adds an external user ID.
     *
     * @param externalId  External user ID.
     */
    public void addExternalId(String externalId) {
        // Adding an ID that is already present has no effect.
        this.externalIds.add(externalId);
    }

    /**
     * Sets the content from a JSON string.
     *
     * @param jsonString  JSON string data.
     */
    public void fromJson(String jsonString) {
        // Only keys present in the input are applied, and absent keys leave current values
        // unchanged. External IDs are added to the existing set rather than replacing it. On a
        // JSON error, fields read before the failing key stay changed, and the error is only
        // logged.
        try {
            JSONObject root = new JSONObject(jsonString);

            if (root.has("user_id")) {
                this.setUserId(root.getString("user_id"));
            }

            if (root.has("user_name")) {
                this.setUserName(root.getString("user_name"));
            }

            if (root.has("token_type")) {
                this.setTokenType(root.getString("token_type"));
            }

            if (root.has("token")) {
                this.setToken(root.getString("token"));
            }

            if (root.has("refresh_token")) {
                this.setRefreshToken(root.getString("refresh_token"));
            }

            if (root.has("expires")) {
                // This reverses the seconds conversion in toJson, and the multiplication is done
                // in long arithmetic.
                this.setExpires(new Date(root.getLong("expires") * 1000L));
            }

            if (root.has("mfr_verified")) {
                this.setVerified(root.getBoolean("mfr_verified"));
            }

            if (root.has("auto_logged_out")) {
                this.setAutoLoggedOut(root.getBoolean("auto_logged_out"));
            }

            if (root.has("external_identifiers")) {
                JSONArray externalIds = root.getJSONArray("external_identifiers");
                for (int idx = 0; idx < externalIds.length(); idx++) {
                    this.addExternalId(externalIds.getString(idx));
                }
            }
        } catch (JSONException e) {
            Logger.error("Error decoding data as JSON", e);
        }
    }

    /**
     * Creates a bundle key for the field name.
     *
     * @param fieldName  Field name.
     * @return  Bundle key.
     */
    private static String prefixKey(String fieldName) {
        // The prefix keeps these entries apart from other extras in the same bundle. fromBundle
        // and toBundle must build keys from the same field names.
        return "se.evrivik.lib.mfr.auth." + fieldName;
    }

    /**
     * Creates authentication data from a bundle or null if the bundle does not contain auth data.
     *
     * @param bundle  Bundle to load.
     * @return  Auth data or null.
     */
    public static AuthData fromBundle(Bundle bundle) {
        // The plugin ID key marks the bundle as holding auth data; without it nothing else is
        // read. The bundle must not be null.
        if (!bundle.containsKey(prefixKey("auth_plugin_id"))) {
            return null;
        } else {
            AuthData result = new AuthData(bundle.getString(prefixKey("auth_plugin_id")));
            // getString yields null for absent keys, which matches the fields toBundle skipped
            // because they were null.
            result.setUserId(bundle.getString(prefixKey("user_id")));
            result.setUserName(bundle.getString(prefixKey("user_name")));
            result.setTokenType(bundle.getString(prefixKey("token_type")));
            result.setToken(bundle.getString(prefixKey("token")));
            result.setRefreshToken(bundle.getString(prefixKey("refresh_token")));

            // The key is checked first because getLong returns 0 for a missing key. That would
            // give a date at the epoch instead of leaving the expiry null.
            if (bundle.containsKey(prefixKey("expires"))) {
                result.setExpires(new Date(bundle.getLong(prefixKey("expires")) * 1000L));
            }

            // Missing flags read as false.
            result.setVerified(bundle.getBoolean(prefixKey("mfr_verified"), false));
            result.setAutoLoggedOut(bundle.getBoolean(prefixKey("auto_logged_out"), false));

            String[] externalIds = bundle.getStringArray(prefixKey("external_identifiers"));
            if (externalIds != null) {
                for (String id : externalIds) {
                    result.addExternalId(id);
                }
            }

            return result;
        }
    }

    /**
     * Stores the authentication data to the a bundle.
     *
     * @param bundle  Bundle to store data to.
     */
    public void toBundle(Bundle bundle) {
        bundle.putString(prefixKey("auth_plugin_id"), this.pluginId);

        if (this.userId != null) {
            bundle.putString(prefixKey("user_id"), this.userId);
        }

        if (this.userName != null) {
            bundle.putString(prefixKey("user_name"), this.userName);
        }

        if (this.tokenType != null) {
            bundle.putString(prefixKey("token_type"), this.tokenType);
        }

        if (this.token != null) {
            bundle.putString(prefixKey("token"), this.token);
        }

        if (this.refreshToken != null) {
            bundle.putString(prefixKey("refresh_token"), this.refreshToken);
        }

        if (this.expires != null) {
            bundle.putLong(prefixKey("expires"), this.expires.getTime() / 1000);
        }

        bundle.putBoolean(prefixKey("mfr_verified"), this.verified);

        bundle.putBoolean(prefixKey("auto_logged_out"), this.autoLoggedOut);

        if (!this.externalIds.isEmpty()) {
            // A bundle has no set type, so the IDs are stored as an array and re-added one by one
            // in fromBundle.
            String[] externalIds = this.externalIds.toArray(new String[this.externalIds.size()]);
            bundle.putStringArray(prefixKey("external_identifiers"), externalIds);
        }
    }
}

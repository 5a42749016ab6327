/*
 * Accepts a login only when the typed password equals the Base64 of CommonUtils.sha1 applied to
 * that login, then reports the result. onCreate builds a pattern from the plugin's external-id
 * separators. On success, addTokens registers the whole login and each piece split out by that
 * pattern as external ids.
 */
package se.evrivik.lib.mfr.auth;

import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.regex.Pattern;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MfrAuthPlugin;

/**
 * Provides a login UI for MFR credentials.
 */
public class MfrLoginFragment extends LoginFragment<MfrAuthPlugin> {

    private Pattern separatorPattern;

    /**
     * Returns null for a null or empty list. Each separator is quoted so regex characters match
     * literally, and the trailing + treats a run of separators as one split point. For ["-", "."]
     * the pattern is (\Q-\E|\Q.\E)+, which splits "a-.b" into "a" and "b".
     */
    private static Pattern buildPattern(final ArrayList<String> externalIdSeparators) {
        if (externalIdSeparators == null || externalIdSeparators.isEmpty()) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        for (final String separator : externalIdSeparators) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(Pattern.quote(separator));
        }
        builder.insert(0, '(');
        builder.append(")+");
        return Pattern.compile(builder.toString());
    }

    private AuthResult setupListeners() {
        // The password must equal the encoded login.
        final Credentials creds = getAuthManager();
        if (encodeBase64(creds.login).equals(creds.password)) {
            return AuthResult.LOGGED_IN;
        }
        return AuthResult.INVALID_CREDENTIALS;
    }


    @Override
    protected String getAuthLabel() {
        return getString(R.string.mfr_auth_mfr_login_header);
    }

    /**
     * After the base work, fills both fields again from the credentials stored under authId.
     */
    @Override
    protected void unregisterReportListener() {
        super.unregisterReportListener();
        final Credentials credentials = new Credentials();
        AuthStorage.loadCredentials(getActivity(), authId, credentials);
        loginField.setText(credentials.login);
        passwordField.setText(credentials.password);
    }

    @Override
    protected void onLoginCompleted() {
        // Only a LOGGED_IN result builds AuthData; any other result passes null data. The status
        // reason is null in every case here.
        final AuthResult result = setupListeners();
        final AuthData data;
        if (result == AuthResult.LOGGED_IN) {
            data = new AuthData(authId);
            final Credentials credentials = getAuthManager();
            // The login is used as both the user id and the user name.
            data.setUserId(credentials.login);
            data.setUserName(credentials.login);
            addTokens(data, credentials.login);
        } else {
            data = null;
        }
        onLoginResult(result, data, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MfrAuthPlugin plugin = getPlugin();
        if (plugin != null) {
            separatorPattern = buildPattern(plugin.getExternalIdSeparators());
        }
    }

    /**
     * Builds new Credentials from the current field text on every call, so each caller gets its
     * own snapshot.
     */
    @Override
    protected Credentials getAuthManager() {
        return new Credentials(loginField.getText().toString(), passwordField.getText().toString());
    }


    /**
     * Returns null for null input. NO_PADDING drops the trailing '=' and NO_WRAP leaves out line
     * breaks, so a stored password must match that exact form.
     */
    public static String encodeBase64(CharSequence input) {
        if (input == null) {
            return null;
        }
        return Base64.encodeToString(shared.lib.util.core.CommonUtils.sha1(String.valueOf(input)), Base64.NO_PADDING | Base64.NO_WRAP);
    }


    private void addTokens(final AuthData authData, final String externalId) {
        // We use the original ID without modifications...
        authData.addExternalId(externalId);
        // ... as well as the parts split by the plugin's separators.
        final Pattern separatorPattern = this.separatorPattern;
        // With no plugin or no separators the pattern is null and only the whole id is added. When
        // the id holds no separator, split returns the whole id, so it is added twice. A leading
        // separator gives an empty first token.
        if (separatorPattern != null) {
            final String[] tokens = separatorPattern.split(externalId);
            for (final String token : tokens) {
                authData.addExternalId(token);
            }
        }
    }

}

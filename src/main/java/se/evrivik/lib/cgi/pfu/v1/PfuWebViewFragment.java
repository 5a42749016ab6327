/*
 * Shows an embedded PFU service in a web view after a native login. onCreate finds the matching
 * PfuAuthPlugin for its URL and id, and on a fresh start posts the stored credentials with
 * PfuLoginTask. A successful result in onActivityResult supplies the service URL plus auth and
 * session cookies; these go to CookieManager before the URL is loaded. NoService shows a message.
 * Any other outcome opens the auth plugin, and when that finishes with RESULT_OK the login is
 * retried. After recreation, the URL and cookies come back from saved state instead of a new
 * login.
 */
package se.evrivik.lib.cgi.pfu.v1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;

import org.json.JSONObject;

import se.evrivik.lib.cgi.pfu.R;
import se.evrivik.lib.cgi.pfu.ViewIds;
import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.RequestCodeRegistry;
import java.net.HttpCookie;
import se.evrivik.lib.messenger.FragmentMarker;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.WebViewFragment;
import se.evrivik.lib.mfr.auth.ActivityResultAction;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthRegistry;
import se.evrivik.lib.mfr.auth.AuthResult;
import se.evrivik.lib.mfr.auth.AuthStorage;
import se.evrivik.lib.mfr.auth.Credentials;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * View of an embedded PFU instance.
 */
public class PfuWebViewFragment extends WebViewFragment<PfuPlugin> implements FragmentMarker
{
    //----------------------------------------------------------------------------------------------
    private static final int LOGIN_REQUEST_CODE = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.cgi.pfu.PfuWebViewFragment.Login");
    /**
     * A separate code keeps the auth plugin's completion result apart from the login task's result
     * in onActivityResult.
     */
    private static final int AUTH_COMPLETION_REQUEST_CODE = RequestCodeRegistry.getRequestCode(
            "se.evrivik.lib.cgi.pfu.PfuWebViewFragment.AuthCompletion");

    //----------------------------------------------------------------------------------------------
    private Uri serviceUri;
    /**
     * Id of the auth plugin whose stored credentials are posted and which is launched when login
     * fails; set together with serviceUri in onCreate.
     */
    private String authPluginId;
    /**
     * Service name from the PfuPlugin parameters, sent in the login JSON; may be null.
     */
    private String service;
    /**
     * URL from a successful login. It stays null until then, and loadInitialUrl does nothing while
     * it is null. Cookies are also stored for this URL.
     */
    private String serviceUrl;
    /**
     * Cookie names and values from the login reply are kept so they can be saved and set again
     * after recreation.
     */
    private String authCookieName;
    private String authCookieValue;
    private String sessionCookieName;
    private String sessionCookieValue;

    private void loginWithStoredCredentials()
    {
        Credentials auth = new Credentials();
        // Credentials come from AuthStorage for the auth plugin's id. The login is posted even if
        // nothing is stored, and a failure then leads to launchAuthPlugin.
        AuthStorage.loadCredentials(getActivity(), authPluginId, auth);

        // session is the task listener and LOGIN_REQUEST_CODE the code, so the outcome comes back
        // to onActivityResult.
        new PfuLoginTask(getNavigator(), session, false, LOGIN_REQUEST_CODE, serviceUri, service, auth)
                .execute();
    }

    //----------------------------------------------------------------------------------------------
    private void launchAuthPlugin()
    {
        MfrApplication app = MfrApplication.getInstance();
        AuthRegistry auth = app.getModuleManager();

        AuthData data = auth.getAuthData(authPluginId);
        // The auth data is flagged as automatically logged out and reported to the registry with
        // LOGGED_IN before the auth plugin is shown.
        data.setAutoLoggedOut(true);
        auth.onAuthResult(data, AuthResult.LOGGED_IN);

        // Built with AUTH_COMPLETION_REQUEST_CODE. onActivityResult handles that code by retrying
        // login on RESULT_OK and leaving otherwise.
        ActivityResultAction action = new ActivityResultAction(getNavigator(), session,
                AUTH_COMPLETION_REQUEST_CODE, null);

        Plugin p = app.getPluginById(authPluginId);
        ArrayList<String> authIds = new ArrayList<>();
        authIds.add(authPluginId);

        // The handler is registered only for this one auth id.
        auth.registerHandler(action, authIds);

        Bundle arguments = new Bundle();
        arguments.putInt("view_type", 2);
        app.getPluginRegistry().launch(p, arguments);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getInitialUrl()
    {
        return serviceUrl;
    }

    @Override
    protected void loadInitialUrl()
    {
        // Nothing loads until a login result or saved state has set serviceUrl. The successful
        // login path calls this again once the URL is known.
        if (serviceUrl != null)
        {
            super.loadInitialUrl();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == LOGIN_REQUEST_CODE)
        {
            // resultCode is what PfuLoginTask delivered: a PfuLoginResult code, or a raw HTTP
            // status that maps to Unknown here.
            PfuLoginResult result = PfuLoginResult.fromCode(resultCode);

            if (result == PfuLoginResult.Ok && data != null)
            {
                try
                {
                    // Reads the extra that PfuLoginTask attaches on success. A missing URL throws
                    // and falls through to launchAuthPlugin. Cookie fields that come back null are
                    // skipped by setCookies.
                    JSONObject resultJson = new JSONObject(
                            data.getStringExtra("LoginTaskExtraLoginResultJson"));
                    serviceUrl = resultJson.getString("URL");

                    authCookieName = JsonUtils.getStringOrNull(resultJson, "AuthCookieName");
                    authCookieValue = JsonUtils.getStringOrNull(resultJson, "AuthCookieValue");
                    // serviceUrl is assigned first because setCookies stores the cookie for
                    // getInitialUrl, which returns serviceUrl.
                    setCookies(authCookieName, authCookieValue);

                    sessionCookieName = JsonUtils.getStringOrNull(resultJson, "SessionIdCookieName");
                    sessionCookieValue = JsonUtils.getStringOrNull(resultJson,
                            "SessionIdCookieValue");

                    setCookies(sessionCookieName, sessionCookieValue);
                    loadInitialUrl();
                    return;
                }
                catch (Exception e)
                {
                    Logger.error("Error extracting login result", e);
                }
            }
            else if (result == PfuLoginResult.NoService)
            {
                // NoService (code 10) shows the loading-failed message with its text and does not
                // open the auth plugin.
                setInfoText(getString(R.string.web_view_loading_failed_msg_fmt,
                        getString(result.getMessageResId())));
                return;
            }

            // Reached for every other outcome: WrongUserOrPassword, AccountLocked, Unknown,
            // ParseFailed, an Ok result without data, or an error while reading it.
            launchAuthPlugin();
        }
        else if (requestCode == AUTH_COMPLETION_REQUEST_CODE)
        {
            // RESULT_OK retries the login with whatever credentials are stored now; any other code
            // leaves the fragment.
            if (resultCode == Activity.RESULT_OK)
            {
                loginWithStoredCredentials();
            }
            else
            {
                popBackStackIfNeeded();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PfuPlugin plugin = getPlugin();
        if (plugin != null)
        {
            PfuAuthPlugin auth = findAuthPlugin(plugin);
            if (auth != null)
            {
                this.serviceUri = Uri.parse(auth.getUrl());
                this.authPluginId = auth.getId();
            }

            this.service = plugin.getService();
        }

        // Without an auth plugin there is no login endpoint, so the fragment leaves and skips the
        // rest of onCreate.
        if (serviceUri == null)
        {
            Logger.warn("Unable to extract PFU auth plugin for " + plugin);
            popBackStackIfNeeded();
            return;
        }

        if (savedInstanceState != null)
        {
            // Restored state replaces a new login. Cookies are set only when serviceUrl is also
            // present, because they are stored for that URL.
            serviceUrl = savedInstanceState.getString("se.evrivik.lib.cgi_pfu.WebView.ServiceUri");

            authCookieName = savedInstanceState.getString("se.evrivik.lib.cgi_pfu.WebView.AuthCookieName");
            authCookieValue = savedInstanceState.getString("se.evrivik.lib.cgi_pfu.WebView.AuthCookieValue");
            if (serviceUrl != null && authCookieName != null && authCookieValue != null)
            {
                setCookies(authCookieName, authCookieValue);
            }

            sessionCookieName = savedInstanceState.getString("se.evrivik.lib.cgi_pfu.WebView.SessionCookieName");
            sessionCookieValue = savedInstanceState.getString("se.evrivik.lib.cgi_pfu.WebView.SessionCookieValue");
            if (serviceUrl != null && sessionCookieName != null && sessionCookieValue != null)
            {
                setCookies(sessionCookieName, sessionCookieValue);
            }
        }
        else
        {
            // On a fresh start the login runs in the background, and its result decides what the
            // web view shows.
            loginWithStoredCredentials();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Each value is saved only when set; absent keys read back as null in onCreate.
        if (serviceUrl != null)
        {
            outState.putString("se.evrivik.lib.cgi_pfu.WebView.ServiceUri", serviceUrl);
        }

        if (authCookieName != null)
        {
            outState.putString("se.evrivik.lib.cgi_pfu.WebView.AuthCookieName", authCookieName);
        }

        if (authCookieValue != null)
        {
            outState.putString("se.evrivik.lib.cgi_pfu.WebView.AuthCookieValue", authCookieValue);
        }

        if (sessionCookieName != null)
        {
            outState.putString("se.evrivik.lib.cgi_pfu.WebView.SessionCookieName", sessionCookieName);
        }

        if (sessionCookieValue != null)
        {
            outState.putString("se.evrivik.lib.cgi_pfu.WebView.SessionCookieValue", sessionCookieValue);
        }
    }

    @Override
    protected void restoreWebViewState(Bundle savedInstanceState)
    {
        super.restoreWebViewState(savedInstanceState);

        // If restoring left the web view without a page but a service URL is known, that URL is
        // loaded fresh.
        if (webView.getUrl() == null && getInitialUrl() != null)
        {
            loadInitialUrl();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
                             final Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.cgi_pfu_web_view_fragment, parent, false);
        attachWebView((ViewGroup) v.findViewById(ViewIds.web_container), savedInstanceState);
        return v;
    }

    private PfuAuthPlugin findAuthPlugin(final PfuPlugin plugin)
    {
        // Asks the plugin host for the PfuAuthPlugin tied to this PfuPlugin; onCreate treats null
        // as no auth plugin.
        return MfrApplication.getInstance().getPluginHost().findAuthPlugin(PfuAuthPlugin.class, plugin);
    }

    private void setCookies(final String name, final String value)
    {
        // Both parts are required; a null name or value sets no cookie.
        if (name != null && value != null)
        {
            HttpCookie cookie = new HttpCookie(name, value);
            // Version 0 makes HttpCookie.toString produce the plain name=value form, e.g. name
            // "sid" with value "abc" gives "sid=abc".
            cookie.setVersion(0);

            try
            {
                // Initialises the legacy CookieSyncManager. Any exception is ignored, and
                // CookieManager is used regardless.
                CookieSyncManager.createInstance(getActivity().getApplicationContext());
            }
            catch (Exception e)
            {
                // ignored, the cookie manager is used directly below
            }

            CookieManager.getInstance();
            CookieManager.getInstance().setAcceptCookie(true);

            // The cookie is stored for serviceUrl via getInitialUrl, so it is sent when the web
            // view loads that URL.
            CookieManager.getInstance().setCookie(getInitialUrl(), cookie.toString());
        }
    }

    //----------------------------------------------------------------------------------------------
    private void attachWebView(final ViewGroup parent, final Bundle savedInstanceState)
    {
        // The download listener shares this fragment's navigator and session.
        FileDownloadListener downloadListener = new FileDownloadListener(getNavigator(), session);
        FragmentWebViewClient webViewClient = new FragmentWebViewClient(this);
        FragmentChromeClient chromeClient = new FragmentChromeClient(this);
        super.setupWebView(parent, savedInstanceState, webViewClient, chromeClient, downloadListener);
    }
}

package se.evrivik.lib.cgi.pfu;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.FragmentMarker;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.WebViewFragment;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthRegistry;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * This class implements the PFU web view GUI.
 */
public class PfuWebViewFragment
  extends WebViewFragment<PfuPlugin>
  implements FragmentMarker
{
  private String authPluginId;
  private String postUrl;
  private String serviceName;

  /**
   * Builds the POST data carrying the auth token and the service name.
   *
   * @return Returns the POST data, or null if no auth data is available or
   *         building failed.
   */
  private byte[] buildPostData()
  {
    AuthRegistry authModules =
        MfrApplication.getInstance().getModuleManager();
    AuthData authData = authModules.getAuthData(authPluginId);
    // Without auth data for the plugin the POST data is null.
    if (null != authData)
    {
      try
      {
        JSONObject jObject = new JSONObject();
        jObject.put ("embedded", true);
        jObject.put ("token", authData.getToken());
        jObject.put ("service", serviceName);
        String request = jObject.toString();
        // The JSON is UTF-8 encoded, Base64 without line breaks, then URL-encoded so '+', '/' and
        // '=' survive as a form value; for example 30 JSON bytes give 40 Base64 characters.
        request = "request=" +
                  Uri.encode(Base64.encodeToString(request.getBytes("UTF-8"),
                                                   Base64.NO_WRAP));
        return request.getBytes ("UTF-8");
      }
      catch (Exception ex)
      {
        Logger.warn("Error building request data", ex);
      }
    }
    return null;
  }

  /**
   * Starts a login refresh for the PFU auth plugin.
   */
  final void refreshLogin()
  {
    // The callback reloads the page on completion and leaves the view on cancel.
    PfuWebViewCallback authListener = new PfuWebViewCallback(this);
    MfrApplication application = MfrApplication.getInstance();
    AuthRegistry authModules = application.getModuleManager();
    Plugin plugin = application.getPluginById (authPluginId);
    ArrayList<String> pluginIds = new ArrayList<>();
    pluginIds.add(authPluginId);
    // Registered for this auth plugin id only, before the launch, so the launched login reports to
    // it.
    authModules.registerHandler(authListener, pluginIds);
    Bundle args = new Bundle();
    args.putInt("view_type", 4);
    application.getPluginRegistry().launch(plugin, args);
  }

  @Override
  protected void loadInitialUrl()
  {
    // POST data is rebuilt on each load, so every load carries the current token.
    webView.postUrl(postUrl, buildPostData());
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    PfuPlugin plugin = getPlugin();
    if (null != plugin)
    {
      PfuAuthPlugin pfuPlugin = toAuthPlugin(plugin);
      if (null != pfuPlugin)
        authPluginId = pfuPlugin.getId();
      postUrl = plugin.getUri();
      serviceName = plugin.getService();
    }
    // Also covers a missing plugin; with no auth plugin id no token can be posted, so the fragment
    // leaves at once.
    if (null == authPluginId)
    {
      Logger.error("Unable to extract PFU auth plugin for " + plugin);
      popBackStackIfNeeded();
    }
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View retval =
      inflater.inflate (R.layout.cgi_pfu_web_view_fragment, container, false);

    ViewGroup webContainer = (ViewGroup) retval.findViewById(ViewIds.web_container);
    setupWebView (webContainer, savedInstanceState);

    return retval;
  }

  /**
   * Transforms a PFU plugin into the corresponding PFU authentication plugin.
   *
   * @param plugin The PFU plugin to transform.
   * @return Returns the corresponding authentication plugin or a null if
   *         the PFU plugin could not be transformed.
   */
  private PfuAuthPlugin toAuthPlugin (PfuPlugin plugin)
  {
    return
      MfrApplication.getInstance().getPluginHost()
        .findAuthPlugin(PfuAuthPlugin.class, plugin);
  }

  private void setupWebView (ViewGroup webContainer, Bundle savedInstanceState)
  {
    // This fragment is passed twice: as the owner that handles login refresh and as the fragment
    // for the base web view client.
    PfuWebViewClient viewClient = new PfuWebViewClient(this, this);
    FileDownloadListener fileDownloadListener =
      new FileDownloadListener(getNavigator(), session);
    super.setupWebView
      (webContainer, savedInstanceState, viewClient, new FragmentChromeClient
       (this), fileDownloadListener);
  }
}

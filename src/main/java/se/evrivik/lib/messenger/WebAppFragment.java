/*
 * Shows a web plugin in a WebView. onCreate takes the plugin's inline HTML or URL and its zoom
 * mode, which are returned by getInitialUrl and getZoomControlsMode. onCreateView inflates the
 * layout and wires the WebView with link, chrome and download handlers. requestPermissionsAndRun
 * asks for permissions through a retained fragment and hands the intent to
 * PermissionResultHandler.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.mfr.plugin.WebAppPlugin;

public class WebAppFragment extends WebViewFragment<WebAppPlugin>
{
  private static final int permissionCallPhoneRequestCode
        = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.WebAppFragment.PermissionCallPhone");
  private String webAppUrl;
  private ZoomControlsMode webAppConfig;

  @Override
  protected String getInitialUrl()
  {
    return webAppUrl;
  }

  @Override
  protected ZoomControlsMode getZoomControlsMode()
  {
    return webAppConfig;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    WebAppPlugin plugin = getPlugin();

    // Without a plugin no URL or zoom mode is set, and the fragment asks to leave the back stack.
    if(plugin == null)
    {
      popBackStackIfNeeded();
    }
    else
    {
      // Non-empty getUrl2 text is inlined; for example <b>Hi</b> becomes
      // data:text/html;charset=utf-8,%3Cb%3EHi%3C%2Fb%3E. Otherwise getUrl is used, and a null
      // there becomes the text "null" through String.valueOf.
      String url = plugin.getUrl2();

      // Inline content is loaded as a data URL
      if(!TextUtils.isEmpty(url))
        webAppUrl = "data:text/html;charset=utf-8,"+Uri.encode(url, "UTF-8");
      else
        webAppUrl = String.valueOf(plugin.getUrl());

      webAppConfig = plugin.getVisibility();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.web_app_fragment, container, false);

    setupWebContainer((ViewGroup)view.findViewById(R.id.web_container), savedInstanceState);

    return view;
  }

  private void setupWebContainer(ViewGroup container, Bundle savedInstanceState)
  {
    setupWebView(container, savedInstanceState, new TelLinkWebClient(this, this),
        new FragmentChromeClient(this), new FileDownloadListener(getNavigator(), session));
  }

  /**
   * Every request uses the call-phone request code, whatever permissions are passed; the result
   * and the intent go to PermissionResultHandler.
   */
  void requestPermissionsAndRun(String[] permissions, Intent intent)
  {
    RetainedPermissionFragment sessionHelper =
        RetainedPermissionFragment.getOrCreate(getNavigator().getFragmentManager());

    sessionHelper.requestPermissionsWithOptions(permissions, false, false, permissionCallPhoneRequestCode,
        new PermissionResultHandler(this, sessionHelper, intent));
  }
}

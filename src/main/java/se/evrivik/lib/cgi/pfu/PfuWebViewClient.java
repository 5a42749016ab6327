/*
 * Turns authentication failures reported by the web view into a fresh PFU login by calling the
 * owning fragment's refreshLogin. Any other load error is logged and then passed on to the base
 * client.
 */
package se.evrivik.lib.cgi.pfu;

import android.annotation.TargetApi;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.WebViewFragment;

/**
 * The PFU web views client is responsible for handling URL requests from the
 * web content.
 */
class PfuWebViewClient
  extends WebViewFragment.FragmentWebViewClient
{
  /**
   * Receives the refreshLogin calls; the same fragment is also passed to the base client.
   */
  final PfuWebViewFragment owner;

  PfuWebViewClient(PfuWebViewFragment webView,
                   WebViewFragment fragment)
  {
    super(fragment);
    owner = webView;
  }

  @Override
  public void onReceivedError (WebView view, int errorCode, String msg, String url)
  {
    // A 401 code starts a login refresh instead of the base error handling.
    if (401 == errorCode)
    {
      Logger.debug("Got 401 Unauthorized from server, refreshing login");
      owner.refreshLogin();
    }
    else
    {
      Logger.debug("Error for URL: " + url + "; " + errorCode + " - " + msg );
      super.onReceivedError(view, errorCode, msg, url);
    }
  }

  /**
   * This callback exists only from API level 23 and receives the HTTP response; a 401 status there
   * also starts a refresh.
   */
  @Override
  @TargetApi(23)
  public void onReceivedHttpError (WebView view, WebResourceRequest request,
                                   WebResourceResponse errorResponse)
  {
    if (401 == errorResponse.getStatusCode())
    {
      Logger.debug("Got 401 Unauthorized from server, refreshing login");
      owner.refreshLogin();
    }
    else
    {
      Logger.debug("Error for URL: " + request.getUrl() + "; " +
                 errorResponse.getStatusCode() + " - " +
                 errorResponse.getReasonPhrase() );
      super.onReceivedHttpError(view, request, errorResponse);
    }
  }

  @Override
  public void onReceivedHttpAuthRequest (WebView view,
                                         HttpAuthHandler handler,
                                         String host, String realm)
  {
    // Every HTTP auth challenge starts a login refresh, whatever the host or realm; the handler
    // itself is not used.
    Logger.debug("Got HTTP auth request, refreshing login");
    owner.refreshLogin();
  }
}

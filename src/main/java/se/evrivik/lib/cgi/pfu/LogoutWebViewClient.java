/*
 * Passes the WebView outcome of the logout request to its fragment: a finished page or an HTTP
 * auth challenge counts as success, and a load error counts as failure.
 */
package se.evrivik.lib.cgi.pfu;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class LogoutWebViewClient extends WebViewClient {

  final PfuLogoutFragment owner;

  LogoutWebViewClient(PfuLogoutFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    owner.onLogoutDone(true);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    owner.onLogoutDone(false);
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    owner.onLogoutDone(true);
  }

}

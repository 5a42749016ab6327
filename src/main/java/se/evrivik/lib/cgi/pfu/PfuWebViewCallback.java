package se.evrivik.lib.cgi.pfu;

import se.evrivik.lib.mfr.auth.AuthListener;

/**
 * The PFU web view callback provides the authentication listener used to get
 * authentication information for the PFU request.
 *
 */
class PfuWebViewCallback
  implements AuthListener
{
  final PfuWebViewFragment owner;

  PfuWebViewCallback(PfuWebViewFragment webView)
  {
    owner = webView;
  }

  @Override
  public void onCancelled()
  {
    owner.popBackStackIfNeeded();
  }

  @Override
  public void onCompleted()
  {
    // Reloading rebuilds the POST data, so the page is posted with the refreshed token.
    owner.loadInitialUrl();
  }
}

/*
 * Logs out of the auth plugin by posting a logout request from a WebView and reporting the result
 * through onLogoutDone. The session is fetched in updateInfoColor and the logout URI in onCreate,
 * and cancelAuth needs both. Without a session, cancelAuth reports success without sending any
 * request.
 */
package se.evrivik.lib.cgi.pfu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.LogoutFragment;

public class PfuLogoutFragment extends LogoutFragment<PfuAuthPlugin> {
  private static final int logoutRequest = RequestCodeRegistry.getRequestCode(PfuLogoutFragment.class
                                             .getName() + ".Logout");
  private AuthData        session;
  private Uri  logoutUri;

  /**
   * The form body is "request=" followed by the URL-encoded, unwrapped Base64 of UTF-8 JSON
   * holding embedded, the session token and logout. Returns null if building the body throws.
   */
  private byte[] buildLogoutBody(AuthData session) {
    try {
      JSONObject request = new JSONObject();
      request.put("embedded", true);
      request.put("token", session.getToken());
      request.put("logout", true);
      String requestStr = "request=" + Uri.encode(Base64.encodeToString(request.toString().getBytes("UTF-8"), Base64.NO_WRAP));
      return requestStr.getBytes("UTF-8");
    } catch (Exception e) {
      Logger.error("Error generating logout data", e);
      return null;
    }
  }

  @Override
  protected void cancelAuth() {
    if (session != null) {
      byte[] postData = buildLogoutBody(session);
      // The WebView is not added to any layout here; LogoutWebViewClient reports its page outcome
      // back through onLogoutDone.
      WebView view = new WebView(getContext());
      view.setWebViewClient(new LogoutWebViewClient(this));
      view.postUrl(logoutUri.toString(), postData);
    } else {
      onLogoutDone(true);
    }
  }

  @Override
  protected String getAuthLabel() {
    return getString(R.string.cgi_pfu_auth_logout_header);
  }

  @Override
  protected String getLogoutMessage() {
    return getString(R.string.cgi_pfu_logout_message);
  }

  @Override
  protected void updateInfoColor() {
    super.updateInfoColor();
    session = MfrApplication.getInstance().getModuleManager().getAuthData(authId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RESULT_OK under this code counts as a successful logout, and any other result code counts as
    // a failure.
    if (requestCode == logoutRequest) {
      onLogoutDone(resultCode == Activity.RESULT_OK);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PfuAuthPlugin plugin = getPlugin();
    if (plugin != null) {
      logoutUri = Uri.parse(plugin.getLogoutUri());
    }
  }
}

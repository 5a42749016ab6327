/*
 * Refreshes a stored PFU login without user input, choosing the route by the stored credential
 * type. Username-and-password credentials are sent again to the plugin's login URI by
 * PfuLoginTask. That task's result comes back through onActivityResult under REFRESH_REQUEST_CODE
 * and is mapped to an AuthResult. BankId credentials are reported as invalid straight away, and
 * both of these routes end in handleRefreshResult.
 */
package se.evrivik.lib.cgi.pfu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthResult;
import se.evrivik.lib.mfr.auth.AuthStorage;
import se.evrivik.lib.mfr.auth.RefreshAuthFragment;

/**
 * The PFU refresh authentication fragment implements the security refresh GUI
 * for the PFU plugin.
 */
public class PfuRefreshFragment
  extends RefreshAuthFragment<PfuAuthPlugin>
{
  private static final int REFRESH_REQUEST_CODE =
    RequestCodeRegistry.getRequestCode
      ("se.evrivik.lib.cgi.pfu.PfuRefreshFragment.PfuRefresh");

  private Uri refreshUri;

  /**
   * Loads the stored credentials for the current auth data.
   *
   * @return Returns the loaded credentials.
   */
  private PfuCredentials loadCredentials()
  {
    PfuCredentials creds = new PfuCredentials();
    AuthStorage.loadCredentials(getActivity(), authId, creds);
    return creds;
  }

  @Override
  protected void doRefresh()
  {
    // authId comes from the base class; AuthStorage fills the credentials object from storage.
    PfuCredentials creds = loadCredentials();
    AuthData refreshData;
    switch (creds.getType())
    {
      case UserPassword:
        new PfuLoginTask
          (getNavigator(), authState, false,
           REFRESH_REQUEST_CODE, refreshUri, creds)
          .execute();
        break;

      case BankId:
      case BankIdTest:
        // BankId credentials are not sent again; the refresh is reported at once as invalid
        // credentials, with no error code.
        refreshData = new AuthData (authId);
        AuthResult refreshResult = AuthResult.INVALID_CREDENTIALS;
        String refreshErrorCode = null;
        handleRefreshResult (refreshResult, refreshData, refreshErrorCode);
        break;

      // Other credential types start nothing and report no result.
      default:
        break;
    }
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    if (REFRESH_REQUEST_CODE == requestCode)
    {
      // The raw result code is passed on as text; for example, a resultCode of 3 becomes "3".
      String errorCode = Integer.toString (resultCode);
      // Stays CANCELLED for unmapped statuses and when an Ok reply fails to parse.
      AuthResult refreshResult = AuthResult.CANCELLED;
      AuthData refreshData = new AuthData (authId);
      switch (LoginStatus.fromCode (resultCode))
      {
        case Ok:
          String loginResultJson =
            data.getStringExtra("LoginTaskExtraLoginResultJson");
          try
          {
            JSONObject jLoginResult = new JSONObject (loginResultJson);
            // Fills refreshData from the reply, using the same parsing as PfuLoginFragment.
            PfuLoginFragment.applyLoginResult (refreshData, jLoginResult);
            refreshResult = AuthResult.LOGGED_IN;
          }
          catch (Exception ex)
          {
            Logger.warn("Error parsing login result", ex);
          }
          break;

        case AmbiguousUser:
        case NoService:
        case ParseFailed:
          refreshResult = AuthResult.SERVER_ERROR;
          break;

        case AccountLocked:
        case AuthFailed:
          refreshResult = AuthResult.INVALID_CREDENTIALS;
          break;

        default:
          break;
      }
      handleRefreshResult (refreshResult, refreshData, errorCode);
    }
    else
    {
      super.onActivityResult (requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    PfuAuthPlugin plugin = getPlugin();
    if (null != plugin)
    {
      // Refreshes go to the plugin's login URI; without a plugin, refreshUri stays null.
      refreshUri = Uri.parse(plugin.getLoginUri());
    }
  }
}

/*
 * Login screen for the auth plugin, offering BankID (live or test) and user/password. Saved
 * credentials prefill the fields and pick the method, limited to the methods the plugin or launch
 * arguments enable. User/password login starts PfuLoginTask directly, while BankID first goes
 * through the superclass flow, whose success callback verifies the signature. The task result
 * returns through onActivityResult under loginRequest. An ambiguous-user reply opens
 * SelectUserDialog, whose choice reruns the task with the chosen id; BankID user id, signature and
 * OCSP response survive recreation.
 */
package se.evrivik.lib.cgi.pfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.cgi.bankid.BankIdLoginFragment;
import se.evrivik.lib.cgi.bankid.CertField;
import se.evrivik.lib.cgi.bankid.LoginInput;
import se.evrivik.lib.cgi.pfu.PfuCredentials.CredentialType;
import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthResult;
import se.evrivik.lib.mfr.auth.AuthStorage;
import se.evrivik.lib.mfr.auth.Credentials;

public class PfuLoginFragment extends BankIdLoginFragment<PfuAuthPlugin> {

  /**
   * Lets the user pick one of several customers. The ids and names are parallel arrays and the
   * dialog shows the names, so row i stands for ids[i].
   */
  public static class SelectUserDialog extends DialogFragment {
    private static final String K_USER_IDS = "user_ids";
    private static final String K_USER_NAMES = "user_names";

    final String[] getUserIds() {
      return getArguments().getStringArray(K_USER_IDS);
    }

    private String[] getUserNames() {
      return getArguments().getStringArray(K_USER_NAMES);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      String[] ids = getUserIds();
      String[] names = getUserNames();
      // Needs at least one name and arrays of equal length. Otherwise the target gets
      // RESULT_CANCELED, which onActivityResult turns into a parse-failed error.
      if ((names == null) || (names.length == 0) || (ids == null) || (ids.length != names.length)) {
        Logger.error("Invalid customer data!");
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        return null;
      }
      return new AlertDialog.Builder(getActivity()).setTitle(R.string.cgi_pfu_login_select_user_dialog_title)
                             .setItems(names, new SelectUserClickListener(this))
                             .setNegativeButton(R.string.cancel_button_label,
                                                new CancelClickListener(this)).setCancelable(true).create();
    }

    /**
     * Cancelling sends RESULT_OK with null data, and onActivityResult treats null data as a
     * cancelled login.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
    }

  }

  /**
   * Both codes come from the registry, keyed by class name plus a distinct suffix, so
   * onActivityResult can tell the task result from the dialog result.
   */
  private static final int loginRequest    = RequestCodeRegistry.getRequestCode(PfuLoginFragment.class
                                               .getName() + ".PfuLogin");
  private static final int selectUserRequest    = RequestCodeRegistry.getRequestCode(PfuLoginFragment.class
      .getName() + ".SelectUser");
  /**
   * Set in onCreate: plugin flags first, then overridden by launch arguments.
   */
  private boolean      bankIdEnabled;

  /**
   * Results of the last verified BankID signing. They are saved across recreation and added to
   * every credentials object that getAuthManager builds.
   */
  private String       bankIdOcspResponse;
  private String       bankIdSignature;
  /**
   * User id sent with the login. It is loaded from saved credentials, or set to the Base64 form of
   * the customer picked in the dialog.
   */
  private String       bankIdUserId;
  private Uri authUri;
  private RadioGroup authMethodSelector;
  private CheckBox bankIdAutostartBox;
  /**
   * Current login method. It decides which field group is shown and which path onLoginCompleted
   * takes.
   */
  CredentialType authMethod;

  private View bankIdFields;
  private EditText bankIdLoginField;
  private TextView bankIdLoginLabel;
  private EditText userPwdLoginField;
  private TextView userPwdLoginLabel;
  private EditText userPwdPasswordField;
  private TextView userPwdPasswordLabel;
  private View userPwdFields;

  private boolean userPwdEnabled;

  /**
   * BankID and BankID test share one field group; user/password uses the other.
   */
  final void updateAuthMethodViews() {
    switch (authMethod) {
      case BankId:
      case BankIdTest:
        userPwdFields.setVisibility(View.GONE);
        bankIdFields.setVisibility(View.VISIBLE);
        break;
      case UserPassword:
        bankIdFields.setVisibility(View.GONE);
        userPwdFields.setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }

  }

  @Override
  protected String getAuthLabel() {
    return getString(R.string.cgi_pfu_auth_login_header);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.cgi_pfu_login_fragment;
  }

  /**
   * Restores saved credentials into the form. A stored method that is disabled is switched to the
   * other one: for example, saved UserPassword with user/password off becomes BankIdTest or
   * BankId, depending on useBankIdTest(). The radio group and fields are null-checked, but
   * onCreateView calls this only after finding them.
   */
  @Override
  protected void unregisterReportListener() {
    PfuCredentials auth = new PfuCredentials();
    AuthStorage.loadCredentials(getActivity(), authId, auth);
    authMethod = auth.getType();
    switch (authMethod) {
      case BankId:
      case BankIdTest:
        if (!bankIdEnabled) {
          authMethod = CredentialType.UserPassword;
        }
        break;
      case UserPassword:
        if (!userPwdEnabled) {
          authMethod = useBankIdTest() ? CredentialType.BankIdTest : CredentialType.BankId;
        }
        break;
      default:
        break;
    }
    if (authMethodSelector != null) {
      switch (authMethod) {
        case BankId:
        case BankIdTest:
          authMethodSelector.check(ViewIds.auth_method_bankid);
          break;
        case UserPassword:
          authMethodSelector.check(ViewIds.auth_method_userpwd);
          break;
        default:
          break;
      }
    }
    // Taken from the stored username rather than from any form field.
    bankIdUserId = auth.getUsername();
    if (bankIdLoginField != null) {
      bankIdLoginField.setText(auth.getPersonalNumber());
    }
    if (bankIdAutostartBox != null) {
      bankIdAutostartBox.setChecked(auth.isAutoStart());
    }
    if (userPwdLoginField != null) {
      userPwdLoginField.setText(auth.getUserPasswordUsername());
    }
    if (userPwdPasswordField != null) {
      userPwdPasswordField.setText(auth.getUserPasswordPassword());
    }
  }

  @Override
  protected String getLoginMessage() {
    return getString(R.string.cgi_pfu_login_message);
  }

  @Override
  protected CharSequence getSaveCredentialsLabel() {
    return getString(R.string.cgi_pfu_save_credentials_label);
  }

  /**
   * Lost-password path. It needs a non-empty user id, otherwise it focuses the field and shows a
   * toast; with an id it navigates and passes that id as customer_id.
   */
  @Override
  protected void showSecondaryView() {
    String id = userPwdLoginField.getText().toString();
    if (TextUtils.isEmpty(id)) {
      userPwdLoginField.requestFocus();
      Toast.makeText(getActivity(), R.string.cgi_pfu_lost_password_userid_empty, Toast.LENGTH_SHORT).show();
      return;
    }
    Bundle args = new Bundle();
    args.putInt("view_type", 5);
    args.putString("customer_id", id);
    navigateTo(args);
  }

  /**
   * Rebuilds credentials from the current form. User/password needs both values non-empty before
   * PfuLoginTask starts, and the task result arrives under loginRequest. BankID hands off to the
   * superclass flow, which ends in handleLoginSuccess.
   */
  @Override
  protected void onLoginCompleted() {
    PfuCredentials auth = getAuthManager();
    switch (auth.getType()) {
      case UserPassword:
        if (TextUtils.isEmpty(auth.getUserPasswordUsername())
            || TextUtils.isEmpty(auth.getUserPasswordPassword())) {
          showFinalError(getString(R.string.mfr_auth_login_error_missing_credentials));
          return;
        }
        PfuLoginTask task = new PfuLoginTask(getNavigator(), authState, false, loginRequest, authUri, auth);
        task.execute();
        break;
      case BankId:
      case BankIdTest:
        super.onLoginCompleted();
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PfuAuthPlugin plugin = getPlugin();
    if (plugin != null) {
      authUri = Uri.parse(plugin.getLoginUri());
      bankIdEnabled = plugin.isBankIdEnabled();
      userPwdEnabled = plugin.isUserPwdEnabled();
    }
    // Launch arguments override the plugin flags. PluginOptionClickListener sets one of them to
    // false, so only the chosen method stays enabled.
    Bundle args = getArguments();
    if (args != null) {
      bankIdEnabled = args.getBoolean("bankid_enabled", bankIdEnabled);
      userPwdEnabled = args.getBoolean("userpwd_enabled", userPwdEnabled);
    }

    // Restores the BankID state written by onSaveInstanceState; the keys must match.
    if (savedInstanceState != null) {
      bankIdUserId = savedInstanceState.getString("BankIDUserId");
      bankIdSignature = savedInstanceState.getString("BankIDSignature");
      bankIdOcspResponse = savedInstanceState.getString("BankIDOcspResponse");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Null values are not written, so the matching fields read back as null after recreation.
    if (bankIdUserId != null) {
      outState.putString("BankIDUserId", bankIdUserId);
    }
    if (bankIdSignature != null) {
      outState.putString("BankIDSignature", bankIdSignature);
    }
    if (bankIdOcspResponse != null) {
      outState.putString("BankIDOcspResponse", bankIdOcspResponse);
    }
  }

  /**
   * Also toggles each radio button, so that the method choice and all inputs share the same
   * enabled state.
   */
  @Override
  protected void setFieldsEnabled(boolean enabled) {
    super.setFieldsEnabled(enabled);
    if (authMethodSelector != null) {
      for (int i = 0; i < authMethodSelector.getChildCount(); i++) {
        authMethodSelector.getChildAt(i).setEnabled(enabled);
      }
    }
    if (bankIdLoginField != null) {
      bankIdLoginField.setEnabled(enabled);
    }
    if (bankIdAutostartBox != null) {
      bankIdAutostartBox.setEnabled(enabled);
    }
    if (userPwdLoginField != null) {
      userPwdLoginField.setEnabled(enabled);
    }
    if (userPwdPasswordField != null) {
      userPwdPasswordField.setEnabled(enabled);
    }
  }
  
  /**
   * Copies a successful login reply into the session. The timeout is in seconds: 1800 gives an
   * expiry 1,800,000 ms after now, and a missing or non-positive timeout leaves the expiry unset.
   * A missing token or customernumber becomes null. Every entry of the authorization array is
   * added as an external id.
   */
  static void applyLoginResult(AuthData targetSession, JSONObject json) throws JSONException {
    JSONObject data = json.optJSONObject("userdata");
    if (data != null) {
      targetSession.setUserId(JsonUtils.getStringOrNull(data, "customernumber"));
      long timeout = data.optLong("timeout", -1);
      if (timeout > 0) {
        long expirationTime = System.currentTimeMillis() + timeout * 1000L;
        targetSession.setExpires(new Date(expirationTime));
      }
    }
    targetSession.setToken(JsonUtils.getStringOrNull(json, "token"));
    targetSession.setAutoLoggedOut(false);
    JSONArray authorization = json.optJSONArray("authorization");
    if (authorization != null) {
      for (int i = 0; i < authorization.length(); i++) {
        targetSession.addExternalId(authorization.getString(i));
      }
    }
  }

  /**
   * Builds fresh credentials from the current field contents on every call, so it may only run
   * after onCreateView has found the views. The stored signature and OCSP response are carried
   * along, which keeps them for the rerun after user selection.
   */
  @Override
  protected PfuCredentials getAuthManager() {
    LoginInput bankId = new LoginInput(bankIdLoginField.getText().toString(),
                                                       bankIdAutostartBox.isChecked());
    Credentials userPassword = new Credentials(userPwdLoginField.getText().toString(),
                                                                 userPwdPasswordField.getText().toString());
    PfuCredentials auth = new PfuCredentials(authMethod, bankIdUserId, bankId, userPassword);
    auth.setBankIdSignature(bankIdSignature);
    auth.setOcspResponse(bankIdOcspResponse);
    return auth;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    // The change listener is attached before unregisterReportListener checks a radio button, so
    // that initial selection also reaches it.
    authMethodSelector = (RadioGroup) v.findViewById(ViewIds.auth_method_selector);
    authMethodSelector.setOnCheckedChangeListener(new AuthMethodChangeListener(this));

    bankIdFields = v.findViewById(ViewIds.bankid_fields);
    userPwdFields = v.findViewById(ViewIds.userpwd_fields);

    bankIdLoginLabel = (TextView) v.findViewById(ViewIds.bankid_login_label);
    bankIdLoginLabel.setText(R.string.cgi_bankid_login_label);
    bankIdLoginField = (EditText) v.findViewById(ViewIds.bankid_login_field);
    bankIdLoginField.setHint(R.string.cgi_bankid_login_field_hint);

    bankIdAutostartBox = (CheckBox) v.findViewById(ViewIds.bankid_autostart_box);

    userPwdLoginLabel = (TextView) v.findViewById(ViewIds.userpwd_login_label);
    userPwdLoginLabel.setText(R.string.cgi_pfu_login_label);
    userPwdLoginField = (EditText) v.findViewById(ViewIds.userpwd_login_field);
    userPwdLoginField.setHint(R.string.cgi_pfu_login_field_hint);
    userPwdPasswordLabel = (TextView) v.findViewById(ViewIds.userpwd_password_label);
    userPwdPasswordLabel.setText(R.string.cgi_pfu_password_label);
    userPwdPasswordField = (EditText) v.findViewById(ViewIds.userpwd_password_field);

    TextView lostPassword = (TextView) v.findViewById(ViewIds.userpwd_lost_password_button);
    if (lostPassword != null) {
      lostPassword.setVisibility(isPasswordResetAvailable() ? View.VISIBLE : View.GONE);
      lostPassword.setText(R.string.cgi_pfu_lost_password_label);
      lostPassword.setOnClickListener(new LoginClickListener(this));
    }
    // Must run after all the field lookups above, because it fills those fields.
    unregisterReportListener();

    // With only one method enabled, the selector is hidden and that method is forced. With neither
    // enabled, the method falls to UserPassword.
    if (!bankIdEnabled || !userPwdEnabled) {
      authMethodSelector.setVisibility(View.GONE);
      if (bankIdEnabled) {
        View bankIdLogo = v.findViewById(ViewIds.bankid_logo);
        if (bankIdLogo != null) {
          bankIdLogo.setVisibility(View.VISIBLE);
        }
      }
      authMethod = bankIdEnabled
          ? (useBankIdTest() ? CredentialType.BankIdTest : CredentialType.BankId)
          : CredentialType.UserPassword;
      updateAuthMethodViews();
    }

    return v;
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == loginRequest) {
      AuthResult result = AuthResult.CANCELLED;
      // Unknown reports a server error carrying the raw result code. Statuses other than Ok and
      // AmbiguousUser show the message that belongs to the status.
      LoginStatus status = LoginStatus.fromCode(resultCode);
      switch (status) {
      case Unknown:
        onLoginResult(AuthResult.SERVER_ERROR, null, Integer.toString(resultCode));
        break;
      case Ok:
        // The reply JSON is applied to a new AuthData for this authId. Any parse failure shows a
        // final parse-failed error instead of logging in.
        String loginResultJson = data.getStringExtra("LoginTaskExtraLoginResultJson");
        try {
          JSONObject json = new JSONObject(loginResultJson);
          AuthData session = new AuthData(authId);
          applyLoginResult(session, json);
          onLoginResult(AuthResult.LOGGED_IN, session, null);
        } catch (Exception e) {
          Logger.error("Error parsing login result", e);
          showFinalError(getString(R.string.cgi_pfu_login_error_parse_failed));
        }
        break;
      // The reply lists customers. Each name is Base64 of UTF-8 text; it is decoded and formatted
      // together with its id into the dialog row label.
      case AmbiguousUser:
        showInfo(getString(R.string.cgi_pfu_login_error_ambiguous_user));
        loginResultJson = data.getStringExtra("LoginTaskExtraLoginResultJson");
        try {
          JSONObject json = new JSONObject(loginResultJson);
          JSONObject userdata = json.getJSONObject("userdata");
          JSONArray customers = userdata.getJSONArray("customers");
          String[] ids = new String[customers.length()];
          String[] names = new String[customers.length()];
          for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            ids[i] = customer.getString("id");
            String nameBase64 = customer.getString("name");
            String name = new String(Base64.decode(nameBase64, Base64.NO_WRAP), "UTF-8");
            names[i] = getString(R.string.cgi_pfu_login_select_user_dialog_item_label_fmt, ids[i], name);
          }
          SelectUserDialog dialog = new SelectUserDialog();
          dialog.setTargetFragment(this, selectUserRequest);
          Bundle args = new Bundle();
          args.putStringArray(SelectUserDialog.K_USER_IDS, ids);
          args.putStringArray(SelectUserDialog.K_USER_NAMES, names);
          dialog.setArguments(args);
          // The dialog's result comes back to this fragment under selectUserRequest.
          dialog.show(getActivity().getSupportFragmentManager(), "SelectUserDialog");
        } catch (Exception e) {
          Logger.error("Error parsing ambiguous user data: " + loginResultJson, e);
          showFinalError(getString(R.string.cgi_pfu_login_error_parse_failed));
        }
        break;
      default:
        showFinalError(getString(status.getMessageResId()));
        break;
      }
    } else if (requestCode == selectUserRequest) {
      // Any non-OK result, including the dialog's invalid-data path, ends the login with a
      // parse-failed error.
      if (resultCode != Activity.RESULT_OK) {
        showFinalError(getString(R.string.cgi_pfu_login_error_parse_failed));
        return;
      }
      if (data != null) {
        // The chosen id is Base64-encoded from its UTF-8 bytes into bankIdUserId, where
        // getAuthManager picks it up for the rerun.
        String userName = data.getStringExtra("SelectUserDialog.selectedUserId");
        byte[] bytes;
        try {
          bytes = userName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          Logger.error("UTF-8 not available?!", e);
          bytes = userName.getBytes();
        }
        bankIdUserId = Base64.encodeToString(bytes, Base64.NO_WRAP);
        PfuCredentials credentials = getAuthManager();
        PfuLoginTask task = new PfuLoginTask(getNavigator(), authState, false, loginRequest, authUri,
                                             credentials);
        task.execute();
      } else {
        showFinalError(getString(R.string.mfr_auth_login_cancelled));
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Verifies the signature against the personal number in the form. On success it stores the
   * signature and OCSP response, then starts PfuLoginTask, whose result arrives under
   * loginRequest.
   */
  @Override
  protected void handleLoginSuccess(String signature, String ocspResponse, EnumMap<CertField, String> certData) {
    PfuCredentials credentials = getAuthManager();
    if (verifySignature(credentials.getPersonalNumber(), signature, ocspResponse)) {
      bankIdSignature = signature;
      bankIdOcspResponse = ocspResponse;
      credentials.setBankIdSignature(signature);
      credentials.setOcspResponse(ocspResponse);
      PfuLoginTask task = new PfuLoginTask(getNavigator(), authState, false, loginRequest, authUri,
                                           credentials);
      task.execute();
    } else {
      showFinalError(getString(R.string.cgi_bankid_invalid_authentication));
    }
  }
}

package se.evrivik.lib.mfr.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/** Fragment for logging in to a service. */
public class LoginFragment <T extends AuthPlugin> extends AuthFragment<T>
		implements View.OnFocusChangeListener {
	protected EditText loginField;
	protected EditText passwordField;
	private View loginButton;
	private View cancelButton;
	private TextView lostPasswordButton;
	private CheckBox saveCredentialsBox;

	/**
	 * loginButton and cancelButton must already be found by onCreateView; the lost password button
	 * is optional.
	 */
	private void setupListeners() {
		loginButton.setOnClickListener(new StartLoginClickListener(this));
		cancelButton.setOnClickListener(new CancelClickListener(this));
		if (lostPasswordButton != null) {
			lostPasswordButton.setOnClickListener(new SubmitClickListener(this));
		}
	}

	/**
	 * Get the color to use for error info.
	 *
	 * @return The resource id for the color.
	 */
	@Override
	protected int getErrorColorRes() {
		return R.color.mfr_auth_login_info_error;
	}

	/**
	 * Get the color to use for info.
	 *
	 * @return The resource id for the color.
	 */
	@Override
	protected int getInfoColorRes() {
		return R.color.mfr_auth_login_info;
	}

	/** Get the resource id of the layout used by this fragment. */
	@Override
	protected int getLayoutRes() {
		return R.layout.mfr_auth_login_fragment;
	}

	@Override
	protected void handleCancel() {
		// Only an automatic logout needs special handling; any other cancel uses the default
		// behaviour.
		if (authData == null || !authData.isAutoLoggedOut()) {
			super.handleCancel();
			return;
		}
		if (AuthTestHooks.TEST_MODE) {
			Logger.info("Login cancelled (auto-logged-out), data: " + authData);
		}
		// The flag is cleared before storing, so the stored LOGGED_OUT data no longer marks an
		// automatic logout.
		authData.setAutoLoggedOut(false);
		setAuthResult(AuthResult.LOGGED_OUT, authData, true);
		// ConfirmCallback handles the outcome of the auth check.
		runAuthCheck(new ConfirmCallback(this));
	}

	/**
	 * Get the label for the login field.
	 *
	 * @return The label text.
	 */
	protected CharSequence getLoginLabel() {
		return getString(R.string.mfr_auth_login_label);
	}

	/**
	 * Get the message text to display while performing the login.
	 *
	 * @return The message text.
	 */
	protected String getLoginMessage() {
		return getString(R.string.mfr_auth_login_message);
	}

	/**
	 * Get the label for the lost password button.
	 *
	 * @return The label text.
	 */
	protected CharSequence getLostPasswordLabel() {
		return getText(R.string.mfr_auth_lost_password_label);
	}

	/**
	 * Get the label for the password field.
	 *
	 * @return The label text.
	 */
	protected CharSequence getPasswordLabel() {
		return getString(R.string.mfr_auth_password_label);
	}

	/**
	 * Get the label for the save credentials check box.
	 *
	 * @return The label text.
	 */
	protected CharSequence getSaveCredentialsLabel() {
		return getString(R.string.mfr_auth_save_credentials_label);
	}

	/** Show the lost password view. */
	protected void showSecondaryView() {
		Bundle args = new Bundle();
		// The target view is chosen only by the view_type value in these arguments.
		args.putInt("view_type", 5);
		navigateTo(args);
	}

	/**
	 * Return {@code true} if the lost password button should be shown.
	 *
	 * @return {@code false} if there is no plugin.
	 */
	protected boolean isPasswordResetAvailable() {
		AuthPlugin plugin = getPlugin();
		// Hidden when there is no plugin or the plugin does not require authentication.
		return (plugin != null) && plugin.isAuthRequired();
	}

	/** Show the login progress message. */
	protected void showLoginMessage() {
		showProgress(getLoginMessage());
	}

	/**
	 * Persistently store whether to save credentials and save the credentials of the auth manager, if any.
	 */
	protected void saveCredentials() {
		// The checkbox choice is stored even without an auth manager; credentials themselves are
		// saved only when one exists.
		boolean saveCredentials = isSaveCredentialsChecked();
		AuthStorage.setSaveCredentials(getActivity(), authId, saveCredentials);
		Formatter manager = getAuthManager();
		if (manager != null) {
			AuthStorage.saveCredentials(getActivity(), authId, manager, saveCredentials);
		}
	}

	/**
	 * Return {@code true} if the save credentials box is checked.
	 */
	protected boolean isSaveCredentialsChecked() {
		// A layout without the checkbox counts as unchecked, so credentials are not saved.
		return (saveCredentialsBox != null) && saveCredentialsBox.isChecked();
	}

	/**
	 * Start logging in to the authentication provider.
	 */
	protected final void startLogin() {
		if (AuthTestHooks.TEST_MODE) {
			Logger.info("Login start");
		}
		// Progress is shown and the keyboard hidden before the action runs; LoginCallback receives
		// the result.
		showLoginMessage();
		hideKeyboard();
		// Use callback to handle the result.
		runAuthAction(AuthTestHooks.ServerType.AUTH_PROVIDER, new LoginCallback(this));
	}

	@Override
	protected void setFieldsEnabled(boolean enabled) {
		// Each view may be absent from the layout, so every one is null-checked.
		super.setFieldsEnabled(enabled);
		if (loginField != null) {
			loginField.setEnabled(enabled);
		}
		if (passwordField != null) {
			passwordField.setEnabled(enabled);
		}
		if (loginButton != null) {
			loginButton.setEnabled(enabled);
		}
		if (cancelButton != null) {
			cancelButton.setEnabled(enabled);
		}
		if (lostPasswordButton != null) {
			lostPasswordButton.setEnabled(enabled);
		}
		if (saveCredentialsBox != null) {
			saveCredentialsBox.setEnabled(enabled);
		}
	}

	/** Called when credentials are set to be saved; does nothing by default. */
	protected void unregisterReportListener() {
	}

	/** Show the keyboard when a field gets focus. */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			final InputMethodManager inputMethodManager = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Focusing and showing the keyboard run 100 ms later through ShowKeyboardRunnable, not
			// immediately.
			v.postDelayed(new ShowKeyboardRunnable(this, v, inputMethodManager), 100);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View curLayout = super.onCreateView(inflater, container, savedInstanceState);
		loginField = curLayout.findViewById(MfrViewIds.login_field);
		passwordField = curLayout.findViewById(MfrViewIds.password_field);
		if (passwordField != null) {
			passwordField.setOnFocusChangeListener(this);
		}
		loginButton = curLayout.findViewById(MfrViewIds.login_button);
		cancelButton = curLayout.findViewById(MfrViewIds.cancel_button);
		lostPasswordButton = curLayout.findViewById(MfrViewIds.lost_password_button);
		if (lostPasswordButton != null) {
			lostPasswordButton.setVisibility(isPasswordResetAvailable() ? View.VISIBLE : View.GONE);
			lostPasswordButton.setText(getLostPasswordLabel());
		}
		saveCredentialsBox = curLayout.findViewById(MfrViewIds.save_credentials_box);
		// The stored preference is read even without a checkbox, because it also decides whether
		// unregisterReportListener runs.
		boolean saveCredentials = AuthStorage.shouldSaveCredentials(getActivity(), authId);
		if (saveCredentialsBox != null) {
			saveCredentialsBox.setChecked(saveCredentials);
		}
		if (saveCredentials) {
			unregisterReportListener();
		}
		TextView loginLabel = curLayout.findViewById(MfrViewIds.login_label);
		if (loginLabel != null) {
			loginLabel.setText(getLoginLabel());
		}
		TextView passwordLabel = curLayout.findViewById(MfrViewIds.password_label);
		if (passwordLabel != null) {
			passwordLabel.setText(getPasswordLabel());
		}
		// This uses the checkbox id, so the label is set as the checkbox's own text.
		TextView saveCredentialsLabel = curLayout.findViewById(MfrViewIds.save_credentials_box);
		if (saveCredentialsLabel != null) {
			saveCredentialsLabel.setText(getSaveCredentialsLabel());
		}
		if (loginField != null) {
			loginField.setOnFocusChangeListener(this);
			loginField.setHint(getLoginHint());
			loginField.setInputType(getLoginInputType());
		}

		// Listeners are attached only after every view has been looked up.
		setupListeners();
		// An automatic logout is shown as an error as soon as the view is built.
		if (authData != null && authData.isAutoLoggedOut()) {
			showError(getString(R.string.mfr_auth_auto_logged_out_msg));
		}

		return curLayout;
	}

	/**
	 * Called when the login result is available.
	 *
	 * @param result    The login result.
	 * @param newData   The auth data.
	 * @param errorCode The error code, shown on server errors.
	 */
	protected void onLoginResult(final AuthResult result, AuthData newData, String errorCode) {
		if (AuthTestHooks.TEST_MODE) {
			Logger.info("Login done - " + result + ", data: " + newData + ", errorCode: " + errorCode);
		}
		// LOGGED_OUT is not expected from a login and is only logged; no result is stored.
		switch (result) {
			case INVALID_CREDENTIALS:
				showFinalError(getString(R.string.mfr_auth_login_error_invalid_credentials));
				break;
			case LOGGED_IN:
				// Credentials are saved first; the data starts unverified and is marked verified
				// only after a successful report in handleReport.
				saveCredentials();
				newData.setVerified(false);
				setAuthResult(result, newData, true);
				sendAuthReport();
				break;
			case SERVER_ERROR:
				// The server error code is inserted into the message format.
				showFinalError(getString(R.string.mfr_auth_login_error_fmt, errorCode));
				break;
			case LOGGED_OUT:
				Logger.error("Unexpected login result: " + result);
				break;
			case CANCELLED:
				showFinalError(getString(R.string.mfr_auth_login_cancelled));
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void handleReport(AuthResult result, AuthData data, boolean sendStatus, int statusCode) {
		if (AuthTestHooks.TEST_MODE) {
			Logger.info(
					"Auth report done (login) - " + result + ", data: " + data + ", successful: "
							+ sendStatus + ", errorCode: " + statusCode);
		}
		// data must not be null. An automatic logout skips the normal report handling and
		// verification, and only reloads.
		if (data.isAutoLoggedOut()) {
			// Auto-logged out: skip the report handling and reload.
			startReload();
			return;
		}
		super.handleReport(result, data, sendStatus, statusCode);
		// Only a successfully sent report marks the data verified and stores it again before
		// reloading.
		if (sendStatus) {
			data.setVerified(true);
			setAuthResult(result, data, true);
			startReload();
		}
	}

	/** Get the auth manager whose credentials are saved. */
	protected Formatter getAuthManager() {
		throw null;
	}

	/** Get the hint for the login field. */
	protected CharSequence getLoginHint() {
		return null;
	}

	/** Get the input type for the login field. */
	protected int getLoginInputType() {
		// 1 is InputType.TYPE_CLASS_TEXT: plain text with no variation flags.
		return 1;
	}

	protected void onLoginCompleted() {
		throw null;
	}

	protected String getAuthLabel() {
		throw new AbstractMethodError();
	}
}

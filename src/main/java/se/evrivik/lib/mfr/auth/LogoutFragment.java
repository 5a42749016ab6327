package se.evrivik.lib.mfr.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.AuthPlugin;

/** Fragment for logging out from a service. */
public class LogoutFragment<T extends AuthPlugin> extends AuthFragment<T> {
	private View logoutButton;
	private View cancelButton;
	private CheckBox clearCredentialsBox;

	/**
	 * Both buttons must be in the layout; they are not null-checked.
	 */
	private void setupButtons() {
		logoutButton.setOnClickListener(new LogoutClickListener(this));
		cancelButton.setOnClickListener(new CancelLogoutClickListener(this));
	}

	/**
	 * Get the color to use for error info.
	 *
	 * @return The resource id for the color.
	 */
	@Override
	protected int getErrorColorRes() {
		return R.color.mfr_auth_logout_info_error;
	}

	/**
	 * Get the color to use for info.
	 *
	 * @return The resource id for the color.
	 */
	@Override
	protected int getInfoColorRes() {
		return R.color.mfr_auth_logout_info;
	}

	/** Get the resource id of the layout used by this fragment. */
	@Override
	protected int getLayoutRes() {
		return R.layout.mfr_auth_logout_fragment;
	}

	/**
	 * Called after a successful logout report.
	 */
	protected void cancelAuth() {
		throw null;
	}

	protected String getAuthLabel() {
		throw new AbstractMethodError();
	}

	/**
	 * Get the message to display while performing the logout.
	 *
	 * @return The message text.
	 */
	protected String getLogoutMessage() {
		return getString(R.string.mfr_auth_logout_message);
	}

	/** Show the logout progress message. */
	protected void updateInfoColor() {
		showProgress(getLogoutMessage());
	}

	/**
	 * Return {@code true} if the clear credentials box is checked.
	 */
	protected boolean isClearCredentialsChecked() {
		// A layout without the checkbox counts as unchecked.
		return (clearCredentialsBox != null) && clearCredentialsBox.isChecked();
	}

	/**
	 * Start performing the logout.
	 */
	protected final void startLogout() {
		if (AuthTestHooks.TEST_MODE) {
			Logger.info("Logout start");
		}
		updateInfoColor();
		// Fresh AuthData for this authId is stored as not final; the final result is set only in
		// handleReport after a successful report.
		setAuthResult(AuthResult.LOGGED_OUT, new AuthData(authId), false);
		sendAuthReport();
	}

	/** Store the clear credentials setting and clear the credentials if it is set. */
	protected void storeClearCredentials() {
		boolean clearCredentials = isClearCredentialsChecked();
		AuthStorage.setClearCredentials(getActivity(), authId, clearCredentials);
		// The setting is stored first, and clearCredentials receives the same flag.
		AuthStorage.clearCredentials(getActivity(), authId, clearCredentials);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View curLayout = super.onCreateView(inflater, container, savedInstanceState);
		logoutButton = curLayout.findViewById(MfrViewIds.logout_button);
		cancelButton = curLayout.findViewById(MfrViewIds.cancel_button);
		clearCredentialsBox = curLayout.findViewById(MfrViewIds.clear_credentials_box);
		if (clearCredentialsBox != null) {
			// Checked by default when auth data is stored for this id.
			clearCredentialsBox.setChecked(AuthStorage.hasAuthData(getActivity(), authId));
		}
		setupButtons();
		return curLayout;
	}

	@Override
	protected void setFieldsEnabled(boolean enabled) {
		super.setFieldsEnabled(enabled);
		// These views are used without null checks, so the layout must contain all three.
		logoutButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		clearCredentialsBox.setEnabled(enabled);
	}

	public void onLogoutDone(boolean sendStatus) {
		if (AuthTestHooks.TEST_MODE) {
			Logger.info("Logout done, successful: " + sendStatus);
		}
		// Reloads whether or not the logout report succeeded.
		startReload();
	}

	/** {@inheritDoc} */
	@Override
	protected void handleReport(AuthResult result, AuthData data, boolean sendStatus, int statusCode) {
		if (AuthTestHooks.TEST_MODE) {
			Logger.info(
					"Auth report done (logout) - " + result + ", data: " + data + ", successful: "
							+ sendStatus + ", errorCode: " + statusCode);
		}
		super.handleReport(result, data, sendStatus, statusCode);
		// Only after a successful report are credentials cleared, the result stored as final and
		// cancelAuth called.
		if (sendStatus) {
			storeClearCredentials();
			setAuthResult(result, data, true);
			cancelAuth();
		}
	}
}

/*
 * Shows the start screen offering login and registration, configured by a LoginStartScreenPlugin.
 * onCreate reads the login and register plugin ids and the popup flag, and restores whether the
 * popup was open. onViewCreated then wires the buttons and, when the popup is enabled, embeds the
 * login plugin's fragment in a child container. The listener classes read the package-private
 * fields and call openPlugin and setPopupVisible. popupVisible state is saved from the popup
 * view's real visibility.
 */
package se.evrivik.lib.mfr.auth;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.LoginStartScreenPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/** Displays starting alternatives for login and registration. */
public class LoginStartScreenFragment extends PluginFragment<LoginStartScreenPlugin> {
	/**
	 * Set only in onCreate. It may be null when the plugin is missing.
	 */
	String loginPluginId;
	/**
	 * A null value hides the register button.
	 */
	String registerPluginId;
	/**
	 * Starts from the plugin's setting and is cleared when the popup view, the login plugin or its
	 * fragment cannot be found. The button then launches the plugin directly.
	 */
	boolean popupEnabled;
	/**
	 * Desired popup visibility, restored from saved state and reapplied once the popup is set up.
	 */
	private boolean loginPopupVisible;
	/**
	 * Read by PopupCloseListener, which hides the popup directly without going through
	 * setPopupVisible.
	 */
	View popupView;

	@Override
	public boolean keepsInstance() {
		return true;
	}

	void openPlugin(Plugin plugin) {
		MfrApplication.getInstance().getPluginRegistry().launch(plugin, null);
	}

	/**
	 * Does nothing until setupLoginPopup has found the popup view. A call made before that is
	 * neither stored nor applied.
	 */
	void setPopupVisible(boolean visible) {
		if (popupView != null) {
			loginPopupVisible = visible;
			popupView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setupCancelButton(View view) {
		TextView cancelButton = view.findViewById(MfrViewIds.cancel_button);
		if (cancelButton != null) {
			// Adds the underline flag to the existing paint flags instead of replacing them.
			cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			cancelButton.setOnClickListener(new DismissClickListener(this));
		}
	}

	private void setupLoginButton(View view) {
		Button loginButton = view.findViewById(MfrViewIds.login_button);
		loginButton.setOnClickListener(new LoginButtonListener(this));
	}

	private void setupLoginPopup(View view) {
		popupView = view.findViewById(MfrViewIds.login_popup);
		if (popupView == null) {
			Logger.error("Missing view for login popup!");
			popupEnabled = false;
		} else {
			MfrApplication app = MfrApplication.getInstance();
			Plugin plugin = app.getPluginById(loginPluginId);
			if (plugin == null) {
				Logger.warn("The configured login plugin could not be found: " + loginPluginId);
				popupEnabled = false;
			} else {
				FragmentManager fragmentManager = getChildFragmentManager();
				Fragment f = fragmentManager.findFragmentById(MfrViewIds.login_popup_content);
				// After recreation the child fragment manager may already hold the popup fragment.
				// Looking it up first keeps a second copy from being added.
				if (f == null) {
					// Fragment has not been created, add it now.
					Bundle args = new Bundle();
					// Arguments for the embedded login fragment: its plugin id, view type 0, and
					// the popup marker.
					args.putString("se.evrivik.lib.mfr.PluginId", loginPluginId);
					args.putInt("view_type", 0);
					args.putBoolean("se.evrivik.lib.mfr.auth.Popup", true);
					f = plugin.createFragment(args);
					// Returns before the close button and visibility are set up, so the popup
					// stays in its layout state and popupEnabled is false.
					if (f == null) {
						Logger.error("No popup fragment for plugin: " + loginPluginId);
						popupEnabled = false;
						return;
					}
					f.setArguments(args);
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(MfrViewIds.login_popup_content, f, null);
					transaction.commit();
				}
				View popupCloseButton = view.findViewById(MfrViewIds.login_popup_close);
				if (popupCloseButton != null) {
					popupCloseButton.setOnClickListener(new PopupCloseListener(this));
				}
				// Reapplies the restored visibility. It is false unless saved state said the popup
				// was open.
				setPopupVisible(loginPopupVisible);
			}
		}
	}

	private void setupRegisterButton(View view) {
		TextView registerButton = view.findViewById(MfrViewIds.register_button);
		if (registerPluginId == null) {
			if (registerButton != null) {
				// INVISIBLE rather than GONE keeps the button's space in the layout.
				registerButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (registerButton != null) {
				registerButton.setOnClickListener(new RegisterClickListener(this));
				String text = getString(R.string.mfr_auth_login_start_screen_register_button_text);
				String underlinedText = getString(R.string.mfr_auth_login_start_screen_register_button_underlined_text);
				SpannableString spanString = new SpannableString(text);
				// Only the first occurrence is underlined. For example, with text "Register now"
				// and underlined part "now", offset is 9 and end is 12. If the part is absent, the
				// text is shown plain.
				int offset = text.indexOf(underlinedText);
				if (offset != -1) {
					int end = offset + underlinedText.length();
					spanString.setSpan(new UnderlineSpan(), offset, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				registerButton.setText(spanString);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginStartScreenPlugin plugin = getPlugin();
		// Without a plugin there is no configuration, so the screen is popped and the fields keep
		// their defaults.
		if (plugin == null) {
			popBackStackIfNeeded();
		} else {
			loginPluginId = plugin.getLoginPlugin();
			registerPluginId = plugin.getRegisterPlugin();
			popupEnabled = plugin.isLoginPopup();
			loginPopupVisible = false;
			if (savedInstanceState != null) {
				// The saved value overrides the false default only when the key is present.
				loginPopupVisible = savedInstanceState.getBoolean(
						"se.evrivik.lib.mfr.auth.LoginStartScreen.LoginPopupVisible", loginPopupVisible);
			}
		}
	}

	/** Save the visibility of the login popup. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The view's actual visibility is saved, not loginPopupVisible, because PopupCloseListener
		// hides the view without updating that field.
		if (popupView != null) {
			boolean visible = (popupView.getVisibility() == View.VISIBLE);
			outState.putBoolean("se.evrivik.lib.mfr.auth.LoginStartScreen.LoginPopupVisible", visible);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mfr_auth_login_start_screen, container, false);
	}

	/** {@inheritDoc} Perform initial UI setup. */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupLoginButton(view);
		setupCancelButton(view);
		setupRegisterButton(view);
		// The popup is set up last, and only when enabled. Setup may still clear popupEnabled.
		if (popupEnabled) {
			setupLoginPopup(view);
		}
	}
}

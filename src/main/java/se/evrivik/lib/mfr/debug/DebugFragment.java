package se.evrivik.lib.mfr.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java.net.HttpCookie;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MainActivity;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.PushUtils;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.auth.AuthTestHooks;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

/**
 * Displays different values of interest when developing or testing the Android
 * app. These values include: <ul> <li>The application version.</li> <li>Device
 * push-id.</li> <li>Remote configuration values.</li> <li>Optional testing
 * controls.</li> </ul>
 */
public class DebugFragment extends PluginFragment<DebugPlugin> {
    /** Badge number text input view. */
    EditText badgeNumberInput;

    /**
     * Formats the app name together with its version name and version code.
     *
     * @return The formatted text.
     */
    private String getAppVersionText() {
        String name = getString(R.string.app_name);
        // This placeholder is kept when the package lookup fails.
        String version = "x.x (?)"; //$NON-NLS-1$
        //noinspection ConstantConditions
        try {
            PackageInfo pkgInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            // For example, versionName "2.3" with versionCode 41 gives "2.3 (41)".
            version = pkgInfo.versionName +
                      " (" + pkgInfo.versionCode + ')'; //$NON-NLS-1$
        } catch (PackageManager.NameNotFoundException ignore) {
            // Keep the placeholder version.
        }
        return getString(R.string.mfr_app_version_fmt, name, version);
    }

    /**
     * Returns the mfr name and version number.
     *
     * @return A human readable debug text.
     */
    private String getMfrVersionText() {
        String name = getString(R.string.mfr_name);
        String version = getString(R.string.mfr_version);
        return getString(R.string.mfr_version_fmt, name, version);
    }

    /**
     * Retrieves the push id (token) when push-notifications are enabled.
     *
     * @return The formatted text.
     */
    private String getPushId() {
        String pushId = PushUtils.getPushId(getActivity());
        // A null or empty push id is shown as "-".
        return TextUtils.isEmpty(pushId)
               ? "-" //$NON-NLS-1$
               : pushId;
    }

    /**
     * Creates the message reset listener.
     *
     * @return A new reset listener.
     */
    private View.OnClickListener createResetListener() {
        return new ResetMessagesListener(this);
    }

    /**
     * Creates the raise notification listener.
     *
     * @return A new notification listener.
     */
    private View.OnClickListener createNotificationListener() {
        return new NotificationListener(this);
    }

    /**
     * Creates the auth view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createAuthHeaderListener() {
        // The number is passed on as the "view_type" argument of the child fragment. Each header
        // uses its own value: cookies 2, services 3, preferences 4, cache 5, auth 6, log 7,
        // statistics 8.
        return new HeaderClickListener(
                6, R.string.debug_auth_header);
    }

    /**
     * Creates the cached files view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createCacheHeaderListener() {
        return new HeaderClickListener(
                5, R.string.debug_cache_header);
    }

    /**
     * Creates the cookie view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createCookiesHeaderListener() {
        return new HeaderClickListener(
                2, R.string.debug_cookies_header);
    }

    /**
     * Creates the dialog launcher listener activated when the user clicks on
     * the libraries button.
     *
     * @return A new listener.
     */
    private View.OnClickListener createLibrariesListener() {
        return new LibrariesListener(this);
    }

    /**
     * Creates the log view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createLogHeaderListener() {
        return new HeaderClickListener(
                7, R.string.debug_log_header);
    }

    /**
     * Creates the preferences view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createPreferencesHeaderListener() {
        return new HeaderClickListener(
                4,
                R.string.debug_preferences_header);
    }

    /**
     * Creates the services view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createServicesHeaderListener() {
        return new HeaderClickListener(
                3,
                R.string.debug_services_header);
    }

    /**
     * Creates the statistics view header click listener.
     *
     * @return A new header listener.
     */
    private View.OnClickListener createStatisticsHeaderListener() {
        //noinspection ConstantConditions
        return new HeaderClickListener(
                8,
                R.string.debug_statistics_header);
    }

    /**
     * Returns the value of the DEVICE_TOKEN cookie of the current server.
     *
     * @param application The Android application context.
     * @return The deviceToken.
     */
    private String getDeviceToken(final MfrApplication application) {
        List<HttpCookie> cookies = getCookies(application);
        for (HttpCookie cookie : cookies) {
            // Names match case-insensitively and the first match wins. When no cookie matches, "-"
            // is returned.
            if (cookie.getName().equalsIgnoreCase("DEVICE_TOKEN")) { //$NON-NLS-1$
                return cookie.getValue();
            }
        }
        return"-"; //$NON-NLS-1$
    }

    /**
     * Creates the server change click listener.
     *
     * @param isDebugServer If true the debug server is currently in use.
     * @return The new click listener.
     */
    private View.OnClickListener createServerChangeListener(
            final boolean isDebugServer) {
        return new ServerChangeListener(this, isDebugServer);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //noinspection ConstantConditions
        View view = inflater.inflate(R.layout.debug_fragment, container,
                                     false);
        MfrApplication application = (MfrApplication) getActivity().getApplication();

        // Display build description.
        setTextForId(getMfrVersionText(), MfrViewIds.mfr_version, view);
        setTextForId(getAppVersionText(), MfrViewIds.app_version, view);
        // The release label is shown unconditionally.
        setTextForId(getString(R.string.debug_compile_mode_release),
                     MfrViewIds.compile_mode, view);
        setTextForId(getString(R.string.debug_locale_fmt,
                                 getString(R.string.app_locale),
                                 Locale.getDefault().toString()),
                     MfrViewIds.locale, view);
        setTextForId(application.getServerHost(), MfrViewIds.server_url,
                     view);
        // Optionally add the server control when the live and debug servers
        // differ.
        Button serverButton = view.findViewById(MfrViewIds.server_change_button);
        // This is exact string equality, so a host that differs from the debug URL only by a
        // trailing slash counts as live.
        boolean isDebugServer = application.getServerHost().equals(getString(R.string.mfr_server_base_url_debug));
        // The switch is offered only when the live and debug URLs differ, since switching between
        // equal URLs would change nothing.
        boolean showServerButton = !getString(R.string.mfr_server_base_url).equals(getString(
                R.string.mfr_server_base_url_debug));
        //noinspection ConstantConditions
        serverButton.setVisibility(showServerButton
                                   ? View.VISIBLE
                                   : View.GONE);
        if (showServerButton) {
            serverButton.setOnClickListener(
                    createServerChangeListener(isDebugServer));
            // The label names the server the click switches to, not the current one.
            if (isDebugServer) {
                serverButton.setText(
                        R.string.debug_server_change_to_live);
            } else {
                serverButton.setText(
                        R.string.debug_server_change_to_test);
            }
        }

        setTextForId(application.getClientId(),
                     MfrViewIds.company, view);
        // The push renew button is shown and wired only when push is enabled.
        final boolean turbine = MainActivity.isPushEnabled(getActivity());
        setTextForId(getString(turbine
                                 ? R.string.debug_yes_label
                                 : R.string.debug_no_label),
                     MfrViewIds.push_enabled, view);
        setTextForId(getPushId(), MfrViewIds.push_id, view);

        // Attach renew listener allowing a new push id to be generated for the
        // device.
        Button pushTokenButton = view.findViewById(MfrViewIds.renew_push_token_button);
        //noinspection ConstantConditions
        pushTokenButton.setVisibility(turbine ? View.VISIBLE : View.GONE);
        if (turbine) {
            // The listener writes the renewed id into this same push_id view.
            pushTokenButton.setOnClickListener(
                    createPushRenewListener((TextView) view.findViewById(
                            MfrViewIds.push_id)));
        }
        setTextForId(getDeviceToken(application),
                     MfrViewIds.device_token, view);

        // Setup message area.
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.msg_reset_button)
                .setOnClickListener(createResetListener());
        // Setup notification area.
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.show_notification_button)
                .setOnClickListener(createNotificationListener());
        badgeNumberInput = view.findViewById(MfrViewIds.notification_badge_number);
        // The badge field starts at 100. NotificationListener reads it on every click.
        badgeNumberInput.setText("100"); //$NON-NLS-1$
        // Load the plugin configuration and display the number of available
        // plugin services.
        application.fetchPluginConfig(false,
                                      new ServicesCountCallback(
                                              this, view));

        // Add header click listeners.
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.preferences_button)
                .setOnClickListener(
                        createPreferencesHeaderListener());
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.services_button).setOnClickListener(
                createServicesHeaderListener());
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.cookies_button).setOnClickListener(
                createCookiesHeaderListener());
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.cache_button).setOnClickListener(
                createCacheHeaderListener());
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.log_button).setOnClickListener(
                createLogHeaderListener());
        // Outside TEST_MODE the spinner is never set up and the off label stays visible. The auth
        // list button below is wired in both cases.
        if (AuthTestHooks.TEST_MODE) {
            //noinspection ConstantConditions
            view.findViewById(MfrViewIds.auth_test_off_label)
                    .setVisibility(View.GONE);
            //noinspection ConstantConditions
            view.findViewById(MfrViewIds.auth_test_section)
                    .setVisibility(View.VISIBLE);
            setupAuthSpinner((Spinner) view.findViewById(
                    MfrViewIds.auth_testcase_spinner));
        }
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.auth_list_button).setOnClickListener(
                createAuthHeaderListener());

        // Show statistics section.
        String statsEnabled = getString(application.getStatisticsTracker().isSendingEnabled()
                                      ? R.string.debug_yes_label
                                      : R.string.debug_no_label);
        setTextForId(getString(R.string.debug_statistics_reports_enabled_fmt,
                                 statsEnabled),
                     MfrViewIds.reports_enabled, view);
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.statistics_button).setOnClickListener(
                createStatisticsHeaderListener());

        // Add libraries dialog listener.
        //noinspection ConstantConditions
        view.findViewById(MfrViewIds.libraries_button).setOnClickListener(
                createLibrariesListener());

        return view;
    }

    /**
     * This is package-private because ServicesCountCallback writes the service count through it.
     */
    void setTextForId(String text, int textViewId,
                              View parent) {

        ((TextView) parent.findViewById(textViewId)).setText(text);
    }

    /**
     * Returns a list of all cookies stored in the applications cookie-store.
     *
     * @param application The Android application context.
     * @return The list of cookies.
     */
    private List<HttpCookie> getCookies(final MfrApplication application) {
        // This is the same server-host query as CookiesFragment.getCookies, so both screens see
        // the same system cookies.
        return application.getCookieStore().get(URI.create(application.getServerHost()));
    }

    /**
     * Creates the push id listener.
     *
     * @param view The push id view.
     * @return The listener.
     */
    private View.OnClickListener createPushRenewListener(
            final TextView view) {
        return new PushTokenRenewListener(this, view);
    }

    /**
     * Loads auth-test cases into a spinner view. The spinner is wired up
     * to the {@link AuthTestHooks} facility, which applies the selected
     * test case.
     *
     * @param spinner The view used to select the desired test case.
     */
    private void setupAuthSpinner(
            final Spinner spinner) {
        final List<String> authCases = new ArrayList<>();

        for (AuthTestHooks.TestCase authTest : AuthTestHooks.TestCase.values()) {
            authCases.add(authTest.name());
        }
        final ArrayAdapter<String> authAdapter = new ArrayAdapter<>(
                spinner.getContext(),
                R.layout.debug_spinner_item_multiline,
                authCases);

        authAdapter.setDropDownViewResource(
                R.layout.debug_spinner_dropdown_item_multiline);
        // Wire up the authCases presented in the spinner with the
        // authentication.
        spinner.setAdapter(authAdapter);
        // Each view creation resets the hooks to NoTest, so a case chosen earlier does not survive
        // a rebuilt view.
        AuthTestHooks.applyTestCase(AuthTestHooks.TestCase.NoTest);
        final String initialCase = AuthTestHooks.TestCase.NoTest.name();
        // The listener starts with the case just applied, so the selection callback for the
        // initial item does not apply NoTest a second time.
        spinner.setOnItemSelectedListener(
                new AuthCaseSelectedListener(this, initialCase));
        // Set the initial selection in the spinner.
        spinner.setSelection(authCases.indexOf(initialCase));
    }


    /** Fragment dialog displaying the third party libraries compiled into the app. */
    public static class LibrariesDialog extends DialogFragment {
        /** {@inheritDoc} */
        @SuppressWarnings("ConstantConditions")
        @Override
        public Dialog onCreateDialog(final Bundle savedState) {
            MfrApplication app = (MfrApplication) getActivity().getApplication();
            StringBuilder message = new StringBuilder();
            // Entries are expected as "name:version". For example "a.b.widget:1.4" is shown as
            // "widget 1.4".
            String[] pairs = app.getLibraries();

            if (pairs == null) {
                // A null library list is shown as "-", while an empty array gives an empty
                // message.
                message.append('-');
            } else {
                for (String pair : pairs) {
                    // The split is at the first colon, so any further colons stay in the version.
                    int colonPos = pair.indexOf(':');
                    if (colonPos == -1) {
                        // No version, show name only.
                        message.append(pair);
                        message.append('\n');
                    } else {
                        // Reduce the name to its last dot-separated element,
                        // followed by the full version sequence.
                        String name = pair.substring(0, colonPos);
                        int lastDotPos = name.lastIndexOf('.');
                        // A name without dots is shown whole.
                        if (lastDotPos != -1) {
                            name = name.substring(lastDotPos + 1);
                        }
                        String version = pair.substring(colonPos + 1);
                        message.append(name);
                        message.append(' ');
                        message.append(version);
                        message.append('\n');
                    }
                }
            }

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message.toString())
                    .setNegativeButton(R.string.close_button_label,
                                       null)
                    .setCancelable(true)
                    .create();
        }
    }

    /** Click listener opening the debug child fragment. */
    private class HeaderClickListener implements View.OnClickListener {
        private final int viewType;

        private final int titleId;

        public HeaderClickListener(final int viewType, final int titleId) {
            this.viewType = viewType;
            this.titleId = titleId;
        }

        @Override
        public void onClick(final View source) {
            final Bundle args = new Bundle();

            // These two keys carry the view type and title to the navigation target.
            args.putInt("view_type", viewType);
            args.putString("se.evrivik.lib.mfr.ChildHeaderFragment.Title", getString(titleId));
            navigateTo(args);
        }

    }
}

package se.evrivik.lib.mfr.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.evrivik.lib.common.ConnectivityMonitor;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.TaskHelper;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Abstract base class for fragments handling authentication. It maintains the
 * state of the authentication up and down communicating with the server.
 */
public abstract class AuthFragment<T extends AuthPlugin> extends PluginFragment<T>
{
    /**
     * Starts as CANCELLED on a fresh create and is saved by enum name, so finishAuth() before any
     * setAuthResult() completes as a cancel.
     */
    protected AuthResult authResult;
    protected AuthData authData;
    protected TaskHelper.TaskClientId authState;
    /**
     * Stays null when there is no plugin; getAuthData() then returns null instead of looking it
     * up.
     */
    protected String authId;
    private ConnectivityMonitor networkMonitor;
    private View activityBar;
    private boolean fieldsEnabled = true;
    private TextView infoView;
    private boolean displaysError;
    private String labelText;
    /**
     * Bundle keys for view state saved in onSaveInstanceState() and read back in onViewCreated().
     */
    static private final String StateKeyFieldsEnabled = "se.evrivik.lib.mfr.auth.StateKeyFieldsEnabled";
    static private final String StateKeyActivityBarVisible = "se.evrivik.lib.mfr.auth.StateKeyActivityBarVisible";
    static private final String StateKeyDisplaysError = "se.evrivik.lib.mfr.auth.StateKeyDisplaysError";
    static private final String StateKeyAuthResult = "se.evrivik.lib.mfr.auth.StateKeyAuthResult";
    /**
     * The request codes are taken from the registry under distinct names, so onActivityResult()
     * can tell its two results apart from codes used elsewhere.
     */
    static private final int authReportRequest = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.auth.AuthFragment.AuthReport");
    static private final int reloadPluginsRequest = RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.auth.AuthFragment.ReloadPlugins");

    /**
     * @return The text shown in the auth header label.
     */
    protected abstract String getAuthLabel();

    /**
     * Runs after the fragment leaves the back stack, so no further task results reach it.
     */
    private void unregisterReportListener()
    {
        getNavigator().unregister(authState);
    }

    private AuthRegistry getAuthManager()
    {
        MfrApplication app = (MfrApplication) getActivity().getApplication();
        return app.getModuleManager();
    }

    /**
     * Reports a fresh AuthData holding only the id, not the current authData, so a cancel never
     * carries partial login data.
     */
    private void cancelAuth()
    {
        completeAuth(AuthResult.CANCELLED, new AuthData(authId));
    }

    /**
     * infoView must be non-null; every caller checks it first.
     */
    private void updateInfoColor()
    {
        int colorId;
        if (displaysError)
            colorId = getErrorColorRes();
        else
            colorId = getInfoColorRes();
        infoView.setTextColor(getResources().getColor(colorId));
    }

    protected void onCancelled()
    {
        handleCancel();
    }

    /**
     * Override to control the info text color for errors.
     *
     * @return A color resource id.
     */
    protected int getErrorColorRes()
    {
        return R.color.mfr_auth_info_error;
    }

    /**
     * Override to control the info text color.
     *
     * @return A color resource id.
     */
    protected int getInfoColorRes()
    {
        return R.color.mfr_auth_info;
    }

    /**
     * Hides the activity bar. To be override in sub classes for custom
     * update of visibility
     */
    protected void hideActivityBar()
    {
        // Re-enables the fields, undoing showProgress(); overrides should keep that pairing.
        if (activityBar != null)
            activityBar.setVisibility(View.INVISIBLE);
        setFieldsEnabled(true);
    }

    protected void handleCancel()
    {
        if (AuthTestHooks.TEST_MODE)
        {
            Logger.info("Auth cancelled - " + authResult + ", data: " + authData);
        }
        cancelAuth();
    }

    /**
     * Hides the activity bar and completes the auth with the current result
     * and data.
     */
    protected void finishAuth()
    {
        // The bar is hidden before completeAuth(), because completeAuth() pops the fragment off
        // the back stack.
        hideActivityBar();
        completeAuth(authResult, authData);
    }

    /**
     * Starts the plugin reload process.
     */
    protected void startReload()
    {
        // The outcome comes back through onActivityResult() under reloadPluginsRequest and ends in
        // onReloadDone().
        new PluginReloadTask(reloadPluginsRequest, getNavigator(), authState).execute();
    }

    /**
     * Sends the auth report.
     */
    protected void sendAuthReport()
    {
        if (AuthTestHooks.TEST_MODE)
        {
            Logger.info("Sending auth report - " + authResult + ", data: " + authData);
        }
        // Only LOGGED_IN is reported as a login. Every other result, CANCELLED included, is
        // reported as a logout.
        new ReportAuthTask(authData, authResult == AuthResult.LOGGED_IN, authReportRequest, getNavigator(), authState).execute();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the register() call in onStart(), so results are only delivered while the
        // fragment is started.
        getNavigator().detachFragment(this, authState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For reports, resultCode is RESULT_OK on success and otherwise the HTTP status, or 0 when
        // there was none. It is passed on as the status.
        if (requestCode == authReportRequest)
        {
            boolean success = resultCode == Activity.RESULT_OK;
            handleReport(authResult, authData, success, resultCode);
        }
        else if (requestCode == reloadPluginsRequest)
        {
            onReloadDone(resultCode == Activity.RESULT_OK);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getNavigator().register(this, authState);
    }

    /**
     * Bind the UI views to the given view. It gets the activity bar and info
     * text view. If there are more view in the sub-class it is each sub-class'
     * responsibility (Called base-class last). Must call the base class
     * implementation.
     *
     * @param view The view from the fragment's {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    protected void bindViews(View view)
    {
        activityBar = view.findViewById(R.id.activity_bar);
        infoView = (TextView) view.findViewById(R.id.info);
        if (infoView != null)
        {
            // Keeps the info text across recreation. Its color is rebuilt from displaysError in
            // onViewCreated().
            infoView.setFreezesText(true);
            updateInfoColor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no plugin, authId stays null.
        Plugin plugin = getPlugin();
        if (plugin != null)
        {
            authId = plugin.getId();
        }
        // Read once here, so setLabel() in onCreateView() can use it.
        labelText = getAuthLabel();
        networkMonitor = MfrApplication.getInstance().getConnectivity();
        // Must run before onStart(), which registers under this id.
        authState = getNavigator().restoreClientId(savedInstanceState);
        if (savedInstanceState == null)
        {
            authResult = AuthResult.CANCELLED;
            authData = getAuthManager().getAuthData(authId);
        }
        else
        {
            if (savedInstanceState.containsKey(StateKeyAuthResult))
            {
                // Only names written by onSaveInstanceState() are expected. An unknown name makes
                // valueOf() throw IllegalArgumentException. With the key missing, authResult stays
                // null.
                authResult = AuthResult.valueOf(savedInstanceState.getString(StateKeyAuthResult));
            }
            authData = AuthData.fromBundle(savedInstanceState);
        }
    }

    /**
     * Shows an error text an hides the activity bar
     *
     * @param errorMessage User presentable message
     */
    protected void showFinalError(String errorMessage)
    {
        showError(errorMessage);
        hideActivityBar();
    }

    /**
     * Save common members. Must call base class implementation before the sub-
     * class prepares data to save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreClientId() in onCreate(), so pending task results find this fragment
        // again after recreation.
        getNavigator().saveClientId(outState, authState);
        if (authResult != null)
        {
            outState.putString(StateKeyAuthResult, authResult.name());
        }
        if (authData != null)
        {
            authData.toBundle(outState);
        }
        outState.putBoolean(StateKeyFieldsEnabled, fieldsEnabled);
        // Saved as a plain flag. On restore the bar is either VISIBLE or INVISIBLE, never GONE.
        outState.putBoolean(StateKeyActivityBarVisible, activityBar != null && activityBar.getVisibility() == View.VISIBLE);
        outState.putBoolean(StateKeyDisplaysError, displaysError);
    }

    /**
     * Show miscellaneous information to user. Must call base class
     * implementation.
     *
     * @param msg Message to display
     */
    protected void showInfo(String msg)
    {
        // Without an info view the message is dropped and displaysError keeps its old value.
        if (infoView != null)
        {
            displaysError = false;
            infoView.setText(msg);
            updateInfoColor();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true so the back press is consumed after the cancel is reported.
        handleCancel();
        return true;
    }

    /**
     * Override to handle properly, if needed.
     */
    protected void onReloadDone(boolean success)
    {
        // The success flag is ignored here; the auth completes either way.
        finishAuth();
    }

    /**
     * Stores the enabled state of the input fields.
     *
     * @param enabled set to false to make inputs non responsive.
     */
    protected void setFieldsEnabled(boolean enabled)
    {
        // Only records the flag, which is saved across recreation. Subclasses apply it to their
        // own inputs.
        fieldsEnabled = enabled;
    }

    @Override
    public void popBackStackIfNeeded()
    {
        super.popBackStackIfNeeded();
        unregisterReportListener();
    }

    protected boolean onBackRequested()
    {
        handleCancel();
        return true;
    }

    /**
     * Show general progress with a message.
     *
     * @param msg Progress message
     */
    protected void showProgress(String msg)
    {
        if (activityBar != null)
            activityBar.setVisibility(View.VISIBLE);
        showInfo(msg);
        setFieldsEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setLabel() needs labelText from onCreate(), and the layout must contain auth_label
        // because setLabel() does not check for null.
        View view = inflater.inflate(getLayoutRes(), container, false);
        setLabel(view, R.id.auth_label);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null)
        {
            // bindViews() has already run in onCreateView(), so activityBar and infoView are set
            // when they exist. The defaults match a fresh screen.
            setFieldsEnabled(savedInstanceState.getBoolean(StateKeyFieldsEnabled, true));
            boolean barVisible = savedInstanceState.getBoolean(StateKeyActivityBarVisible, false);
            if (activityBar != null)
            {
                activityBar.setVisibility(barVisible ? View.VISIBLE : View.INVISIBLE);
            }
            displaysError = savedInstanceState.getBoolean(StateKeyDisplaysError, false);
            if (infoView != null)
            {
                updateInfoColor();
            }
        }
    }

    /**
     * Show an error message
     *
     * @param msg Error message
     */
    protected void showError(String msg)
    {
        if (infoView != null)
        {
            displaysError = true;
            infoView.setText(msg);
            updateInfoColor();
        }
    }

    /**
     * Fills the auth header label with the given value.
     *
     * @param view The auth screen layout view
     * @param id Id of the label.
     */
    protected void setLabel(View view, int id)
    {
        final TextView label = (TextView) view.findViewById(id);
        label.setText(labelText);
    }

    protected abstract int getLayoutRes();

    private void completeAuth(final AuthResult result, final AuthData authData)
    {
        // The fragment leaves the back stack and stops listening before the registry runs the
        // completion handler. The authData parameter shadows the field.
        popBackStackIfNeeded();
        if (AuthTestHooks.TEST_MODE)
        {
            Logger.info("Auth complete - " + result + ", data: " + authData);
        }
        getAuthManager().notifyAuthComplete(authData, result);
    }

    /**
     * Set the current auth result. Must be called before
     * {@link #sendAuthReport()} is called.
     *
     * @see AuthResult
     * @param authResult The Result from auth.
     */
    protected void setAuthResult(final AuthResult authResult, final AuthData authData,
                                 boolean notifyListeners)
    {
        // With notifyListeners, the registry stores or removes the data, but only for LOGGED_IN
        // and LOGGED_OUT.
        this.authResult = authResult;
        this.authData = authData;
        if (notifyListeners)
            getAuthManager().onAuthResult(authData, authResult);
    }

    /**
     * Checks the network state and passes it on to the callback.
     *
     * @param callback The callback that will continue login.
     */
    protected void runAuthCheck(final AuthTestHooks.ConnectivityCallback callback)
    {
        runAuthAction(AuthTestHooks.ServerType.MFR_SERVER, callback);
    }

    protected void runAuthAction(AuthTestHooks.ServerType type, final AuthTestHooks.ConnectivityCallback callback)
    {
        // Connectivity is sampled once, before the callback. In test mode the hooks decide what
        // the callback receives.
        final boolean online = networkMonitor.isOnline();
        if (AuthTestHooks.TEST_MODE)
        {
            AuthTestHooks.queryConnectivity(type, online, this, callback);
        }
        else
        {
            callback.onConnectivity(online);
        }
    }

    /**
     * Shows an error if the report did not succeed.
     *
     * @param type The result type. AuthResult.LOGGED_IN or AuthResult.LOGGED_OUT
     * @param status The HTTP status code, or 0 if there was none
     */
    protected void handleReport(AuthResult type, AuthData data, boolean success, int status)
    {
        // Status 0 gets the generic message. Otherwise the status is inserted as text, for example
        // 503 becomes "503", using the login format for LOGGED_IN and the logout format for
        // everything else.
        if (!success)
        {
            String msg;
            if (status == 0)
            {
                msg = getString(R.string.mfr_auth_report_error);
            }
            else if (type == AuthResult.LOGGED_IN)
            {
                msg = getString(R.string.mfr_auth_report_error_login_fmt, Integer.toString(status));
            }
            else
            {
                msg = getString(R.string.mfr_auth_report_error_logout_fmt, Integer.toString(status));
            }
            showFinalError(msg);
        }
    }
}

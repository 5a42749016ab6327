package se.evrivik.lib.mfr.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CountDownLatch;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;

/**
 * Obtains status and connectivity to simulate various test cases in authentication.
 */
public class AuthTestHooks {

    /**
     * Server type.
     */
    public enum ServerType {
        /**
         * Selects which status queue and which connectivity queue a query reads from.
         */
        AUTH_PROVIDER,
        RESOURCE_PROVIDER,
        MFR_SERVER
    }

    /**
     * Status callback.
     */
    public interface StatusCallback {

        /**
         * Status callback.
         *
         * @param status Status code.
         */
        void onStatus(int status);
    }

    /**
     * Connectivity callback.
     */
    public interface ConnectivityCallback {

        /**
         * Connectivity callback.
         *
         * @param connectivity  Current connectivity status.
         */
        void onConnectivity(boolean connectivity);
    }

    /**
     * Test case selector.
     */
    public enum TestCase {

        /**
         * No test case & non interactive mode.
         */
        NoTest,

        /**
         * No test case but in interactive mode.
         */
        Interactive,

        /**
         * No connectivity from login.
         */
        LoginNoConnectivity,

        /**
         * Authentication provider unreachable during login.
         */
        LoginUnreachable,

        /**
         * Authentication provider authorization failed during login.
         */
        LoginUnauthorized,

        /**
         * Authentication provider server error during login.
         */
        LoginServerError,

        /**
         * No connectivity from logout.
         */
        LogoutNoConnectivity,

        /**
         * MFR server unreachable during logout.
         */
        LogoutUnreachable,

        /**
         * MFR server error during logout.
         */
        LogoutServerError,

        /**
         * No connectivity from authentication report.
         */
        AuthReportNoConnectivity,

        /**
         * MFR server unreachable during authentication report.
         */
        AuthReportUnreachable,

        /**
         * MFR server authorization failed during authentication report.
         */
        AuthReportUnauthorized,

        /**
         * MFR server error during authentication report.
         */
        AuthReportServerError,

        /**
         * Resource provider unauthorized.
         */
        ResourceUnauthorized,

        /**
         * Resource provider 2nd call unauthorized.
         */
        ResourceUnauthorized_Second,

        /**
         * Resource provider 3rd call unauthorized.
         */
        ResourceUnauthorized_Third,

        /**
         * Resource provider unauthorized -> refresh no connectivity.
         */
        ResourceUnauthorized_RefreshNoConnectivity,

        /**
         * Resource provider unauthorized -> refresh authentication provider unreachable.
         */
        ResourceUnauthorized_RefreshUnreachable,

        /**
         * Resource provider unauthorized -> refresh authentication provider authorization failed.
         */
        ResourceUnauthorized_RefreshUnauthorized,

        /**
         * Resource provider unauthorized -> refresh authentication provider server error.
         */
        ResourceUnauthorized_RefreshServerError,

        /**
         * Resource provider unauthorized -> authentication report no connectivity.
         */
        ResourceUnauthorized_AuthReportNoConnectivity,

        /**
         * Resource provider unauthorized -> authentication report MFR server unreachable.
         */
        ResourceUnauthorized_AuthReportUnreachable,

        /**
         * Resource provider unauthorized -> authentication report MFR server authorization
         * failed.
         */
        ResourceUnauthorized_AuthReportUnauthorized,

        /**
         * Resource provider unauthorized -> authentication report MFR server error.
         */
        ResourceUnauthorized_AuthReportServerError,

        /**
         * Resource provider unauthorized -> refresh authentication provider unauthorized -> login
         * no connectivity.
         */
        ResourceUnauthorized_RefreshUnauthorized_LoginNoConnectivity,

        /**
         * Resource provider unauthorized -> refresh authentication provider unauthorized -> login
         * then authentication report no connectivity.
         */
        ResourceUnauthorized_RefreshUnauthorized_LoginAuthReportNoConnectivity,

        /**
         * Resource provider unauthorized -> refresh authentication provider unauthorized -> cancel
         * then authentication report no connectivity.
         */
        ResourceUnauthorized_RefreshUnauthorized_CancelAuthReportNoConnectivity,
    }

    /**
     * Test mode.
     */
    public static final boolean TEST_MODE = false;

    // Test data
    private static ArrayList<Integer> authStatuses;
    /**
     * Each queue is first in, first out: every query takes element 0, and an empty queue answers
     * with the caller's default value. The same lists are reached by ServerType through the two
     * EnumMaps.
     */
    private static ArrayList<Integer> resourceStatuses;
    private static ArrayList<Integer> mfrStatuses;
    private static EnumMap<ServerType, ArrayList<Integer>> statusQueues;
    private static ArrayList<Boolean> authConnectivity;
    private static ArrayList<Boolean> resourceConnectivity;
    private static ArrayList<Boolean> mfrConnectivity;
    private static EnumMap<ServerType, ArrayList<Boolean>> connectivityQueues;
    /**
     * In Interactive mode queries are answered through dialogs. Every other case answers only from
     * the queues filled by applyTestCase.
     */
    private static TestCase currentTest = TestCase.NoTest;

    static {
        // Test queues only exist in test mode.
        if (TEST_MODE) {
            authStatuses = new ArrayList<>();
            resourceStatuses = new ArrayList<>();
            mfrStatuses = new ArrayList<>();
            statusQueues = new EnumMap<>(ServerType.class);
            statusQueues.put(ServerType.AUTH_PROVIDER, authStatuses);
            statusQueues.put(ServerType.RESOURCE_PROVIDER, resourceStatuses);
            statusQueues.put(ServerType.MFR_SERVER, mfrStatuses);
            authConnectivity = new ArrayList<>();
            resourceConnectivity = new ArrayList<>();
            mfrConnectivity = new ArrayList<>();
            connectivityQueues = new EnumMap<>(ServerType.class);
            connectivityQueues.put(ServerType.AUTH_PROVIDER, authConnectivity);
            connectivityQueues.put(ServerType.RESOURCE_PROVIDER, resourceConnectivity);
            connectivityQueues.put(ServerType.MFR_SERVER, mfrConnectivity);
        } else {
            // With TEST_MODE false every queue stays null. applyTestCase and the non-interactive
            // query paths dereference these queues, so they require TEST_MODE to be true.
            authStatuses = null;
            resourceStatuses = null;
            mfrStatuses = null;
            statusQueues = null;
            authConnectivity = null;
            resourceConnectivity = null;
            mfrConnectivity = null;
            connectivityQueues = null;
        }
    }

    /**
     * Activates a test case for the current test run.
     *
     * @param testCase  Selected test case.
     */
    public static void applyTestCase(TestCase testCase) {
        // All queues are cleared first so values from a previous test case never carry over. Only
        // the first non-default answers are then queued, and later calls fall back to the callers'
        // defaults.
        Logger.debug("*** Initialize test case: " + testCase);
        currentTest = testCase;

        authStatuses.clear();
        resourceStatuses.clear();
        mfrStatuses.clear();
        authConnectivity.clear();
        resourceConnectivity.clear();
        mfrConnectivity.clear();

        final int OK = 200;
        final int SERVER_ERROR = 500;
        // -1 is not an HTTP code. It is the value these hooks use for an unreachable server, the
        // same value StatusUnreachableListener reports.
        final int SERVER_UNREACHABLE = -1;
        final int UNAUTHORIZED = 401;

        final boolean HAS_CONNECTIVITY = true;
        final boolean NO_CONNECTIVITY = false;

        switch (testCase) {
            // No values are queued, so every query answers with its default. In Interactive mode
            // the dialogs ask instead.
            case NoTest:
            case Interactive:
                break;

            case LoginNoConnectivity:
                authConnectivity.add(NO_CONNECTIVITY);
                break;

            case LoginUnreachable:
                authStatuses.add(SERVER_UNREACHABLE);
                break;

            case LoginUnauthorized:
                authStatuses.add(UNAUTHORIZED);
                break;

            case LoginServerError:
                authStatuses.add(SERVER_ERROR);
                break;

            // Logout and the authentication report share the MFR server queues, so each of these
            // pairs queues identical values.
            case LogoutNoConnectivity:
            case AuthReportNoConnectivity:
                mfrConnectivity.add(NO_CONNECTIVITY);
                break;

            case LogoutUnreachable:
            case AuthReportUnreachable:
                mfrStatuses.add(SERVER_UNREACHABLE);
                break;

            case LogoutServerError:
            case AuthReportServerError:
                mfrStatuses.add(SERVER_ERROR);
                break;

            case AuthReportUnauthorized:
                mfrStatuses.add(UNAUTHORIZED);
                break;

            // The fall-through is deliberate. Third queues OK, OK, 401 and Second queues OK, 401,
            // so the resource call of that number is the first to see 401.
            case ResourceUnauthorized_Third:
                resourceStatuses.add(OK);
                // fall through

            case ResourceUnauthorized_Second:
                resourceStatuses.add(OK);
                // fall through

            case ResourceUnauthorized:
                resourceStatuses.add(UNAUTHORIZED);
                break;

            case ResourceUnauthorized_RefreshNoConnectivity:
                resourceStatuses.add(UNAUTHORIZED);
                authConnectivity.add(NO_CONNECTIVITY);
                break;

            case ResourceUnauthorized_RefreshUnreachable:
                resourceStatuses.add(UNAUTHORIZED);
                authStatuses.add(SERVER_UNREACHABLE);
                break;

            case ResourceUnauthorized_RefreshUnauthorized:
                resourceStatuses.add(UNAUTHORIZED);
                authStatuses.add(UNAUTHORIZED);
                break;

            case ResourceUnauthorized_RefreshServerError:
                resourceStatuses.add(UNAUTHORIZED);
                authStatuses.add(SERVER_ERROR);
                break;

            case ResourceUnauthorized_AuthReportNoConnectivity:
                resourceStatuses.add(UNAUTHORIZED);
                mfrConnectivity.add(NO_CONNECTIVITY);
                break;

            case ResourceUnauthorized_AuthReportUnreachable:
                resourceStatuses.add(UNAUTHORIZED);
                mfrStatuses.add(SERVER_UNREACHABLE);
                break;

            case ResourceUnauthorized_AuthReportUnauthorized:
                resourceStatuses.add(UNAUTHORIZED);
                mfrStatuses.add(UNAUTHORIZED);
                break;

            case ResourceUnauthorized_AuthReportServerError:
                resourceStatuses.add(UNAUTHORIZED);
                mfrStatuses.add(SERVER_ERROR);
                break;

            case ResourceUnauthorized_RefreshUnauthorized_LoginNoConnectivity:
                resourceStatuses.add(UNAUTHORIZED);
                authStatuses.add(UNAUTHORIZED);
                // The first auth provider connectivity query gets true and the second gets false,
                // so only the later login attempt loses connectivity.
                authConnectivity.add(HAS_CONNECTIVITY);
                authConnectivity.add(NO_CONNECTIVITY);
                break;

            // Both cases queue the same values.
            case ResourceUnauthorized_RefreshUnauthorized_LoginAuthReportNoConnectivity:
            case ResourceUnauthorized_RefreshUnauthorized_CancelAuthReportNoConnectivity:
                resourceStatuses.add(UNAUTHORIZED);
                authStatuses.add(UNAUTHORIZED);
                mfrConnectivity.add(NO_CONNECTIVITY);
                break;
        }
    }

    /**
     * Gets the test status code.
     *
     * @param type          Service type.
     * @param defaultValue  Default status value.
     * @param caller        Calling object.
     * @return  Status code.
     */
    public static int getStatus(ServerType type, int defaultValue, Object caller) {
        // This is a blocking wrapper around queryStatus. In non-interactive mode the callback runs
        // before await, so the latch is already open. In interactive mode this thread waits for a
        // dialog button or a cancel, and those run on the main thread, so calling this from the
        // main thread would never return.
        CountDownLatch latch = new CountDownLatch(1);
        LatchStatusCallback callback = new LatchStatusCallback(latch);

        queryStatus(type, defaultValue, caller, callback);

        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.warn("Thread interrupted while waiting for status test value.", e);
        }

        // If interrupted before an answer arrives, this returns the field's initial value 0, not
        // defaultValue.
        return callback.status;
    }

    /**
     * Gets the test status code.
     *
     * @param type          Service type.
     * @param defaultValue  Default status value.
     * @param caller        Calling object.
     * @param callback      Callback for status response.
     */
    public static void queryStatus(ServerType type, int defaultValue, Object caller, StatusCallback callback) {
        // The caller must not be null. Its class name is used only for logging and the dialog
        // title.
        String callerId = caller.getClass().getName();
        // Interactive mode returns right after showing the dialog, and the callback fires later
        // from a button or a cancel.
        if (currentTest == TestCase.Interactive) {
            Bundle args = new Bundle();
            args.putInt("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgDefaultStatus", defaultValue);
            AuthStatusDialog dialog = new AuthStatusDialog();
            dialog.setStatusListener(callback);
            showInteractiveDialog(dialog, type, simpleNameOf(caller), String.valueOf(defaultValue), args);
        } else {
            ArrayList<Integer> queue = statusQueues.get(type);
            if (queue.isEmpty()) {
                Logger.debug("*** Status [" + callerId + "] " + type + " undefined => " + defaultValue);
                callback.onStatus(defaultValue);
            } else {
                // Removing element 0 consumes the answer, so each queued value serves exactly one
                // query, in order.
                int status = queue.remove(0);
                Logger.debug("*** Status [" + callerId + "] " + type + ": " + status);
                callback.onStatus(status);
            }
        }
    }

    /**
     * Gets the test connectivity status.
     *
     * @param type          Service type.
     * @param defaultValue  Default status value.
     * @param caller        Calling object.
     * @param callback      Callback for status response.
     */
    public static void queryConnectivity(ServerType type, boolean defaultValue, Object caller, ConnectivityCallback callback) {
        // Same flow as queryStatus, but the answer is a boolean taken from the connectivity queue
        // or dialog.
        String callerId = caller.getClass().getName();
        if (currentTest == TestCase.Interactive) {
            Bundle args = new Bundle();
            args.putBoolean("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgDefaultConnectivity", defaultValue);
            AuthConnectivityDialog dialog = new AuthConnectivityDialog();
            dialog.setConnectivityListener(callback);
            showInteractiveDialog(dialog, type, simpleNameOf(caller), String.valueOf(defaultValue), args);
        } else {
            ArrayList<Boolean> queue = connectivityQueues.get(type);
            if (queue.isEmpty()) {
                Logger.debug("*** Connectivity [" + callerId + "] " + type + " undefined => " + defaultValue);
                callback.onConnectivity(defaultValue);
            } else {
                boolean status = queue.remove(0);
                Logger.debug("*** Connectivity [" + callerId + "] " + type + ": " + status);
                callback.onConnectivity(status);
            }
        }
    }


    /**
     * Gets the simple class name of the calling object.
     *
     * @param caller  Calling object.
     * @return  Simple name of calling object.
     */
    private static String simpleNameOf(Object caller) {
        // Anonymous classes have an empty simple name. In that case the part after the last dot of
        // the full name is used, so "a.b.Outer$1" gives "Outer$1".
        String simpleName = caller.getClass().getSimpleName();
        if (TextUtils.isEmpty(simpleName)) {
            simpleName = caller.getClass().getName();
            int dotIndex = simpleName.lastIndexOf('.');
            if (dotIndex != -1) {
                simpleName = simpleName.substring(dotIndex + 1);
            }
        }
        return simpleName;
    }

    /**
     * Shows an interactive status or connectivity dialog.
     *
     * @param dialog        Dialog.
     * @param type          Simulated service type.
     * @param callerId      Calling object name.
     * @param defaultValue  Current default value.
     * @param args          Bundle args.
     */
    private static void showInteractiveDialog(AuthDialogBase dialog, ServerType type, String callerId, String defaultValue, Bundle args) {
        // The caller name and type are stored as well as formatted into the text. The dialog and
        // its button listeners log them, and getServerType parses the stored name back with
        // ServerType.valueOf.
        final Context context = MfrApplication.getInstance();
        args.putString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgTitle", context.getString(R.string.mfr_auth_config_interactive_dialog_title_fmt, callerId));
        args.putString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgMessage", context.getString(
                (dialog instanceof AuthConnectivityDialog) ?
                        R.string.mfr_auth_config_interactive_connectivity_dialog_message_fmt :
                        R.string.mfr_auth_config_interactive_status_dialog_message_fmt, callerId, type.name(), defaultValue));
        args.putString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgCaller", callerId);
        args.putString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgServerType", type.name());

        dialog.setArguments(args);
        // This needs an active context with a fragment manager at the moment of the query.
        dialog.show(MfrApplication.getInstance().getActiveContext().getSupportFragmentManager(), null);
    }

    /**
     * Simple latch for handling async status response while requested to get synchronously.
     */
    private static class LatchStatusCallback implements StatusCallback {

        private final CountDownLatch latch;
        private int status;

        public LatchStatusCallback(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onStatus(int status) {
            // The status is written before countDown, so the thread returning from await sees it.
            this.status = status;
            this.latch.countDown();
        }
    }

    /**
     * Auth test dialog base.
     */
    public static class AuthDialogBase extends androidx.fragment.app.DialogFragment {

        /**
         * Gets the calling object name.
         *
         * @return  Calling object name.
         */
        protected String getCaller() {
            // These getters rely on the arguments set in showInteractiveDialog.
            return getArguments().getString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgCaller");
        }

        /**
         * Gets the test message.
         *
         * @return Test message.
         */
        protected String getMessage() {
            return getArguments().getString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgMessage");
        }

        /**
         * Gets the service type.
         *
         * @return  Service type.
         */
        protected ServerType getServerType() {
            return ServerType.valueOf(getArguments().getString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgServerType"));
        }

        /**
         * Gets the test title.
         *
         * @return Test title.
         */
        protected String getTitle() {
            return getArguments().getString("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgTitle");
        }
    }

    /**
     * Status response dialog.
     */
    public static class AuthStatusDialog extends AuthDialogBase {

        /**
         * Package-private so the button listener classes can answer through it. When it is null,
         * answers are only logged.
         */
        StatusCallback statusListener;

        /**
         * Gets the default status.
         *
         * @return Default status.
         */
        private int getDefaultStatus() {
            // Falls back to 200 when the argument is absent.
            return getArguments().getInt("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgDefaultStatus", 200);
        }

        /**
         * Called when creating the dialog.
         *
         * @param savedState  State from previous close.
         * @return  Dialog.
         */
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedState) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getTitle())
                    .setMessage(getMessage())
                    .setPositiveButton(R.string.mfr_auth_config_interactive_status_server_error_button_label,
                            new StatusServerErrorListener(this))
                    .setNegativeButton(R.string.mfr_auth_config_interactive_status_unreachable_button_label,
                            new StatusUnreachableListener(this));

            // AlertDialog holds one positive button, so for the auth and resource providers this
            // replaces the server-error button. Those dialogs offer Unauthorized and Unreachable,
            // while MFR dialogs offer Server error and Unreachable.
            if (getServerType() != ServerType.MFR_SERVER) {
                builder.setPositiveButton(
                        R.string.mfr_auth_config_interactive_status_unauthorized_button_label,
                        new StatusUnauthorizedListener(this));
            }

            android.app.Dialog dialog = builder.create();
            // Back or outside-touch dismissal goes through onCancel, which reports the default
            // status, so a dismissed dialog still answers the waiting query.
            dialog.setCanceledOnTouchOutside(true);
            setCancelable(true);
            return dialog;
        }

        /**
         * Called when the dialog is canceled.
         *
         * @param dialog Dialog.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.debug("*** Status [" + getCaller() + "] " + getServerType() + ": " + getDefaultStatus());
            if (this.statusListener != null) {
                this.statusListener.onStatus(getDefaultStatus());
            }
        }

        /**
         * Sets the status result callback.
         *
         * @param statusListener  Status listener.
         */
        public void setStatusListener(StatusCallback statusListener) {
            this.statusListener = statusListener;
        }
    }

    /**
     * Connectivity test dialog.
     */
    public static class AuthConnectivityDialog extends AuthDialogBase {

        /**
         * Package-private so the connectivity button listeners can answer through it.
         */
        ConnectivityCallback connectivityListener;

        /**
         * Gets the default connectivity.
         *
         * @return Default connectivity.
         */
        private boolean getDefaultConnectivity() {
            // Defaults to connectivity present when the argument is absent.
            return getArguments().getBoolean("se.evrivik.lib.mfr.auth.AuthConfig.FragmentArgDefaultConnectivity", true);
        }

        /**
         * Called when creating the dialog.
         *
         * @param savedState  State from previous close.
         * @return  Dialog.
         */
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedState) {
            android.app.Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getTitle())
                    .setMessage(getMessage())
                    .setPositiveButton(R.string.mfr_auth_config_interactive_default_button_label,
                            new ConnectivityYesListener(this))
                    .setNegativeButton(R.string.mfr_auth_config_interactive_connectivity_no_button_label,
                            new ConnectivityNoListener(this))
                    .create();
            // A dismissed dialog answers with the default connectivity via onCancel.
            dialog.setCanceledOnTouchOutside(true);
            setCancelable(true);
            return dialog;
        }

        /**
         * Called when the dialog is canceled.
         *
         * @param dialog Dialog.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.debug("*** Connectivity [" + getCaller() + "] " + getServerType() + ": " + getDefaultConnectivity());
            if (this.connectivityListener != null) {
                this.connectivityListener.onConnectivity(getDefaultConnectivity());
            }
        }

        /**
         * Sets the connectivity result listener.
         *
         * @param connectivityListener  Connectivity listener.
         */
        public void setConnectivityListener(ConnectivityCallback connectivityListener) {
            this.connectivityListener = connectivityListener;
        }
    }
}

package se.evrivik.lib.messenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;

/**
 * Provides a simple abstraction for managing runtime permissions as well as
 * the UI needed to guide the user if they have permanently denied a
 * permission.
 * <p/>
 * The host implements the {@link PermissionHost} interface; displaying the
 * relevant dialogs and calling upon the callbacks is handled by this class.
 */

public class PermissionDelegate
{
    /**
     * This request code identifies the return from the app settings screen. onActivityResult
     * checks it before the per-request code, so a settings return is never treated as a dialog
     * result.
     */
    private static final int settingsRequestCode =
        RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr" +
        ".PermissionDelegate" + ".AppSettings");
    /**
     * List containing all permissions declared in the app manifest
     */
    private static final List<String> declaredPermissions =
        loadDeclaredPermissions();
    /**
     * The request code for the current request.
     */
    private int requestCode;
    /**
     * The permissions of the current request.
     */
    private String[] permissions;
    /**
     * Determines whether or not the delegate should ask the user to go to
     * the settings screen if the user has permanently denied the requested
     * permissions.
     */
    private boolean showSettingsDialog;
    private final Context context;

    /**
     * Creates a new {@code PermissionDelegate}.
     *
     * @param context The context that will host this delegate.
     */
    public PermissionDelegate(Context context)
    {
        this.context = context;
    }

    private static List<String> loadDeclaredPermissions()
    {
        final List<String> list = new ArrayList<>();
        final Context context = MfrApplication.getInstance()
            .getApplicationContext();
        final PackageManager pm = context.getPackageManager();
        PackageInfo info = null;

        try
        {
            info = pm.getPackageInfo(context.getPackageName(), PackageManager
                .GET_PERMISSIONS);

            // requestedPermissions is null when the manifest requests no permissions, which leaves
            // the list empty.
            if (info != null && info.requestedPermissions != null)
            {
                Collections.addAll(list, info.requestedPermissions);
            }
        }catch (PackageManager.NameNotFoundException oops)
        {
            Logger.error("Error listing declared permissions!", oops);
        }

        return list;
    }

    /**
     * This stores the in-flight request so that a result arriving after recreation can still be
     * matched. restoreState reads the same three keys.
     */
    public void saveState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt
            ("se.evrivik.lib.mfr.PermissionDelegate.RequestCode", requestCode);

        savedInstanceState.putStringArray
            ("se.evrivik.lib.mfr.PermissionDelegate.Permissions", permissions);

        savedInstanceState.putBoolean
            ("se.evrivik.lib.mfr.PermissionDelegate.ShowSettingsDialog",
            showSettingsDialog);
    }

    /* If showRationale and showSettings are both true then either the
     * settings dialog or rationale dialog may appear if the necessary
     * conditions are met for either one.
     */

    /**
     * Requests a set of permissions from the user.
     *
     * @param permissions      The permissions to be requested.
     * @param showRationale    {@code true} if a rationale dialog should
     *                         be shown; {@code false} otherwise.
     * @param showSettings     {@code true} if a settings dialog should be
     *                         shown; {@code false} otherwise.
     * @param requestCode      The request code to be used when requesting
     *                         permissions.
     * @param callbackReceiver The callback receiver.
     */
    public void requestWithDialogs(String[] permissions,
                                   boolean showRationale, boolean showSettings, int requestCode,
                                   PermissionHost callbackReceiver)
    {
        // An undeclared permission is reported as denied straight away. The stored request state
        // is left untouched, so no later result is matched to this call.
        if (!isDeclared(permissions))
        {
            callbackReceiver.onPermissionsDenied(permissions, requestCode);
            return;
        }

        // These are stored before any dialog or system prompt, because every result callback
        // matches on requestCode and reuses permissions.
        this.showSettingsDialog = showSettings;
        this.requestCode = requestCode;
        this.permissions = permissions;

        // The rationale dialog appears only when the caller asked for it and the host says a
        // rationale should be shown for at least one permission. Otherwise the system prompt is
        // requested directly.
        if (shouldShowRationaleDialog(this.permissions, showRationale,
            callbackReceiver))
        {
            showRationaleDialog(this.requestCode, callbackReceiver);
        } else
        {
            callbackReceiver.requestPermissions(this.permissions,
                this.requestCode);
        }
    }

    private static boolean allGranted(int[] grantResults)
    {
        // An empty result array counts as not granted.
        if (grantResults.length < 1)
        {
            return false;
        }

        for (int grantResult : grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers whether or not the permissions have been declared in the
     * app's manifest file.  If {@code permissions} is {@code null}, this
     * method will return {@code true}.
     * <p/>
     * There are situations where the developer may implement an API
     * version check but forget to add the permission the manifest file,
     * which results in an initially successful permissions check on older
     * platforms but on newer platfroms an exception is thrown somewhere
     * down the line. These types of problems can be easily checked for
     * using this method.
     *
     * @param permissions The permissions to answer for.
     * @return {@code true} if all the specified permissions are declared,
     * otherwise {@code false}.
     */
    public boolean isDeclared(String... permissions)
    {
        // An empty array also returns true, because the loop finds nothing missing.
        if (permissions == null)
        {
            return true;
        }

        for (String permission : permissions)
        {
            if (!declaredPermissions.contains(permission))
            {
                return false;
            }
        }
        return true;
    }

    private boolean shouldShowSettingsPrompt(String[] permissions,
                                             boolean showSettings, PermissionHost callbackReceiver)
    {
        return showSettings && isPermanentlyDenied(permissions,
            callbackReceiver);
    }

    public void restoreState(Bundle savedInstanceState)
    {
        // requestCode is reset to -1 even without a bundle. When the bundle is null, permissions
        // and showSettingsDialog keep their current values.
        requestCode = -1;
        if (savedInstanceState != null)
        {
            requestCode = savedInstanceState.getInt
                ("se.evrivik.lib.mfr.PermissionDelegate.RequestCode", -1);

            permissions = savedInstanceState.getStringArray
                ("se.evrivik.lib.mfr.PermissionDelegate.Permissions");

            showSettingsDialog = savedInstanceState.getBoolean
                ("se.evrivik.lib.mfr.PermissionDelegate.ShowSettingsDialog");
        }
    }

    /**
     * Returns a boolean indicating whether or not a permanent denial has
     * occured; the condition is that at least one of the permissions has
     * not been granted and shouldShowRequestPermissionRationale is false
     * for it. Permissions which are already granted will not be evaluated.
     *
     * @param permissions      The permissions to examine
     * @param callbackReceiver A callback receiver that can expose
     *                         {@link PermissionHost#shouldShowRequestPermissionRationale(String)}
     * @return {@code true} if a permanent denial has occured, otherwise false.
     */
    private boolean isPermanentlyDenied(String[] permissions,
                                        PermissionHost callbackReceiver)
    {

        // A null or empty array is never reported as permanently denied.
        if (permissions != null && permissions.length >= 1)
        {
            for (String permission : permissions)
            {
                // Granted permissions are skipped. A denied one counts as permanent only when the
                // host says no rationale should be shown for it.
                if (!isGranted(this.context, permission) && !callbackReceiver
                    .shouldShowRequestPermissionRationale(permission))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void showSettingsDialog(int requestCode, PermissionHost
        callbackReceiver)
    {
        final SettingsDialogFragment dialog = new SettingsDialogFragment();
        final DialogConfig config = new DialogConfig(this.context);

        // The host fills in the config before its bundle becomes the dialog's arguments, so the
        // host's texts override the default resources.
        callbackReceiver.configureSettings(requestCode, config);
        dialog.setArguments(config.getBundle());

        // The request code is passed whether or not there is a target fragment. Without one, the
        // dialogs read it back through getTargetRequestCode and report to the DelegatingActivity.
        dialog.setTargetFragment(callbackReceiver instanceof Fragment ?
            (Fragment) callbackReceiver : null, requestCode);

        dialog.show(callbackReceiver.getHostFragmentManager(), "SettingsDialog");
    }

    public boolean onActivityResult(final int requestCode, int resultCode,
                                    Intent data, PermissionHost callbackReceiver)
    {

        if (requestCode == settingsRequestCode)
        {
            // The result code and data from the settings screen are ignored. The outcome depends
            // only on whether the stored permissions are granted now.
            if (isGranted(this.context, permissions))
            {
                callbackReceiver.onPermissionsGranted(this.permissions,
                    this.requestCode);
            } else
            {
                callbackReceiver.onPermissionsDenied(this.permissions,
                    this.requestCode);
            }

            return true;
        }

        // A match on either code returns true to signal the result was consumed. Any other code
        // returns false.
        if (requestCode == this.requestCode)
        {
            // Result codes sent by the dialogs: 0 requests the permissions,
            // 1 opens the app settings and 2 denies the request.
            if (resultCode == 0)
            {
                callbackReceiver.requestPermissions(this.permissions,
                    this.requestCode);
            } else if (resultCode == 1)
            {
                openAppSettings(callbackReceiver);
            } else if (resultCode == 2)
            {
                callbackReceiver.onPermissionsDenied(this.permissions,
                    this.requestCode);
            } else
            {
                Logger.warn("Unhandled result for current request: "
                    + resultCode);
            }

            return true;
        }

        return false;
    }

    private void openAppSettings(PermissionHost callbackReceiver)
    {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // The "package:" scheme followed by this app's package name opens this app's own details
        // page.
        intent.setData(Uri.parse("package:" + this.context
            .getApplicationContext().getPackageName()));

        callbackReceiver.startActivityForResult(intent, settingsRequestCode);
    }

    public boolean onRequestPermissionsResult(final int requestCode,
                                               final String[] permissions, final int[] grantResults,
                                               PermissionHost callbackReceiver)
    {
        // Results for any other request code are left to the caller, with false returned.
        if (requestCode == this.requestCode)
        {
            if (allGranted(grantResults))
            {
                // The permissions array from the system callback is reported here, not the stored
                // one.
                callbackReceiver.onPermissionsGranted(permissions,
                    this.requestCode);
            } else if (shouldShowSettingsPrompt(permissions, showSettingsDialog,
                callbackReceiver))
            {
                showSettingsDialog(this.requestCode, callbackReceiver);
            } else
            {
                callbackReceiver.onPermissionsDenied(permissions,
                    this.requestCode);
            }

            return true;
        }

        return false;
    }

    /**
     * Checks if the permissions are already available, or initiates a
     * request through
     * {@link PermissionDelegate#requestWithDialogs(String[],
     * boolean, boolean, int, PermissionDelegate.PermissionHost)}
     *
     * @param permissions      The permissions to examine
     * @param showRationale    Whether or not a rationale dialog should be
     *                         shown to the user if necessary
     * @param showSettings     Whether or not a settings dialog should be
     *                         shown to the user if there is a permanent
     *                         denial
     * @param requestCode      The request code to pass to the callback when
     *                         invoked.
     * @param callbackReceiver The callback receiver; must not be null
     * @throws NullPointerException If callbackReceiver is null
     */
    public void checkAndRequest(String[] permissions, boolean showRationale,
                                boolean showSettings, int requestCode, PermissionHost callbackReceiver)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (isDeclared(permissions))
            {
                callbackReceiver.onPermissionsGranted(permissions, requestCode);
            } else
            {
                callbackReceiver.onPermissionsDenied(permissions, requestCode);
            }
        }
        // Versions below Marshmallow gets validations; runtime permissions
        // aren't used in versions below 23.

        else if (isGranted(this.context, permissions))
        {
            callbackReceiver.onPermissionsGranted(permissions, requestCode);
        } else
        {
            requestWithDialogs(permissions, showRationale, showSettings,
                requestCode, callbackReceiver);
        }
    }

    /**
     * Answers whether all of the given permissions are declared and, on
     * Marshmallow and later, granted. Returns {@code true} for a
     * {@code null} or empty array.
     *
     * @param context     The context to check the permissions with.
     * @param permissions The permissions to check.
     */
    public boolean isGranted(Context context, String... permissions)
    {
        if (permissions == null || permissions.length < 1)
        {
            return true;
        }

        if (!isDeclared(permissions))
        {
            return false;
        }

        // Below API 23, declaration in the manifest is enough to count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        // A null context is checked only after the declaration and API checks, so it matters only
        // when a runtime check is needed.
        if (context == null)
        {
            Logger.warn("No context found!");
            return false;
        }

        for (String permission : permissions)
        {
            // Null or empty entries are skipped rather than checked.
            if (permission == null || TextUtils.isEmpty(permission))
            {
                continue;
            }

            if (context.checkSelfPermission(permission) !=
                PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    private boolean shouldShowRationaleDialog(String[] permissions,
                                              boolean showRationale, PermissionHost callbackReceiver)
    {
        return showRationale && anyShouldShowRationale(permissions,
            callbackReceiver);
    }

    private boolean anyShouldShowRationale(String[] permissions,
                                           PermissionHost callbackReceiver)
    {
        // A null or empty array never asks for a rationale.
        if (permissions != null && permissions.length >= 1)
        {
            for (String permission : permissions)
            {
                if (callbackReceiver.shouldShowRequestPermissionRationale
                    (permission))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void showRationaleDialog(int requestCode, PermissionHost
        callbackReceiver)
    {
        final RationaleDialogFragment dialog = new RationaleDialogFragment();
        final DialogConfig config = new DialogConfig(this.context);

        // As with the settings dialog, the host configures the texts before the bundle is
        // attached.
        callbackReceiver.configureRationale(requestCode, config);
        dialog.setArguments(config.getBundle());

        dialog.setTargetFragment(callbackReceiver instanceof Fragment ? (Fragment) callbackReceiver :
            null, requestCode);
        dialog.show(callbackReceiver.getHostFragmentManager(), "RationaleDialog");
    }

    /**
     * Callback receiver for {@link PermissionDelegate} workflows.
     */
    interface PermissionHost
    {
        /**
         * This method is called by {@link PermissionDelegate#checkAndRequest(String[],
         * boolean, boolean, int, PermissionDelegate.PermissionHost)} when all of
         * the specified permissions have been granted, including when they
         * were already granted when the request was initiated.
         * <p/>
         * Before Marshmallow this is called if all of the required
         * permissions have been declared.
         *
         * @param permissions The permissions that have now been granted.
         * @param requestCode The specified request code.
         */
        void onPermissionsGranted(String[] permissions, int requestCode);

        /**
         * This method is called by {@link PermissionDelegate#checkAndRequest(String[],
         * boolean, boolean, int, PermissionDelegate.PermissionHost)} when at least
         * one of the specified permissions has been denied or has not been
         * declared.
         * <p/>
         * Before Marshmallow this is called if one of the required
         * permissions has not been declared.
         *
         * @param permissions The permissions that have now been denied.
         * @param requestCode The specified request code.
         */
        void onPermissionsDenied(String[] permissions, int requestCode);

        /**
         * This method is called by {@link PermissionDelegate} when the rationale
         * dialog needs to be configured before it is shown.
         *
         * @param requestCode The request code.
         * @param config      The config to apply to the dialog.
         */
        void configureRationale(int requestCode,
                                DialogConfig config);

        /**
         * This method is called by {@link PermissionDelegate} when the settings
         * dialog needs to be configured before it is shown.
         *
         * @param requestCode The request code.
         * @param config      The config to apply to the dialog.
         */
        void configureSettings(int requestCode, DialogConfig config);

        /**
         * {@see
         * android.app.Activity#shouldShowRequestPermissionRationale(String)}
         *
         * @param permission The protected action that was denied.
         * @return Whether you should show UI with rationale for requesting
         * a permission
         */
        boolean shouldShowRequestPermissionRationale(String permission);

        /**
         * {@see
         * android.app.Activity#requestPermissions(String[], int)}
         *
         * @param permissions Which permissions to request.
         * @param requestCode Application specific request code to match
         *                    with a result reported to
         *                    {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}.
         */
        void requestPermissions(String[] permissions, int requestCode);

        /**
         * Returns the fragment manager used to show the dialogs.
         */
        androidx.fragment.app.FragmentManager getHostFragmentManager();

        /**
         * {@see android.app.Activity#startActivityForResult(Intent, int)}
         * @param intent The intent to start.
         * @param requestCode The request code.
         */
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Abstract base class containing common functionality for all of the
     * permission-related dialogs.
     */
    static abstract class PermissionDialogFragment extends androidx.fragment.app.DialogFragment
    {
        /**
         * The private constructor means only classes nested in PermissionDelegate can extend this
         * base.
         */
        private PermissionDialogFragment()
        {
        }

        private String resolveDialogString(int id, String optionsBundleKey)
        {
            final Bundle opts = getArguments();
            String value = null;

            if (opts != null)
            {
                value = opts.getString(optionsBundleKey);
            }

            // A missing bundle or key falls back to the resource string. A stored value, even an
            // empty one, wins.
            return value == null ? getString(id) : value;
        }

        /**
         * Returns the message associated with the dialog or the string of
         * the given resource if one wasn't found in the options bundle.
         *
         * @param key The resource key to get a default value from if a
         *            value wasn't found in the bundle.
         * @return The message to be shown
         */
        protected String getMessage(int key)
        {
            return resolveDialogString(key,
                ("se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Message"));
        }

        /**
         * Returns the title associated with the dialog or the string of
         * the given resource if one wasn't found in the options bundle.
         *
         * @param key The resource key to get a default value from if a
         *            value wasn't found in the bundle.
         * @return The title to be shown
         */
        protected String getTitle(int key)
        {
            return resolveDialogString(key, "se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Title");
        }

        /**
         * Safe cast of the associated activity.
         * @return The activity.
         */
        protected DelegatingActivity getPermissionActivity()
        {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            // This returns null when the fragment is not hosted by a DelegatingActivity. Callers
            // then drop the result.
            if (activity != null && activity instanceof DelegatingActivity)
            {
                return (DelegatingActivity) activity;
            }

            Logger.warn("Could not resolve BasePermissionActivity.");
            return null;
        }
    }

    /**
     * Configuration data for permission-related dialogs.
     */
    public static class DialogConfig
    {
        private final Context context;
        private final Bundle args;

        private DialogConfig(Context context)
        {
            this.context = context;
            this.args = new Bundle();
        }

        /**
         * Sets the title text for the dialog.
         *
         * @param title The title text.
         */
        public void setTitle(String title)
        {
            // A null title is ignored, leaving any earlier value, or the default resource if none
            // was set.
            if (title != null)
            {
                this.args.putString("se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Title", title);
            }
        }

        /**
         * Sets the message text for the dialog.
         *
         * @param message The message text.
         */
        public void setMessage(String message)
        {
            if (message != null)
            {
                this.args.putString("se.evrivik.lib.mfr.PermissionDelegate.DialogConfig.Message", message);
            }
        }

        /**
         * Sets the title text resource for the dialog.
         *
         * @param titleResId The title text resource ID.
         */
        public void setTitleRes(int titleResId)
        {
            setTitle(resolveString(titleResId));
        }

        /**
         * Sets the message text resource for the dialog.
         * @param messageResId The message text resource ID.
         */
        public void setMessageRes(int messageResId)
        {
            setMessage(resolveString(messageResId));
        }

        private String resolveString(int resource)
        {
            // Non-positive ids resolve to null, so setTitleRes(0) leaves the title unchanged. A
            // failed lookup also yields null.
            if (resource > 0)
            {
                try
                {
                    return this.context.getString(resource);
                } catch (Exception e)
                {
                    Logger.debug("Permission dialog config string resource not found", e);
                }
            }

            return null;
        }

        private Bundle getBundle()
        {
            return this.args;
        }
    }

    /**
     * Dialog fragment displayed as a rationale before a permission request.
     */
    public static class RationaleDialogFragment extends PermissionDialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final String title = getTitle(R.string.mfr_permission_delegate_rationale_dialog_default_title);
            final String message = getMessage(R.string.mfr_permission_delegate_rationale_dialog_default_message);

            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_button_label, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (getTargetFragment() != null)
                        {
                          // Result code 0 makes onActivityResult request the permissions from the
                          // system.
                          getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
                        } else
                        {
                            final DelegatingActivity activity2 = getPermissionActivity();
                            if (activity2 != null)
                            {
                                activity2.onActivityResult(getTargetRequestCode(), 0, null);
                            }
                        }
                    }
                })
                .create();

            // The back key and outside touches cannot close this dialog, so OK is the only way out
            // and the request always goes ahead.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);

            return dialog;
        }
    }

    /**
     * Dialog fragment displayed as a settings dialog after a permission
     * request was denied.
     */
    public static class SettingsDialogFragment extends PermissionDialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final String title = getTitle(R.string.mfr_permission_delegate_settings_dialog_default_title);
            final String message = getMessage(R.string.mfr_permission_delegate_settings_dialog_default_message);

            return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.mfr_permission_delegate_settings_button_label, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Result code 1 makes onActivityResult open the app settings screen.
                        dismissWithResult(1);
                    }
                })
                .setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Result code 2 makes onActivityResult report the permissions as denied.
                        dismissWithResult(2);
                    }
                })
                .create();
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            // Cancelling by back key or outside touch counts as a denial, the same as the negative
            // button.
            dismissWithResult(2);
        }

        private void dismissWithResult(int resultCode)
        {
            if (getTargetFragment() != null)
            {
                getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
            } else
            {
                final DelegatingActivity activity2 = getPermissionActivity();
                if (activity2 != null)
                {
                    // With neither a target fragment nor a DelegatingActivity, the result is not
                    // delivered.
                    activity2.onActivityResult(getTargetRequestCode(), resultCode, null);
                }
            }
        }
    }
}

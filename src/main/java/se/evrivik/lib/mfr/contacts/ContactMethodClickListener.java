package se.evrivik.lib.mfr.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.RetainedPermissionFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.contacts.ContactItem.ContactMethod;

/**
 * Helper used to interact with one contact information for a contact method (i.e. email or phone) when the user
 * has clicked on it.
 */
public class ContactMethodClickListener implements DialogInterface.OnClickListener
{
    /**
     * The code is taken once per class from the registry under a fixed name. All instances share
     * it, so a permission result can be matched to this request.
     */
    private static final int CALL_PHONE_REQUEST_CODE = RequestCodeRegistry.getRequestCode ("se.evrivik.lib.mfr.contacts.ContactMethodClickListener.CallPhonePermissions");

    private final String        contactName;
    private final ContactMethod method;
    private final String        value;

    /**
     * Creates a new instance
     *
     * @param contactName Name of the contact.
     * @param method      Contact method to handle.
     * @param value       Value of the contact method to handle.
     */
    public ContactMethodClickListener (
            final String contactName,
            final ContactMethod method,
            final String value
                                      )
    {
        super ();
        this.contactName = contactName;
        this.method = method;
        this.value = value;
    }


    @Override
    public void onClick (final DialogInterface dialog,
                         final int which)
    {
        // get helper
        final MfrApplication             app                = MfrApplication.getInstance ();
        final RetainedPermissionFragment permissionFragment = app.getActiveContext ().getSessionHelper ();

        // The helper is not attached yet. Each such click registers a new ContactFragmentCallback,
        // which repeats this click when the helper is created.
        if (!permissionFragment.isAdded ())
        {
            // permission helper not added yet, repeat the click once the fragment manager reports it
            final FragmentManager manager = MfrApplication.getInstance ().getActiveContext ().getSupportFragmentManager ();

            // false limits the callback to fragments held directly by this manager, not nested
            // ones.
            manager.registerFragmentLifecycleCallbacks (new ContactFragmentCallback (this, permissionFragment, dialog, which), false);
        }
        else
        {
            // create permission callback and check permission

            final Activity activity = permissionFragment.getActivity ();

            // create uri
            final Uri uri = method.toUri (value);

            switch (method)
            {
                case PHONE:
                    // The result goes to CallPermissionCallback: a grant calls directly, a denial
                    // opens the dialer.
                    permissionFragment.requestPermission (Manifest.permission.CALL_PHONE,
                                                          false, false,
                                                          CALL_PHONE_REQUEST_CODE, new CallPermissionCallback (this, activity, uri));
                    break;

                case EMAIL:
                    // Email needs no permission and goes straight to ACTION_VIEW.
                    startContactIntent (activity, Intent.ACTION_VIEW, uri);
                    break;
            }
        }
    }

    /**
     * Launches the intent or handles the absence of activity for it.
     *
     * @param activity The activity that will issue the intent and will receive any activity results.
     * @param action   Intent action to launch.
     * @param uri      Uri for launching the contact method.
     */
    final void startContactIntent (final Activity activity,
                                   final String action,
                                   final Uri uri)
    {
        // The activity is null while the helper fragment is not attached to one.
        if (activity == null)
        {
            Logger.error ("Missing base activity when launching new activity.");
            return;
        }

        final Intent intent = new Intent (action, uri);

        final PackageManager packageManager    = activity.getPackageManager ();
        // MATCH_DEFAULT_ONLY matches what startActivity accepts for an implicit intent. Resolving
        // first avoids ActivityNotFoundException when no handler exists.
        final ResolveInfo    resolveInfo       = packageManager.resolveActivity (intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null)
        {
            activity.startActivity (intent);
        }
        else
        {
            // report no activity available
            Logger.warn ("No activity found to handle " + uri + " for contact (" + contactName + ")");

            int msgId = -1;
            switch (method)
            {
                case EMAIL:
                    msgId = R.string.mfr_contacts_email_failed_fmt;
                    break;
                case PHONE:
                    msgId = R.string.mfr_contacts_phone_failed_fmt;
                    break;
            }

            // The toast shows the scheme-specific part, e.g. "tel:12345" shows "12345".
            Toast.makeText (activity, activity.getString (msgId, uri.getEncodedSchemeSpecificPart ()), Toast.LENGTH_LONG).show ();
        }
    }
}

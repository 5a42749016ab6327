package se.evrivik.lib.mfr.contacts;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import se.evrivik.lib.messenger.RetainedPermissionFragment;

/**
 * Repeats a contact method click when a lifecycle event is reported for the permission helper fragment.
 */
class ContactFragmentCallback extends FragmentManager.FragmentLifecycleCallbacks
{
    final ContactMethodClickListener clickListener;
    final RetainedPermissionFragment permissionHelper;
    final DialogInterface            dialogInterface;
    final         int                    which;

    /**
     * Constructs a new instance.
     *
     * @param clickListener    Listener to actually launch the contact method.
     * @param permissionHelper Permission helper fragment to wait for.
     * @param dialogInterface  dialogInterface provided by the dialog itself when the button was clicked.
     * @param which            which provided by the dialog itself when the button was clicked.
     */
    ContactFragmentCallback (final ContactMethodClickListener clickListener,
                             final RetainedPermissionFragment permissionHelper,
                             final DialogInterface dialogInterface,
                             final int which)
    {
        super ();
        this.clickListener = clickListener;
        this.permissionHelper = permissionHelper;
        this.dialogInterface = dialogInterface;
        this.which = which;
    }

    @Override
    public void onFragmentCreated (final FragmentManager manager /* unused */,
                   final Fragment f,
                   final Bundle bundle)
    {
        // Only the helper instance captured at click time replays the click. Other fragments
        // created in the same manager are ignored.
        if (f == permissionHelper)
        {
            // The click is repeated with the same dialog and which that the dialog first reported.
            clickListener.onClick (dialogInterface, which);
        }
    }
}

package se.evrivik.lib.mfr.contacts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import se.evrivik.lib.messenger.RetainedPermissionFragment;

/**
 * Launches a call when the permission has been granted, or the dialer otherwise.
 */
class CallPermissionCallback extends RetainedPermissionFragment.NoOpPermissionCallback
{
    final Activity                   activity;
    final ContactMethodClickListener clickListener;
    final Uri                        uri;

    /**
     * Constructs a new instance.
     *
     * @param clickListener Listener to actually launch the contact method.
     * @param activity      Activity used to launch the intent.
     * @param uri           Uri for launching the contact method.
     */
    CallPermissionCallback (final ContactMethodClickListener clickListener,
                            final Activity activity,
                            final Uri uri)
    {
        super ();
        this.clickListener = clickListener;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onPermissionsGranted (final String[] permissions,
                                         final int requestCode)
    {
        // Permission granted: ACTION_CALL places the call at once, which needs CALL_PHONE.
        clickListener.startContactIntent (activity, Intent.ACTION_CALL, uri);
    }

    @Override
    public void onPermissionsDenied (final String[] permissions,
                                        final int requestCode)
    {
        // Permission denied: ACTION_DIAL only opens the dialer with the number filled in. It needs
        // no permission, so the user can still call by hand.
        clickListener.startContactIntent (activity, Intent.ACTION_DIAL, uri);
    }
}

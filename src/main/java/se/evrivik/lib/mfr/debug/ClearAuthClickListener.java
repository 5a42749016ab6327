/*
 * Handles the Clear button on the authentication debug screen. It resets every stored
 * authentication through the application's module manager and shows a short toast. It then reloads
 * the owning fragment's list.
 */
package se.evrivik.lib.mfr.debug;

import android.view.View;
import android.widget.Toast;

import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.R;

class ClearAuthClickListener implements View.OnClickListener {

    final DebugAuthFragment fragment;


    ClearAuthClickListener(DebugAuthFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * Clear all stored authentications and update the list.
     */
    @Override
    public void onClick(View v) {

        // The cast requires the running application to be an MfrApplication, otherwise it throws
        // ClassCastException.
        MfrApplication application = (MfrApplication) fragment.getActivity().getApplication();

        application.getModuleManager().resetAllAuth();

        Toast.makeText(v.getContext(), R.string.debug_auth_cleared_msg, Toast.LENGTH_SHORT).show();

        // Reloading after the reset keeps the list from showing entries that no longer exist.
        fragment.refreshAuthList();
    }
}

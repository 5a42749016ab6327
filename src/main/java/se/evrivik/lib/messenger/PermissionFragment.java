/*
 * Fragment base that hands permission work to a PermissionDelegate made in onCreate. Permission
 * results and activity results go to the delegate first and reach the superclass only when it
 * returns false, and the delegate's state is saved and restored with the fragment. Every request
 * helper ends in checkAndRequest with rationale and settings flags, and the dialog and outcome
 * hooks are empty for subclasses to override.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class PermissionFragment extends Fragment implements PermissionDelegate.PermissionHost {
    /**
     * Null until onCreate; each method below uses it and so needs onCreate to have run.
     */
    private PermissionDelegate permissions;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.permissions.onActivityResult(requestCode, resultCode, data, this)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final boolean hasPermissions(String... permissions) {
        return this.permissions.isDeclared(permissions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.permissions = new PermissionDelegate(getContext());
        // savedInstanceState is null on a first start and holds the delegate's saved state after
        // recreation.
        this.permissions.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.permissions.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public androidx.fragment.app.FragmentManager getHostFragmentManager() {
        // Returns the manager this fragment is attached to, which can be null while it is
        // detached.
        return getFragmentManager();
    }

    public final void requestPermissionsWithoutDialogs(String[] permissions, int requestCode) {
        // Both dialog flags are false, so no rationale or settings dialog is requested.
        requestPermissionsWithOptions(permissions, false, false, requestCode);
    }

    public final boolean checkPermissions(String... permissions) {
        return this.permissions.isGranted(getContext(), permissions);
    }

    public final void requestPermission(String permission, boolean rationale, boolean settings, int requestCode) {
        // Wraps the single permission in a one-element array.
        requestPermissionsWithOptions(new String[]{permission}, rationale, settings, requestCode);
    }

    public final void requestPermissionsWithOptions(String[] permissions, boolean showRationale, boolean showSettings, int requestCode) {
        this.permissions.checkAndRequest(permissions, showRationale, showSettings, requestCode, this);
    }

    @Override
    public void configureRationale(int requestCode, PermissionDelegate.DialogConfig config) {
    }

    @Override
    public void onPermissionsGranted(String[] permissions, int requestCode) {
    }

    @Override
    public void configureSettings(int requestCode, PermissionDelegate.DialogConfig config) {
    }

    @Override
    public void onPermissionsDenied(String[] permissions, int requestCode) {
    }
}

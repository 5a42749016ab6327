package se.evrivik.lib.messenger;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.i;

public abstract class PermissionFragment extends i implements PermissionDelegate.PermissionHost {
    private PermissionDelegate permissions;

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        if (!this.permissions.onActivityResult(requestCode, resultCode, data, this)) {
            super.a(requestCode, resultCode, data);
        }
    }

    public final boolean hasPermissions(String... permissions) {
        return this.permissions.isDeclared(permissions);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        this.permissions = new PermissionDelegate(p());
        this.permissions.restoreState(savedInstanceState);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        this.permissions.saveState(outState);
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        if (!this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)) {
            super.a(requestCode, permissions, grantResults);
        }
    }

    @Override
    public androidx.fragment.app.p getFragmentManager() {
        return u();
    }

    public final void requestPermissionsWithoutDialogs(String[] permissions, int requestCode) {
        requestPermissionsWithOptions(permissions, false, false, requestCode);
    }

    public final boolean checkPermissions(String... permissions) {
        return this.permissions.isGranted(p(), permissions);
    }

    public final void requestPermission(String permission, boolean rationale, boolean settings, int requestCode) {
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

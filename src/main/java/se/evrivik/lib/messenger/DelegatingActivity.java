/*
 * Base activity that passes runtime-permission replies and activity results through a
 * PermissionDelegate. Each reply goes to the delegate first and reaches the default handler only
 * when the delegate reports it unhandled. The delegate's state is saved and restored together with
 * the activity's own instance state. The activity also acts as the delegate's host by supplying
 * its support fragment manager, and it leaves the rationale, settings, granted and denied hooks
 * empty for subclasses.
 */
package se.evrivik.lib.messenger;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

public class DelegatingActivity extends AppCompatActivity implements PermissionDelegate.PermissionHost
{
	private PermissionDelegate permissionHelper;

	@Override
	public FragmentManager getHostFragmentManager()
	{
		return getSupportFragmentManager();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!permissionHelper.onActivityResult(requestCode, resultCode, data, this))
		{
			// Delegate has not handled this reply. We perform no additional handling, just late
			// to the default handler.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Empty by default, so the config passed in is returned unchanged; subclasses override this to
	 * customise the rationale dialog for a request code.
	 */
	@Override
	public void configureRationale(int requestCode, PermissionDelegate.DialogConfig config)
	{
	}

	@Override
	public void configureSettings(int requestCode, PermissionDelegate.DialogConfig config)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The delegate exists only from here on. onActivityResult, onRequestPermissionsResult and
		// the state callbacks all depend on onCreate having run first.
		permissionHelper = new PermissionDelegate(this);
	}

	@Override
	public void onPermissionsGranted(String[] perms, int code)
	{
	}

	@Override
	public void onPermissionsDenied(String[] perms, int code)
	{
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this))
		{
			// Delegate has not handled this reply. We perform no additional handling, just late
			// to the default handler.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instance)
	{
		super.onRestoreInstanceState(instance);
		permissionHelper.restoreState(instance);
	}

	@Override
	protected void onSaveInstanceState(Bundle instance)
	{
		super.onSaveInstanceState(instance);
		// Super saves first, then the delegate writes its own entries into the same bundle that
		// onRestoreInstanceState later reads back.
		permissionHelper.saveState(instance);
	}
}

/*
 * Wraps one PluginLauncher.launch call with its plugin, arguments and target fragment, so the
 * launch can be replayed later by calling run, passing them back unchanged.
 */
package se.evrivik.lib.mfr.plugin;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

class LaunchRunnable implements Runnable {
	final PluginLauncher launcher;
	final Plugin plugin;
	final Bundle arguments;
	final Fragment fragment;

	LaunchRunnable(PluginLauncher launcher, Plugin plugin, Bundle argsForPlugin, Fragment fragment) {
		this.launcher = launcher;
		this.plugin = plugin;
		this.arguments = argsForPlugin;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		launcher.launch(plugin, arguments, fragment);
	}
}

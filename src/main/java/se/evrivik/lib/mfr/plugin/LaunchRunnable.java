package se.evrivik.lib.mfr.plugin;

import android.os.Bundle;

import androidx.fragment.app.i;

class LaunchRunnable implements Runnable {
	final PluginLauncher launcher;
	final Plugin plugin;
	final Bundle arguments;
	final i fragment;

	LaunchRunnable(PluginLauncher launcher, Plugin plugin, Bundle argsForPlugin, i fragment) {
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

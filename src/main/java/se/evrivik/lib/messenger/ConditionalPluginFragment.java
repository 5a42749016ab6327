/*
 * Plugin fragment that always consumes back presses and pops itself only when shouldPopOnResume
 * allows; shouldPop runs the same logic and so returns true.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.mfr.plugin.Plugin;

public abstract class ConditionalPluginFragment<T extends Plugin> extends PluginFragment<T>
{
	public abstract boolean shouldPopOnResume();

	@Override
	public boolean onBackPressed()
	{
		if (this.shouldPopOnResume())
			popBackStackIfNeeded();
		return true;
	}

	@Override
	public boolean shouldPop()
	{
		return this.onBackPressed();
	}
}

/*
 * Header without plugin settings that shows the Title argument, or the inherited default title
 * when that argument is missing.
 */
package se.evrivik.lib.messenger;

public class ChildHeaderFragment extends HeaderFragment
{
	@Override
	protected boolean hasPluginSettings()
	{
		return false;
	}

	@Override
	protected String getDefaultTitle()
	{
		String title = getArguments().getString("se.evrivik.lib.mfr.ChildHeaderFragment.Title");
		return (title != null) ? title : super.getDefaultTitle();
	}
}

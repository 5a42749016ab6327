/*
 * Header fragment whose default title is the settings header string and which reports no plugin
 * settings.
 */
package se.evrivik.lib.messenger;

public class SettingsHeaderFragment
    extends HeaderFragment
{

  @Override
  protected boolean hasPluginSettings() {
    return false;
  }

  @Override
  protected String getDefaultTitle() {
    return getString(R.string.settings_header);
  }
}

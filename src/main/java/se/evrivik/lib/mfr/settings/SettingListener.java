/*
 * Callback that a setting view calls through notifyChanged after its value changes, passing itself
 * as the source.
 */
package se.evrivik.lib.mfr.settings;

import se.evrivik.lib.mfr.settings.Setting.SettingView;

public interface SettingListener
{
    void onSettingChanged( final SettingView source );
}

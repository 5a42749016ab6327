/*
 * Shows the app settings through an AppSettings.SettingsPanel that binds the AppSettings singleton
 * to inflated views. onCreate uses the optional plugin to decide whether contact info is shown and
 * to report the title, builds the panel, and loads stored settings only on a fresh start.
 * onCreateView binds the views and restores saved panel state. Settings are persisted only when
 * shouldPopOnResume finds changes.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.mfr.plugin.SettingsPlugin;

/**
 * Фрагмент для вывода общих настроек приложения
 *
 * @see LayoutIds#settings_fragment
 */

public class SettingsFragment
    extends ConditionalPluginFragment<SettingsPlugin>
{
  /**
   * This field is created in onCreate, and every other method here uses it, so onCreate must have
   * run first.
   */
  private AppSettings.SettingsPanel settingsBinder;

  /**
   * Выталкивается при изменении настроек
   *
   * @return true, при изменении настроек
   */
  @Override
  public boolean shouldPopOnResume() {
    final AppSettings settings = AppSettings.getInstance();
    // Settings are saved with the application context, and the method returns true, only when
    // validateAndSave reports a change.
    if (settingsBinder.validateAndSave(settings)) {
      settings.saveSettings(getActivity().getApplicationContext());
      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    settingsBinder.reset();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState)
  {
    final View result = inflater.inflate(R.layout.settings_fragment, container, false);
    final AppSettings appSettings = AppSettings.getInstance();
    settingsBinder.bindViews(appSettings, result, inflater);
    // Panel state is restored only on recreation, and only after binding, so the views already
    // exist.
    if (savedInstanceState != null) {
      settingsBinder.restoreState(savedInstanceState);
    }
    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    settingsBinder.refreshRingtones();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Contact info is shown when there is no plugin to decide otherwise.
    boolean showContactInfo = true;
    final SettingsPlugin plugin = getPlugin();
    if (plugin != null) {
      showContactInfo = plugin.isShowContactInfo();
      final NavigationListener hostListener = getHostListener();
      // The title is reported only when both a plugin and a host listener exist.
      if (hostListener != null) hostListener.onTitleChanged(plugin.getTitle());
    }

    settingsBinder = new AppSettings.SettingsPanel(getActivity(), null, null, showContactInfo, true);
    // Stored settings are loaded only on a fresh creation; on recreation, onCreateView restores
    // the panel state from the bundle instead.
    if (savedInstanceState == null) {
      AppSettings.getInstance().loadSettings(getActivity().getApplicationContext());
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    settingsBinder.saveState(outState);
  }
}

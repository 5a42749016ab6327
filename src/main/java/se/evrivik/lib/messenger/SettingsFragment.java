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
  private AppSettings.SettingsPanel settingsBinder;

  /**
   * Выталкивается при изменении настроек
   *
   * @return true, при изменении настроек
   */
  @Override
  public boolean shouldPopOnResume() {
    final AppSettings settings = AppSettings.getInstance();
    if (settingsBinder.applyChanges(settings)) {
      settings.save(i().getApplicationContext());
      return true;
    }
    return false;
  }

  @Override
  public void Z() {
    super.Z();
    settingsBinder.pause();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState)
  {
    final View result = inflater.inflate(LayoutIds.settings_fragment, container, false);
    final AppSettings appSettings = AppSettings.getInstance();
    settingsBinder.bind(appSettings, result, inflater);
    if (savedInstanceState != null) {
      settingsBinder.restoreState(savedInstanceState);
    }
    return result;
  }

  @Override
  public void aa() {
    super.aa();
    settingsBinder.refreshRingtones();
  }

  @Override
  public void c(final Bundle savedInstanceState) {
    super.c(savedInstanceState);
    boolean showContactInfo = true;
    final SettingsPlugin plugin = getPlugin();
    if (plugin != null) {
      showContactInfo = plugin.isShowContactInfo();
      final HostListener hostListener = getHostListener();
      hostListener.setTitle(plugin.getTitle());
    }

    settingsBinder = new AppSettings.SettingsPanel(i(), null, null, showContactInfo, true);
    if (savedInstanceState == null) {
      AppSettings.getInstance().load(i().getApplicationContext());
    }
  }

  @Override
  public void e(final Bundle outState) {
    super.e(outState);
    settingsBinder.saveState(outState);
  }
}

/*
 * Shows the SpotPlugin settings and writes edits back. onCreate takes the settings object from the
 * plugin and builds a binder, and onCreateView binds the views to those settings. The binder
 * carries its state through instance-state save and restore, and edits reach storage only through
 * shouldPopOnResume.
 */
package se.evrivik.lib.spot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.messenger.ConditionalPluginFragment;

/**
 * Fragment to show all the settings for the SpotPlugin.
 */
public class SpotSettingsFragment extends ConditionalPluginFragment<SpotPlugin> {
    private SpotSettings settings;

    private SpotSettings.SettingsBinder binder;

    @Override
    public boolean shouldPopOnResume() {
        // Settings are saved and true is returned only when applyToSettings returns true;
        // otherwise nothing is saved.
        if (binder.applyToSettings(settings)) {
            settings.saveSettings(getActivity().getApplicationContext());
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view=inflater.inflate(LayoutIds.spot_settings, container, false);

        final View layout=view.findViewById(ViewIds.settings_container);
        binder.bindViews(settings, layout, inflater);

        // This runs after bindViews, so the restored binder state is applied last.
        if (savedInstanceState!=null) {
            binder.restoreState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SpotPlugin plugin=getPlugin();
        // Without a plugin, settings stays null and is later passed as null to the binder.
        if (plugin!=null) settings=plugin.getSpotManager();

        binder=new SpotSettings.SettingsBinder(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        binder.saveState(outState);
    }
}

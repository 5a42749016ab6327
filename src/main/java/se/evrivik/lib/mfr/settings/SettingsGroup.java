/*
 * Loads or saves every setting that a subclass returns from getSettings, using the application's
 * PrefixedPreferences. It also offers a helper that adds a separator row to a parent.
 */
package se.evrivik.lib.mfr.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.PrefixedPreferences;

public abstract class SettingsGroup
{
    protected abstract Setting[] getSettings();

    private static PrefixedPreferences getStore( final Context context )
    {
        // The application context must be an MfrApplication; otherwise the cast throws
        // ClassCastException.
        return ( ( MfrApplication ) context.getApplicationContext() ).getPreferences();
    }

    public void loadSettings( final Context context )
    {
        PrefixedPreferences store = getStore( context );
        for( Setting setting : getSettings() )
        {
            // Settings are handled in array order, and getSettings is called again for each load
            // and each save.
            setting.loadFrom( store );
        }
    }

    public void saveSettings( final Context context )
    {
        PrefixedPreferences store = getStore( context );
        for( Setting setting : getSettings() )
        {
            setting.saveTo( store );
        }
    }

    public static View addSeparator( final LayoutInflater inflater, final ViewGroup parent )
    {
        View view = inflater.inflate( R.layout.setting_separator, parent, false );
        parent.addView( view );
        return view;
    }
}

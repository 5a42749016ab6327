/*
 * Holds one on/off preference with a default, reads and writes it through PrefixedPreferences
 * under the setting's key, and builds a checkable row that edits its own copy of the value.
 * BooleanView copies the label, icon and current value when it is constructed. Tapping the row
 * changes only the view's checked flag and reports the change through notifyChanged. The caller
 * reads isChecked and passes it to setValue before calling saveTo. The view's flag can be saved to
 * a Bundle and restored from it under a key the caller chooses.
 */
package se.evrivik.lib.mfr.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.PrefixedPreferences;

public class BooleanSetting extends Setting
{
    private final boolean defaultValue;

    private final int iconRes;

    private final int labelRes;

    private boolean value;

    public BooleanSetting( final String key, final boolean defaultValue, final int labelRes )
    {
        // An icon id of -1 means no icon, because bind only sets an icon when the id is above
        // zero.
        this( key, defaultValue, labelRes, -1 );
    }

    public BooleanSetting( final String key, final boolean defaultValue, final int labelRes,
                           final int iconRes )
    {
        super( key );
        this.defaultValue = defaultValue;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        // The value starts at the default, so getValue gives a usable result even before loadFrom
        // runs.
        value = defaultValue;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue( final boolean value )
    {
        this.value = value;
    }

    @Override
    public void loadFrom( final PrefixedPreferences store )
    {
        // When the key is absent from the store, the value falls back to defaultValue.
        value = store.getBoolean( getKey(), defaultValue );
    }

    @Override
    public void saveTo( final PrefixedPreferences store )
    {
        store.putBoolean( getKey(), value );
    }

    public BooleanView createView( final LayoutInflater inflater, final ViewGroup parent )
    {
        BooleanView view = new BooleanView( this );
        view.bind( inflater, parent );
        return view;
    }

    public static class BooleanView extends SettingView implements View.OnClickListener
    {
        private final int labelRes;

        private final int iconRes;

        private CheckedTextView checkView;

        private boolean checked;

        public BooleanView( final BooleanSetting setting )
        {
            labelRes = setting.labelRes;
            iconRes = setting.iconRes;
            // The checked flag is a snapshot, so later setValue calls on the setting do not reach
            // this view.
            checked = setting.value;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked( final boolean checked )
        {
            this.checked = checked;
            refreshCheck();
        }

        protected void refreshCheck()
        {
            // Before bind runs there is no widget, so only the flag changes; bind later calls
            // refreshCheck to apply it.
            if( checkView != null )
            {
                checkView.setChecked( checked );
            }
        }

        @Override
        public void onClick( final View v )
        {
            // The flag is flipped and the widget updated before the listener is told, so the
            // listener already sees the new isChecked.
            setChecked( !checked );
            notifyChanged();
        }

        public void saveState( final Bundle outState, final String key )
        {
            outState.putBoolean( key, checked );
        }

        @Override
        public void bind( final LayoutInflater inflater, final ViewGroup parent )
        {
            View view = inflateInto( inflater, R.layout.setting_bool, parent );
            checkView = view.findViewById( MfrViewIds.setting_bool_label );
            checkView.setText( labelRes );
            checkView.setOnClickListener( this );
            if( iconRes > 0 )
            {
                setIcon( checkView, iconRes );
            }
            refreshCheck();
        }

        public void restoreState( final Bundle savedState, final String key )
        {
            // If the key is missing, the current flag is left unchanged.
            if( savedState.containsKey( key ) )
            {
                setChecked( savedState.getBoolean( key ) );
            }
        }
    }
}

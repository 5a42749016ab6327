/*
 * Holds one selected option value as a string preference with a default, and builds radio-style
 * rows for the options. SingleChoiceView copies the options and the selection when it is
 * constructed. A tap selects the tapped row's value, refreshes every check so that only rows with
 * that value look checked, and notifies the listener. The caller passes getSelected to setValue
 * before calling saveTo.
 */
package se.evrivik.lib.mfr.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import se.evrivik.lib.messenger.DrawableIds;
import se.evrivik.lib.messenger.PrefixedPreferences;

public class SingleChoiceSetting extends ChoiceSetting
{
    private final String defaultValue;

    private String value;

    public SingleChoiceSetting( final String key, final String defaultValue )
    {
        super( key );
        this.defaultValue = defaultValue;
        value = defaultValue;
    }

    @Override
    public void loadFrom( final PrefixedPreferences store )
    {
        // When the key is absent, the default is used.
        value = store.getString( getKey(), defaultValue );
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( final String value )
    {
        this.value = value;
    }

    @Override
    public void saveTo( final PrefixedPreferences store )
    {
        store.putString( getKey(), value );
    }

    public SingleChoiceView createView( final LayoutInflater inflater, final ViewGroup parent )
    {
        SingleChoiceView view = new SingleChoiceView( this );
        view.bind( inflater, parent );
        return view;
    }

    public static class SingleChoiceView extends ChoiceView
    {
        private String selected;

        public SingleChoiceView( final SingleChoiceSetting setting )
        {
            super( setting.options );
            // The selection may be null or may not be among the options; isChecked handles null.
            selected = setting.value;
        }

        public String getSelected()
        {
            return selected;
        }

        // Keeps the current selection if it is one of the options, otherwise falls back to the given value
        public boolean trySelect( final String selected )
        {
            for( ChoiceOption option : options )
            {
                // The current selection must not be null here. With options a and b and selection
                // c, calling trySelect with a leaves no match, so the selection becomes a and the
                // method returns false; with selection b it returns true and ignores the argument.
                // It does not refresh rows, so checks already drawn keep showing the old
                // selection.
                if( this.selected.equals( option.value ) )
                {
                    return true;
                }
            }
            this.selected = selected;
            return false;
        }

        public void select( final String selected )
        {
            this.selected = selected;
            refreshChecks();
        }

        @Override
        protected boolean isChecked( final String value )
        {
            // A null selection leaves every row unchecked.
            return selected != null && selected.equals( value );
        }

        @Override
        protected int getCheckIcon()
        {
            // Every row swaps the layout's check mark for this radio drawable.
            return DrawableIds.mfr_radio_bg;
        }

        @Override
        public void onClick( final View v )
        {
            select( ( ( CheckedTextView ) v ).getTag().toString() );
            notifyChanged();
        }

        @Override
        public void saveState( final Bundle outState, final String key )
        {
            super.saveState( outState, key );
            // The selection goes under the bare key, and the super call has already put the
            // options under the key plus its suffix.
            outState.putString( key, selected );
        }

        @Override
        public void restoreState( final Bundle savedState, final String key )
        {
            // The option list is restored before the selection.
            super.restoreState( savedState, key );
            if( savedState.containsKey( key ) )
            {
                select( savedState.getString( key ) );
            }
        }
    }
}

/*
 * Holds a set of selected option values, stored as one escaped string, together with a view that
 * toggles a value in or out of the set for each tapped row. MultiSelectView copies the options and
 * the selection when it is constructed. Taps change only the view's set. The caller passes
 * getSelected to setSelected on the setting before calling saveTo. The view saves both its options
 * and its selection to a Bundle under related keys.
 */
package se.evrivik.lib.mfr.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import java.util.HashSet;
import java.util.Set;

import common.util.text.escape.EscapedStrings;
import se.evrivik.lib.messenger.PrefixedPreferences;

public class MultiSelectSetting extends ChoiceSetting
{
    private final Set<String> defaultSet = new HashSet<>();

    private final Set<String> selected = new HashSet<>();

    public MultiSelectSetting( final String key, final Set<String> defaultSet )
    {
        super( key );
        // A null default leaves both sets empty.
        if( defaultSet != null )
        {
            this.defaultSet.addAll( defaultSet );
            selected.addAll( defaultSet );
        }
    }

    @Override
    public void loadFrom( final PrefixedPreferences store )
    {
        // The set is cleared first, so the stored string replaces the selection instead of merging
        // into it.
        selected.clear();
        String values = store.getString( getKey(), null );
        // When nothing is stored, the default selection is restored.
        if( values == null )
        {
            if( defaultSet != null )
            {
                selected.addAll( defaultSet );
            }
        }
        else
        {
            // Stored as one string: values separated by ',' with '\' as escape
            EscapedStrings.split( selected, values, '\\', ',' );
        }
    }

    @Override
    public void saveTo( final PrefixedPreferences store )
    {
        // It joins with the same escape and separator characters that loadFrom splits on, so the
        // saved string reads back as the same set.
        String stringValue = EscapedStrings.join( selected, '\\', ',' );
        store.putString( getKey(), stringValue.toString() );
    }

    public Set<String> getSelected()
    {
        // This returns the live set, so a caller that changes it changes the setting directly.
        return selected;
    }

    public void setSelected( final Set<String> selected )
    {
        this.selected.clear();
        // The caller's set is copied in, not kept.
        this.selected.addAll( selected );
    }

    public static class MultiSelectView extends ChoiceSetting.ChoiceView
    {
        private final HashSet<String> selected;

        public MultiSelectView( final MultiSelectSetting setting )
        {
            super( setting.options );
            // The view keeps its own copy, so toggling rows does not change the setting's
            // selection.
            selected = new HashSet<>( setting.selected );
        }

        public Set<String> getSelected()
        {
            return selected;
        }

        public void setSelected( final Set<String> selected )
        {
            this.selected.clear();
            this.selected.addAll( selected );
            refreshChecks();
        }

        @Override
        protected boolean isChecked( final String value )
        {
            return selected.contains( value );
        }

        @Override
        public void onClick( final View v )
        {
            // The row's tag holds the option value that bind stored there.
            String selectedAction = ( ( CheckedTextView ) v ).getTag().toString();
            if( selected.contains( selectedAction ) )
            {
                selected.remove( selectedAction );
            }
            else
            {
                selected.add( selectedAction );
            }
            refreshChecks();
            notifyChanged();
        }

        @Override
        public void saveState( final Bundle outState, final String key )
        {
            super.saveState( outState, key );
            // The selection goes under the bare key, and the super call has already put the
            // options under the key plus its suffix.
            outState.putSerializable( key, selected );
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public void restoreState( final Bundle savedState, final String key )
        {
            // The option list is restored first and the selection second.
            super.restoreState( savedState, key );
            if( savedState.containsKey( key ) )
            {
                setSelected( ( HashSet<String> ) savedState.getSerializable( key ) );
            }
        }
    }
}

/*
 * Base for settings whose value comes from a list of string options, each with a label and an
 * optional icon. The setting keeps its own option list, and ChoiceView copies that list when it is
 * constructed; after that, options added to either one do not affect the other. bind inflates one
 * checkable row per option and tags each row with its option value. Subclasses decide which rows
 * look checked through isChecked and how a tap changes the selection through onClick. The view's
 * option list is saved to a Bundle next to the subclass's own state.
 */
package se.evrivik.lib.mfr.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;

public abstract class ChoiceSetting extends Setting
{
    protected final ArrayList<ChoiceOption> options = new ArrayList<>();

    protected ChoiceSetting( final String key )
    {
        super( key );
    }

    public void addOption( final String value, final String label )
    {
        // An icon id of -1 marks no icon, because bind only draws icons whose id is above zero.
        addOption( value, label, -1 );
    }

    public void clearOptions()
    {
        options.clear();
    }

    public void addOption( final String value, final String label, final int iconId )
    {
        ChoiceOption option = new ChoiceOption();
        option.value = value;
        option.label = label;
        option.iconRes = iconId;
        options.add( option );
    }

    /**
     * The option is Serializable so that saveState can put the whole option list into a Bundle.
     */
    protected static class ChoiceOption implements Serializable
    {
        public String label;

        public String value;

        public int iconRes;
    }

    protected static abstract class ChoiceView extends SettingView implements View.OnClickListener
    {
        protected final ArrayList<ChoiceOption> options;

        protected ArrayList<CheckedTextView> checkViews;

        protected ChoiceView( final List<ChoiceOption> options )
        {
            // The list is copied, so edits to the view's options and the setting's options stay
            // independent.
            this.options = new ArrayList<>( options );
        }

        protected int getCheckIcon()
        {
            // Returning -1 keeps the layout's default check mark; subclasses return a drawable id
            // to replace it.
            return -1;
        }

        protected abstract boolean isChecked( final String value );

        public void addOption( final String value, final String label )
        {
            addOption( value, label, -1 );
        }

        public void clearOptions()
        {
            options.clear();
        }

        protected void refreshChecks()
        {
            if( checkViews != null )
            {
                for( CheckedTextView view : checkViews )
                {
                    // bind stores each row's option value in its tag, so each check is recomputed
                    // from the subclass's current selection.
                    view.setChecked( isChecked( view.getTag().toString() ) );
                }
            }
        }

        public void addOption( final String value, final String label, final int iconId )
        {
            ChoiceOption option = new ChoiceOption();
            option.value = value;
            option.label = label;
            option.iconRes = iconId;
            options.add( option );
        }

        public void saveState( final Bundle outState, final String key )
        {
            // The options go under the key plus "_VALID_VALUES", which leaves the bare key free
            // for a subclass to store the selection.
            outState.putSerializable( key + "_VALID_VALUES", options );
        }

        public String labelFor( final String value )
        {
            for( ChoiceOption option : options )
            {
                // The value must not be null. If no option matches, the method returns null.
                if( value.equals( option.value ) )
                {
                    return option.label;
                }
            }
            return null;
        }

        @Override
        public void bind( final LayoutInflater inflater, final ViewGroup parent )
        {
            // Each bind starts a new row list, so refreshChecks only touches the rows made by the
            // latest bind.
            checkViews = new ArrayList<>();
            for( ChoiceOption option : options )
            {
                // A separator goes before each row unless the parent is still empty. For example,
                // three options in an empty parent give row, separator, row, separator, row.
                if( parent.getChildCount() > 0 )
                {
                    SettingsGroup.addSeparator( inflater, parent );
                }
                View view = inflateInto( inflater, R.layout.setting_bool, parent );
                CheckedTextView tv = view.findViewById( MfrViewIds.setting_bool_label );
                int icon = getCheckIcon();
                if( icon != -1 )
                {
                    tv.setCheckMarkDrawable( icon );
                }
                tv.setOnClickListener( this );
                tv.setText( option.label );
                tv.setTag( option.value );
                if( option.iconRes > 0 )
                {
                    setIcon( tv, option.iconRes );
                }
                checkViews.add( tv );
            }
            // The current selection is applied only after every row exists.
            refreshChecks();
        }

        public void restoreState( final Bundle savedState, final String key )
        {
            final String validValuesKey = key + "_VALID_VALUES";
            if( savedState.containsKey( validValuesKey ) )
            {
                // The restored list replaces the current options completely. Rows that are already
                // bound keep their old labels until bind runs again.
                options.clear();
                //noinspection unchecked
                options.addAll( ( ArrayList<ChoiceOption> ) savedState.getSerializable( validValuesKey ) );
            }
        }
    }
}

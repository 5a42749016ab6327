/*
 * Base for a stored preference. Each setting has a key under which its subclass reads and writes
 * the value in PrefixedPreferences. SettingView is the base for the editable row that a setting
 * builds. It reports user changes to one optional SettingListener and offers helpers to inflate a
 * row into a parent and to put an icon on a text view.
 */
package se.evrivik.lib.mfr.settings;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.PrefixedPreferences;

public abstract class Setting
{
    private final String key;

    protected Setting( final String key )
    {
        this.key = key;
    }

    protected String getKey()
    {
        return key;
    }

    public boolean hasStoredValue( final PrefixedPreferences store )
    {
        // This is true only when the key is present in the store, whatever the default is.
        return store.contains( getKey() );
    }

    public abstract void loadFrom( final PrefixedPreferences store );

    public abstract void saveTo( final PrefixedPreferences store );

    public abstract static class SettingView
    {
        private SettingListener listener;

        public abstract void bind( final LayoutInflater inflater, final ViewGroup parent );

        public void setListener( final SettingListener listener )
        {
            this.listener = listener;
        }

        protected void notifyChanged()
        {
            // When no listener is set, changes are not reported.
            if( listener != null )
            {
                listener.onSettingChanged( this );
            }
        }

        protected static View inflateInto( final LayoutInflater inflater, final int layoutId, final ViewGroup parent )
        {
            // Inflating with attachToRoot false and then adding the view gives it the parent's
            // layout params and returns the row itself, not the parent.
            View view = inflater.inflate( layoutId, parent, false );
            parent.addView( view );
            return view;
        }

        protected static void setIcon( final TextView view, final int iconId )
        {
            Resources rsrc = view.getResources();
            Drawable icon = rsrc.getDrawable( iconId );
            // The icon goes on the left side at its intrinsic size, with the spacing from the
            // dimension resource between the icon and the text.
            view.setCompoundDrawablesWithIntrinsicBounds( icon, null, null, null );
            view.setCompoundDrawablePadding(
                    rsrc.getDimensionPixelOffset( R.dimen.mfr_settings_cell_icon_spacing ) );
        }
    }
}

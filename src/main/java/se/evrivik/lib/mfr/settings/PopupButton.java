/*
 * Adds a button to a parent and prepares a full-screen, focusable popup that holds a setting view.
 * Tapping the button shows the popup in the center, and the popup's close button dismisses it.
 * showIn must run before setButtonText, because the button only exists after showIn.
 */
package se.evrivik.lib.mfr.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.settings.Setting.SettingView;

public class PopupButton
{
    private TextView button;

    public void showIn( final LayoutInflater inflater, final ViewGroup parent,
                        final SettingView contentView )
    {
        button = ( TextView ) inflater.inflate( R.layout.setting_popup_button, parent, false );
        parent.addView( button );

        View content = inflater.inflate( R.layout.setting_popup_content, parent, false );
        ViewGroup contentHolder = content.findViewById( MfrViewIds.popup_content );
        // The setting view is bound into the popup's content holder, so its rows live inside the
        // popup and not in the parent.
        contentView.bind( inflater, contentHolder );

        View closeButton = content.findViewById( MfrViewIds.popup_close_button );

        PopupWindow window = new PopupWindow( content );
        window.setWidth( ViewGroup.LayoutParams.MATCH_PARENT );
        window.setHeight( ViewGroup.LayoutParams.MATCH_PARENT );
        // Making the popup focusable lets it take key and text input while it is shown.
        window.setFocusable( true );

        button.setOnClickListener( new PopupOpenListener( this, window ) );
        closeButton.setOnClickListener( new PopupDismissListener( this, window ) );
    }

    public void setButtonText( final String buttonText )
    {
        button.setText( buttonText );
    }
}

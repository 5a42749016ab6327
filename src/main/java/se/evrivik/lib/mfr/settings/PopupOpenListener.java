/*
 * Click listener that shows its popup window centered, with no offset, in the window that holds
 * the tapped view; PopupButton attaches it to its button.
 */
package se.evrivik.lib.mfr.settings;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

class PopupOpenListener implements View.OnClickListener
{
    final PopupButton owner;

    final PopupWindow window;

    PopupOpenListener( final PopupButton owner, final PopupWindow window )
    {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void onClick( final View v )
    {
        window.showAtLocation( v, Gravity.CENTER, 0, 0 );
    }
}

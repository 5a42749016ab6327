/*
 * Click listener that dismisses the popup window it was created with; PopupButton attaches it to
 * the popup's close button.
 */
package se.evrivik.lib.mfr.settings;

import android.view.View;
import android.widget.PopupWindow;

class PopupDismissListener implements View.OnClickListener
{
    final PopupButton owner;

    final PopupWindow window;

    PopupDismissListener( final PopupButton owner, final PopupWindow window )
    {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void onClick( final View v )
    {
        window.dismiss();
    }
}

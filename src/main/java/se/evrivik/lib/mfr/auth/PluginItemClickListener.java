/*
 * Click handler for the login popup: a tap on any row launches the popup fragment's plugin through
 * the application's plugin registry, with a null second argument.
 */
package se.evrivik.lib.mfr.auth;

import android.view.View;
import android.widget.AdapterView;

import se.evrivik.lib.messenger.MfrApplication;

class PluginItemClickListener implements AdapterView.OnItemClickListener {
    final LoginPopupFragment outer;

    PluginItemClickListener(final LoginPopupFragment outer) {

        this.outer = outer;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        MfrApplication.getInstance().getPluginRegistry().launch(outer.getPlugin(), null);
    }
}

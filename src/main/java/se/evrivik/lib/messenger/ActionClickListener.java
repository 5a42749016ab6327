/*
 * Forwards every click on the view it is attached to into the header fragment's plugin-page
 * opening.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

    

    final HeaderFragment fragment;

    

    ActionClickListener(HeaderFragment fragment) {
        this.fragment = fragment;
    }

    

    @Override
    public void onClick(View v) {
        this.fragment.openPluginPage();
    }
    
    
}

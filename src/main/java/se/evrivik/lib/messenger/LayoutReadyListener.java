/*
 * Runs the header fragment's label fitting once, on the first global layout pass after
 * registration, when view sizes are known.
 */
package se.evrivik.lib.messenger;

import android.view.ViewTreeObserver;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    
    

    final HeaderFragment fragment;

    

    LayoutReadyListener(HeaderFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onGlobalLayout() {
        // Unregistering first stops later layout passes from fitting the label again.
        this.fragment.rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        this.fragment.fitHeaderLabel();       
     }
}

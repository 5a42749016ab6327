/*
 * A click handler that forwards every click to its CarouselFragment as moveTo(1), the same call a
 * next swipe makes.
 */
package se.evrivik.lib.mfr.widget;

import android.view.View;

class NextClickListener implements View.OnClickListener {
    final CarouselFragment owner;

    NextClickListener(CarouselFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.moveTo(1);
    }
}

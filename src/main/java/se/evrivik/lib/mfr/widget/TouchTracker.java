/*
 * Stores where a touch on the navigator began and ended in its paddingStart and paddingEnd fields,
 * which ClickHandler reads to find the clicked button.
 */
package se.evrivik.lib.mfr.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tracks touches inside navigation button bar.
 */
class TouchTracker implements View.OnTouchListener {
  final CarouselNavigator navigator;

  TouchTracker(final CarouselNavigator nav) {
    navigator = nav;
  }

  @Override
  public boolean onTouch(final View view,final MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_CANCEL:
        // -1 marks a missing position, which ClickHandler treats as having no touch data.
        navigator.paddingStart = -1;
        navigator.paddingEnd = -1;
        break;

      case MotionEvent.ACTION_DOWN:
        navigator.paddingStart = (int)event.getX();
        break;

      case MotionEvent.ACTION_UP:
        navigator.paddingEnd = (int)event.getX();
        break;
    }
    // Returning false lets the view keep handling the touch, so its click still fires.
    return false;
  }
}

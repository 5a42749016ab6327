/*
 * Routes a click on the navigator to one of its equal-width buttons, chosen from the stored
 * paddingEnd offset (or paddingStart if that is -1), then clears both offsets.
 */
package se.evrivik.lib.mfr.widget;

import android.view.View;

import se.evrivik.lib.common.log.Logger;

/**
 * Forwards a click to the button in the navigation bar under the previous touch event.
 */
class ClickHandler implements View.OnClickListener {
  final CarouselNavigator navigator;

  ClickHandler(final CarouselNavigator nav) {
    navigator = nav;
  }

  @Override
  public void onClick(final View view) {
    int sep = navigator.paddingEnd;
    if (sep == -1) {
      sep = navigator.paddingStart;
    }
    if (sep == -1) {
      Logger.error("onClick() without prior up or down event!?");
      return;
    }

    // Width 300 with 3 buttons gives slots of 100, so offset 250 selects index 2.
    final int index = sep / (navigator.getWidth() / navigator.getButtonCount());
    final View buttonView = navigator.findViewById(navigator.getMinIndex() + index);
    if (buttonView != null) {
      buttonView.performClick();
    }
    // Resetting to -1 makes a later click without new offsets log and return.
    navigator.paddingStart = -1;
    navigator.paddingEnd = -1;
  }
}

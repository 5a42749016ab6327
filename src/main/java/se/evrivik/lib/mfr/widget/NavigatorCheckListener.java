/*
 * Turns a checked navigator button into a carousel move by working out the step between the
 * navigator's index and the carousel's current index.
 */
package se.evrivik.lib.mfr.widget;

import android.widget.CompoundButton;
import android.widget.RadioGroup;

/**
 * Updates the selected item when a navigation button is checked.
 */
class NavigatorCheckListener implements RadioGroup.OnCheckedChangeListener {
  final CarouselFragment           carousel;
  final CarouselNavigator          navigator;

  NavigatorCheckListener(final CarouselFragment fragment,
                                final CarouselNavigator nav) {
    carousel = fragment;
    navigator = nav;
  }

  @Override
  public void onCheckedChanged(final RadioGroup group,final int id) {
    final CompoundButton rb = (CompoundButton)group.findViewById(id);
    // Ignores ids that match no view and buttons that are not checked.
    if (rb != null && rb.isChecked()) {
      final int it = navigator.getCurrentIndex() - navigator.getMinIndex();
      // Example: min index 0, navigator at 3 and carousel at 1 give moveTo(2).
      carousel.moveTo(it - carousel.currentIndex);
    }
  }
}

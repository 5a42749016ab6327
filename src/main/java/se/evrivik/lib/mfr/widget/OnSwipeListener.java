package se.evrivik.lib.mfr.widget;

/**
 * Callback for swipe operations.
 */
public interface OnSwipeListener {

  /**
   * Triggers when the user tries to swipe to the next widget.
   */
  void onSwipeNext();

  /**
   * Triggers when the user tries to swipe to the previous widget.
   */
  void onSwipePrevious();
}

package se.evrivik.lib.mfr.widget;

/**
 * Callback for swipe operations.
 */
public interface SwipeListener2 {

  /**
   * Triggers when the user tries to swipe to the next widget.
   */
  void onSwipeNext();

  /**
   * Triggers when the user tries to swipe to the previous widget.
   */
  void onSwipePrevious();
}

package se.evrivik.lib.mfr.widget;

import android.animation.AnimatorListenerAdapter;

/**
 * Listener that runs an action at the end of the transition.
 */
class RunOnEndListener extends AnimatorListenerAdapter {
  final WidgetFragment.DynamicResizeOperation holder;
  final Runnable endAction;

  RunOnEndListener(final WidgetFragment.DynamicResizeOperation holder2,
                   final Runnable action) {
    holder = holder2;
    endAction = action;
  }

  @Override
  public void onAnimationEnd(final android.animation.Animator animation) {
    // The action runs after a cancel too, because cancel also delivers onAnimationEnd.
    endAction.run();
  }
}

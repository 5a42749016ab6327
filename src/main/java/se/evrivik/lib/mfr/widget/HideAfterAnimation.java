/*
 * Hides a view when an animation ends by setting it to GONE; the owning fragment is only stored.
 */
package se.evrivik.lib.mfr.widget;

import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener that hides a view when the animation ends.
 */
class HideAfterAnimation extends AnimatorListenerAdapter {
  final WidgetFragment owner;
  final View view;

  HideAfterAnimation(final WidgetFragment owner2,
                     final View v) {
    owner = owner2;
    view = v;
  }

  @Override
  public void onAnimationEnd(final android.animation.Animator animation) {
    view.setVisibility(View.GONE);
  }
}

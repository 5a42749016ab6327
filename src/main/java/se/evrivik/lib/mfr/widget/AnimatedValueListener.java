/*
 * Feeds each frame of a value animation into a resize operation by reading the animator's current
 * value as an Integer and passing it to applyDelta.
 */
package se.evrivik.lib.mfr.widget;

import android.animation.ValueAnimator;

/**
 * Listener that forwards the animated value to the resize operation.
 */
class AnimatedValueListener implements ValueAnimator.AnimatorUpdateListener {
  final WidgetFragment.DynamicResizeOperation holder;

  AnimatedValueListener(final WidgetFragment.DynamicResizeOperation op) {
    holder = op;
  }

  @Override
  public void onAnimationUpdate(final ValueAnimator animation) {
    // The cast requires an animator built with integer values, and a float animator would throw
    // ClassCastException here.
    final int alpha = (Integer)animation.getAnimatedValue();
    holder.applyDelta(alpha);
  }
}

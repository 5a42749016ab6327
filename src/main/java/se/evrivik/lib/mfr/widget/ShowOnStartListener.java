/*
 * Makes a view VISIBLE as soon as an animation starts, so it can be seen while it animates in; the
 * owning fragment is only stored.
 */
package se.evrivik.lib.mfr.widget;

import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener that shows the view when the animation begins.
 */
class ShowOnStartListener extends AnimatorListenerAdapter {
  final WidgetFragment owner;
  final View view;

  ShowOnStartListener(final WidgetFragment owner2,
                      final View v) {
    owner = owner2;
    view = v;
  }

  @Override
  public void onAnimationStart(final android.animation.Animator animation) {
    view.setVisibility(View.VISIBLE);
  }
}

package se.evrivik.lib.messenger;

import android.animation.ValueAnimator;
import android.view.View;

// Listener that receives scale updates for an individual dot and forwards
// them to the view.

/**
 * Applies scale animation values to a single dot of the activity indicator.
 */
class DotsScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final DotsActivityIndicator indicator;

    final View dot;

    DotsScaleUpdateListener(DotsActivityIndicator indicator, View dot)
    {
        this.indicator = indicator;
        this.dot = dot;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The same animated value drives both axes, so the dot scales evenly. The animator must
        // produce Float values or the cast throws ClassCastException.
        dot.setScaleX((Float) animation.getAnimatedValue());
        dot.setScaleY((Float) animation.getAnimatedValue());
    }
}

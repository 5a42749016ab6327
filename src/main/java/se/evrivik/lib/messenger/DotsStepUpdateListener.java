package se.evrivik.lib.messenger;

import android.animation.ValueAnimator;

// Listener used by {@link DotsActivityIndicator} to start the dot animator
// whose index is the animated value, unless that value is 3.

/**
 * Advances the activity indicator animation each time the animator
 * reports a new value.
 */
class DotsStepUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
    final DotsActivityIndicator indicator;

    DotsStepUpdateListener(DotsActivityIndicator indicator)
    {
        this.indicator = indicator;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The animated value is used as an index into indicator.animators, and 3 is skipped. The
        // animator must yield Integer values, and every value other than 3 must be a valid index.
        if ((Integer) animation.getAnimatedValue() != 3)
        {
            indicator.animators.get((Integer) animation.getAnimatedValue())
                .start();
        }
    }
}

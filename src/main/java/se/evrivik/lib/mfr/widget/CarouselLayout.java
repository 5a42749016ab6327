/*
 * A LinearLayout that watches touches for a fast, mostly horizontal drag and reports it to an
 * OnSwipeListener, calling onSwipePrevious for a rightward drag and onSwipeNext for a leftward
 * one. Both onInterceptTouchEvent and onTouchEvent send events through handleTouch. As a result, a
 * swipe is caught whether it starts over a child or over the layout itself. ACTION_DOWN records
 * the start point and resets a reused VelocityTracker, and each ACTION_MOVE then tests distance,
 * direction and speed. The distance threshold is 50dp converted to pixels once, at construction,
 * and with no listener set no event is ever intercepted or consumed.
 */
package se.evrivik.lib.mfr.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

public class CarouselLayout extends LinearLayout {
    /**
     * Minimum horizontal travel in pixels, for example 100 px on a screen whose density factor is
     * 2.0.
     */
    private final float swipeThreshold;
    /**
     * Set on ACTION_DOWN in onTouchEvent and cleared once a swipe fires, so the rest of that
     * gesture is no longer claimed.
     */
    private boolean touchActive;
    private OnSwipeListener swipeListener;
    private float downX;
    private float downY;
    /**
     * Obtained on the first ACTION_DOWN and afterwards reused by clearing it, not obtained again.
     */
    private VelocityTracker velocityTracker;

    @SuppressWarnings("unused")
    public CarouselLayout(Context context) {
        super(context);
        swipeThreshold = computeSwipeThreshold();
    }

    @SuppressWarnings("unused")
    public CarouselLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeThreshold = computeSwipeThreshold();
    }

    @SuppressWarnings("unused")
    public CarouselLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        swipeThreshold = computeSwipeThreshold();
    }

    @TargetApi(21)
    @SuppressWarnings("unused")
    public CarouselLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        swipeThreshold = computeSwipeThreshold();
    }

    private float computeSwipeThreshold() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics);
    }

    /**
     * Returning true here once a swipe is recognised takes the rest of the gesture away from the
     * child that was receiving it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //noinspection UnnecessaryLocalVariable
        final boolean result = handleTouch(ev);
        return result;
    }

    private boolean handleTouch(MotionEvent ev) {
        final int action = ev.getAction();
        // Without a listener a swipe could not be reported, so nothing is intercepted or consumed.
        if (swipeListener == null) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A gesture that ends without a qualifying ACTION_MOVE never counts as a swipe.
                return false;
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Either branch leaves an empty tracker, so speeds from an earlier gesture do not
                // leak into this one.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Requires an earlier ACTION_DOWN through handleTouch, because that is the only
                // place the tracker is created.
                velocityTracker.addMovement(ev);
                // A unit of 1000 makes getXVelocity report pixels per second.
                velocityTracker.computeCurrentVelocity(1000/* units */);
                final float dx = ev.getX() - downX;
                final float dy = ev.getY() - downY;
                // All three tests must pass: horizontal distance over twice the vertical, over the
                // threshold, and faster than 800 px/s. For example, dx = -120, dy = 40, threshold
                // 100, velocity -900 gives 120 > 80, 120 > 100 and 900 > 800, so onSwipeNext
                // fires.
                if (Math.abs(dx) > Math.abs(2 * dy) && Math.abs(dx) > swipeThreshold &&
                        Math.abs(velocityTracker.getXVelocity()) > 800) {
                    // A positive dx means the finger moved right, which maps to the previous item.
                    if (dx > 0) {
                        swipeListener.onSwipePrevious();
                    } else {
                        swipeListener.onSwipeNext();
                    }

                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the gesture from its ACTION_DOWN, so that later moves reach handleTouch even when
        // no child took them.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchActive = true;
        }

        if (this.touchActive && handleTouch(event)) {
            this.touchActive = false;
        }

        // Returning false after a swipe stops this view from consuming the remaining events of
        // that gesture.
        return this.touchActive;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }
}

package se.evrivik.lib.mfr.messages;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets the user swipe the message box sideways: the box follows the finger and fades, and a fling dismisses
 * the current message.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final MsgBoxController box;
    final ViewConfiguration viewConfig;
    final AtomicBoolean handled;

    GestureHandler(MsgBoxController box, ViewConfiguration viewConfig, AtomicBoolean handled) {
        this.box = box;
        this.viewConfig = viewConfig;
        this.handled = handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        handled.set(false);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || box.boxView == null) {
            return false;
        }

        final float dx = e2.getX() - e1.getX();
        final int width = Math.max(1, box.boxView.getWidth());

        box.boxView.setTranslationX(box.savedTranslationX + dx);
        box.boxView.setAlpha(box.savedAlpha * Math.max(0f, 1f - Math.abs(dx) / width));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) < viewConfig.getScaledMinimumFlingVelocity()
                || Math.abs(velocityX) < Math.abs(velocityY)) {
            return false;
        }

        handled.set(true);
        box.dismissCurrent(true);
        box.restoreViewState();
        box.updateView(true);
        return true;
    }
}

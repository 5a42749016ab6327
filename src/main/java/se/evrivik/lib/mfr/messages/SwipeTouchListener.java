package se.evrivik.lib.mfr.messages;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Feeds the touches of the message box to the swipe detector, and puts the box back in place when a swipe
 * ends without dismissing the message.
 */
class SwipeTouchListener implements View.OnTouchListener {
    final MsgBoxController box;
    final GestureDetectorCompat detector;
    final AtomicBoolean handled;

    SwipeTouchListener(MsgBoxController box, GestureDetectorCompat detector, AtomicBoolean handled) {
        this.box = box;
        this.detector = detector;
        this.handled = handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final boolean result = detector.onTouchEvent(event);
        final int action = event.getActionMasked();

        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !handled.get()) {
            box.restoreViewState();
        }
        return result;
    }
}

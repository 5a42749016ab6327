/*
 * Passes every touch event on a view to a gesture detector and returns false, so the event is not
 * consumed and the view's own touch and click handling still runs.
 */
package se.evrivik.lib.esmaker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener
{
    final MultiChoiceFragment owner;
    final GestureDetector detector;

    TouchListener(MultiChoiceFragment view, GestureDetector gestureDetector)
    {
        owner = view;
        detector = gestureDetector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        detector.onTouchEvent(event);
        return false;
    }
}

package se.evrivik.lib.mfr.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tracks uninterrupted movements for a hinted region.
 */
public class CarouselGestureListener extends GestureDetector.SimpleOnGestureListener {
  /**
   * Per region, the adjustment that last succeeded, so a single tap repeats it.
   */
  private final SparseArray<WidgetFragment.VisibilityAdjustment> regionStates = new SparseArray<>();
  private final int                               slopThreshold;

  private WidgetFragment.VisibilityOperationHandler listener;

  private int pressedRegion;
  private boolean scrolling;

  private int totalDistance;
  private long lastEventTime;
  private float velocity;

  private final WidgetFrameLayout frameLayout;

  CarouselGestureListener(final Context context,
                          final WidgetFrameLayout layout) {
    frameLayout = layout;

    // Minimum release velocity in pixels per second that counts as a fling.
    slopThreshold = (int)(context.getResources().getDisplayMetrics().density * 400.0F);
  }

  /**
   * Returns the index of the clicked hint region.
   *
   * @param event Tracked action.
   *
   * @return Region index or 0 if clicked outside of the known regions.
   */
  private int hitRegion(final android.view.MotionEvent event) {
    final Point touch = toPoint(event);
    // Tested in this order, so where bounds overlap the first match wins; regions with null bounds
    // are skipped.
    for (final int region : new int[] {1, 2, 4, 8}) {
      final Rect expandBounds = frameLayout.getExpandBounds(region);
      if (expandBounds != null && expandBounds.contains(touch.x, touch.y)) {
        return region;
      }
    }
    return 0;
  }

  /**
   * Convenience method for turning motion events into points.
   *
   * @param event Tracker event.
   *
   * @return Point for the tracked point on screen.
   */
  private android.graphics.Point toPoint(final MotionEvent event) {
    // Only the first pointer counts; other fingers are ignored.
    return new Point(Math.round(event.getX(0)), Math.round(event.getY(0)));
  }

  /**
   * Sets the listener to forward actions to.
   *
   * @param aListener Gesture listener or null for none.
   */
  void setListener(final WidgetFragment.VisibilityOperationHandler aListener) {
    listener = aListener;
  }

  @Override
  public boolean onDoubleTap(final android.view.MotionEvent event) {
    if (pressedRegion == 0 || listener == null) {
      return false;
    }

    // Do double tap func to force size to be repeatedly increased or decreased.
    final WidgetFragment.VisibilityAdjustment increaseHint = getScrollAction(true);
    final WidgetFragment.VisibilityAdjustment decreaseHint = getScrollAction(false);
    // Increase is tried first; decrease is used only when increase can't be applied.
    if (!listener.advanceRepeatedly(increaseHint)) {
      listener.advanceRepeatedly(decreaseHint);
    }
    return true;
  }

  @Override
  public boolean onDown(final android.view.MotionEvent event) {
    // A touch outside every region is not tracked, and the tap and scroll callbacks below then
    // return false.
    pressedRegion = hitRegion(event);
    return pressedRegion != 0 && listener != null;
  }

  @Override
  public boolean onScroll(final android.view.MotionEvent event1,final android.view.MotionEvent event2,
                          final float x,final float y) {
    if (pressedRegion == 0 || listener == null) {
      return false;
    }
    scrolling = true;
    // Regions 1 and 2 follow the Y axis, regions 4 and 8 the X axis.
    final boolean vertical = pressedRegion == 1 ||
              pressedRegion == 2;

    // Find distance for this update. Sign indicates direction (positive = away from event origin).
    // (0: current touch, 1: original touch).
    float tx0;
    float tx1;
    if (vertical) {
      tx0 = event2.getRawY();
      tx1 = event1.getRawY();
    }
    else {
      tx0 = event2.getRawX();
      tx1 = event1.getRawX();
    }

    // Total distance from the first touch, not since the last callback, e.g. 40 px past the start
    // gives 40.
    int distance = (int)(tx0 - tx1);

    // Invert distance for the regions that grow against the screen axis.
    final boolean directionPositive = pressedRegion == 2 ||
        pressedRegion == 8;
    // For regions 1 and 4 the sign is flipped, so a move toward smaller coordinates counts as
    // positive.
    if (!directionPositive) {
      distance = -distance;
    }

    // Calculate the speed in pixels/s taking into account previous distances.
    final long eventTime = event2.getEventTime() - event1.getEventTime();

    // Smooth the velocity: a new sample gets full weight only after 100 ms have elapsed.
    if (eventTime != lastEventTime) {
      // Uses the change since the previous callback; times are in ms, hence * 1000, e.g. 20 px
      // over 16 ms is 1250 px/s.
      final float rawVelocity = (float)(distance - totalDistance) / (eventTime - lastEventTime) * 1000;
      // Undoes the inversion, so velocity keeps the raw screen-axis sign.
      final float newVelocity = directionPositive ? rawVelocity : -rawVelocity;

      // Gradually fade in the new velocity.
      final float scrollTime = lastEventTime != 0 ? Math.min(1,(eventTime - lastEventTime) / 100f) : 1;
      // Weight is elapsed/100 ms, capped at 1; 16 ms gives 0.16 new and 0.84 old, and the first
      // sample counts fully.
      velocity = newVelocity * scrollTime + (1 - scrollTime) * velocity;
    }

    // Kept for the next delta and for the final step on release.
    totalDistance = distance;
    lastEventTime = eventTime;

    // false marks an intermediate step; onTouchReleased sends the last one with true.
    listener.step(distance, directionPositive, false);
    return true;
  }

  @Override
  public boolean onSingleTapConfirmed(final android.view.MotionEvent event) {
    if (pressedRegion == 0 || listener == null) {
      return false;
    }

    final WidgetFragment.VisibilityAdjustment hint1 = getScrollAction(true);
    final WidgetFragment.VisibilityAdjustment hint2 = getScrollAction(false);

    // Repeat the last operation of this region (initially increase). If that fails try the opposite.
    final WidgetFragment.VisibilityAdjustment hint = regionStates.get(pressedRegion, hint1);
    // opp is whichever adjustment the stored one is not.
    final WidgetFragment.VisibilityAdjustment opp = hint == hint2 ? hint1 : hint2;
    if (listener.advance(hint)) {
      // Only a successful adjustment is remembered; if both fail the stored one stays.
      regionStates.put(pressedRegion, hint);
    }
    else if (listener.advance(opp)) {
      regionStates.put(pressedRegion, opp);
    }
    return true;
  }

  /**
   * Returns the appropriate scroll operation for the currently pressed direction.
   *
   * @param increase True to get the increase-operation, false to get the decrease-operation.
   *
   * @return Scroll hint to use.
   */
  private WidgetFragment.VisibilityAdjustment getScrollAction(final boolean increase) {
    // Regions 1 and 4 use the Before adjustments, 2 and 8 the After ones.
    final boolean inner = pressedRegion == 1 ||
                 pressedRegion == 4;
    if (inner) {
      return increase ? WidgetFragment.VisibilityAdjustment.IncreaseBefore : WidgetFragment.VisibilityAdjustment.DecreaseBefore;
    }
    return increase ? WidgetFragment.VisibilityAdjustment.IncreaseAfter : WidgetFragment.VisibilityAdjustment.DecreaseAfter;
  }

  /**
   * Handles the end of a tracked scroll, either as a fling or as a final step.
   *
   * @param event Touch event.
   *
   * @return True if the action was handled, false if not.
   */
  public boolean onTouchReleased(final android.view.MotionEvent event) {
    // Only a gesture that scrolled is finished here; taps return false.
    if (pressedRegion != 0 && listener != null && scrolling) {
      scrolling        = false;
      // inc is true when the velocity points the way the region counts as positive.
      final boolean inc  = (velocity > 0) == (pressedRegion == 2 ||
                         pressedRegion == 8);

      // Threshold is 400 dp/s, e.g. 800 px/s at density 2.0, and applies in either direction.
      if (Math.abs(velocity) >= slopThreshold) {
        // Fast enough to count as a fling: apply the operation repeatedly.
        final WidgetFragment.VisibilityAdjustment operation = getScrollAction(inc);
        listener.advanceRepeatedly(operation);
      }
      else {
        final boolean directionPositive = pressedRegion == 2 ||
                pressedRegion == 8;
        listener.step(totalDistance, directionPositive, true);
      }
      // Reset so the next gesture's first sample gets full weight and its deltas start from zero.
      totalDistance = 0;
      lastEventTime = 0;
      velocity = 0;
      return true;
    }
    return false;
  }
}

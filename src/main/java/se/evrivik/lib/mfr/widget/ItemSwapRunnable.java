package se.evrivik.lib.mfr.widget;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Used to swap old and current view when the transition has completed to prepare for the next
 * transition.
 */
class ItemSwapRunnable implements Runnable {
  final WidgetFragment.DynamicResizeOperation holder;

  ItemSwapRunnable(final WidgetFragment.DynamicResizeOperation holder2) {
    holder = holder2;
  }

  @Override
  public void run() {
    // Zero layout size means the view ended collapsed, so it is hidden and its stored rect
    // applied.
    if (holder.layoutSize(holder.currentView) == 0) {
      // A view without calculated width is hidden.
      holder.owner.setWidgetVisibility(
          holder.currentView,
          (String)holder.currentView.getTag(),
          View.GONE,
          false);
      WidgetFragment.DynamicResizeOperation.applyRect(holder.currentView, holder.currentRect);
    }
    else {
      holder.owner.setWidgetVisibility(
          holder.currentView,
          (String)holder.currentView.getTag(),
          View.VISIBLE,
          false);
    }

    final android.view.ViewParent layout = holder.container.getParent();
    // The parent must be a LinearLayout; weights are reset and a layout requested before the state
    // becomes Finished.
    WidgetFragment.DynamicResizeOperation.setWeights((LinearLayout)layout, false);
    holder.container.getParent().requestLayout();
    holder.state = WidgetFragment.DynamicResizeOperation.ResizeState.Finished;
  }
}

/*
 * Shows one widget at a time from the carousel plugin's items and moves between them by swipe,
 * hint click or navigator selection, all routed into moveTo. Each item is hosted as a child
 * fragment that showItem puts into the widget container. Before an item is left, its fragment
 * state is stored by plugin id and handed back when that item returns, and the whole map is kept
 * across recreation in the instance-state bundle. When all views exist and animations are enabled,
 * moveTo slides a snapshot of the old widget out while the new one grows in, and hint and
 * navigator updates wait for the animation's end action.
 */
package se.evrivik.lib.mfr.widget;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.HashMap;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.AnimationUtils;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Fragment controller that displays and swipes between consecutive widgets.
 */
public class CarouselFragment extends PluginFragment<CarouselPlugin> {
  /**
   * Bundle keys for the current index and for the nested bundle of per-plugin fragment states.
   */
  private static final String ARG_CURRENT_INDEX = "se.evrivik.lib.mfr.WidgetCarousel.CurrentIndex";
  private static final String ARG_SAVED_STATES  = "se.evrivik.lib.mfr.WidgetCarousel.SavedStates";

  private static final int ANIMATION_TRANSITION_MS = 250;

  /**
   * Set in onCreate and left empty when no plugin is available, so later methods can rely on it
   * being non-null.
   */
  private ArrayList<CarouselPlugin.CarouselItem>    items;
  /**
   * Package-visible so NavigatorCheckListener can turn an absolute navigator index into a relative
   * step; clampIndex keeps it in range and gives 0 on an empty list.
   */
  int currentIndex;

  private CarouselNavigator           navigator;
  private TextView                    emptyLabel;
  private ImageView                   oldWidgetImage;
  private View                        widgetView;
  private View                        prevHintView;
  private View                        nextHintView;
  /**
   * Keyed by plugin id, so items that share a plugin id also share one saved state.
   */
  private final HashMap<String,Fragment.SavedState> savedStates = new HashMap<>();

  private boolean hasNext(final int index) {
    // Example: with 3 items, index 1 has a next item and index 2 does not.
    return index < items.size() - 1;
  }

  private boolean hasPrevious(final int index) {
    return index > 0;
  }

  private void updateEmptyState() {
    if (widgetView != null) {
      widgetView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }
    if (emptyLabel != null) {
      emptyLabel.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Clears any transforms applied to the widget hints and hides the transition image.
   */
  final void resetTransforms() {
    if (prevHintView != null) {
      prevHintView.setTranslationX(0);
    }
    if (nextHintView != null) {
      nextHintView.setTranslationX(0);
    }
    if (oldWidgetImage != null) {
      oldWidgetImage.setVisibility(View.GONE);
      oldWidgetImage.setScaleY(1);
      oldWidgetImage.setTranslationX(0);
    }
  }

  private void saveCurrentState() {
    final FragmentManager fm = getChildFragmentManager();

    // Save the state of the current item.
    final Fragment container = fm.findFragmentById(MfrViewIds.widget_container);
    if (container != null) {
      final String pluginId = items.get(currentIndex).getPluginId();
      // Runs while currentIndex still points at the outgoing item, so the state is filed under
      // that item's plugin id; no container fragment means nothing is saved.
      savedStates.put(pluginId,fm.saveFragmentInstanceState(container));
    }
  }

  private int clampIndex(final int index) {
    // Example: with size 3, index 5 gives 2 and index -1 gives 0; an empty list gives 0 because
    // max(0, -1) wins.
    return Math.max(0,Math.min(index,items.size() - 1));
  }

  /**
   * Updates the widget hints to match the state of the current item.
   */
  final void updateHints() {
    if (prevHintView != null) {
      prevHintView.setVisibility(hasPrevious(currentIndex) ? View.VISIBLE : View.INVISIBLE);
    }
    if (nextHintView != null) {
      nextHintView.setVisibility(hasNext(currentIndex) ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Updates the navigator to show the current index.
   */
  final void syncNavigator() {
    if (navigator != null) {
      navigator.setCurrentIndex(currentIndex);
    }
  }

  /**
   * Sets the current item.
   *
   * @param step Negative or positive distance to move the current item.
   */
  void moveTo(final int step) {
    final int oldIndex = currentIndex;
    final int newIndex = clampIndex(oldIndex + step);
    // Steps past either end are clamped, so moving +1 from the last item gives the same index and
    // returns without saving or animating.
    if (newIndex == oldIndex) {
      return;
    }

    // The old fragment should remember its current state for when the user returns to it.
    saveCurrentState();

    // Need all the references in place to perform the animation.
    if (prevHintView != null && nextHintView != null && oldWidgetImage != null &&
       widgetView != null && AnimationUtils.isAnimationEnabled(getContext())) {
      final ArrayList<ViewPropertyAnimatorCompat> anims = new ArrayList<>();

      // Scaled height for the transition image.
      final float scaleY              = (float)prevHintView.getHeight() / (float)widgetView.getHeight();
      final float outTranslationX;

      // The incoming and outgoing X translations are measured between the hint and widget edges.
      if (step > 0) {
        // Moving forward, the old widget leaves toward the previous hint; a hint right edge of 60
        // minus a widget right edge of 660 gives -600, a leftward shift.
        outTranslationX = prevHintView.getRight() - widgetView.getRight();
        if (prevHintView.getVisibility() == View.VISIBLE) {
          final ViewPropertyAnimatorCompat hintAnim = ViewCompat.animate(prevHintView).translationX(outTranslationX);
          anims.add(hintAnim);
        }
      }
      else {
        // Moving backward, it leaves to the right, measured between the left edges of the next
        // hint and the widget.
        outTranslationX = nextHintView.getLeft() - widgetView.getLeft();
        if (nextHintView.getVisibility() == View.VISIBLE) {
          final ViewPropertyAnimatorCompat hintAnim = ViewCompat.animate(nextHintView).translationX(outTranslationX);
          anims.add(hintAnim);
        }
      }

      // Animate the transition image out.
      final ViewPropertyAnimatorCompat imageAnim = ViewCompat.animate(oldWidgetImage)
          .scaleY(scaleY)
          .translationX(outTranslationX)
          .withEndAction(new LayoutRefresher(this));
      // Only the snapshot animator carries the LayoutRefresher end action, which clears transforms
      // and then updates the hints and navigator.
      anims.add(imageAnim);

      final float inTranslationX;

      // Show a snapshot of the outgoing widget.
      oldWidgetImage.setImageBitmap(getViewBitmap(widgetView));
      // The snapshot is taken before showItem replaces the container's fragment, so it still shows
      // the outgoing widget.
      oldWidgetImage.setVisibility(View.VISIBLE);
      if (step > 0) {
        // The new widget enters from the opposite hint, and that hint slides back into place only
        // if the new index has a further item.
        inTranslationX = nextHintView.getLeft() - widgetView.getLeft();
        if (hasNext(newIndex)) {
          nextHintView.setTranslationX(inTranslationX);
          nextHintView.setVisibility(View.VISIBLE);
          anims.add(ViewCompat.animate(nextHintView).translationX(0));
        }
        else {
          nextHintView.setVisibility(View.INVISIBLE);
        }
      }
      else {
        inTranslationX = prevHintView.getRight() - widgetView.getRight();
        if (hasPrevious(newIndex)) {
          prevHintView.setTranslationX(inTranslationX);
          prevHintView.setVisibility(View.VISIBLE);
          anims.add(ViewCompat.animate(prevHintView).translationX(0));
        }
        else {
          prevHintView.setVisibility(View.INVISIBLE);
        }
      }
      // The incoming widget starts at the hint's position and height and animates to its normal
      // place and scale.
      widgetView.setTranslationX(inTranslationX);
      widgetView.setScaleY(scaleY);

      // Animate the incoming widget item.
      final ViewPropertyAnimatorCompat widgetAnim = ViewCompat.animate(widgetView).scaleY(1).translationX(0);
      anims.add(widgetAnim);

      // Show the new widget item.
      showItem(items.get(newIndex));
      // Set before the animators start, so the end action sees the new index.
      currentIndex = newIndex;

      for (final ViewPropertyAnimatorCompat anim : anims) {
        anim.setDuration(ANIMATION_TRANSITION_MS);
        anim.start();
      }
    }
    else {
      // Just show the new widget without animations.
      showItem(items.get(newIndex));
      currentIndex = newIndex;
      // Without animation there is no end action, so the hints and navigator are refreshed here.
      updateHints();
      syncNavigator();
    }
  }

  /**
   * Returns a bitmap of the current view.
   *
   * @param view View to create a bitmap for.
   *
   * @return Screen bitmap or null if there were an error.
   */
  private android.graphics.Bitmap getViewBitmap(final View view) {
    // Holds the willNotCacheDrawing flag, which is put back after the copy.
    final boolean wasEnabled = view.willNotCacheDrawing();

    view.setWillNotCacheDrawing(false);

    final int    cacheBackgroundColor = view.getDrawingCacheBackgroundColor();
    // A transparent cache background leaves empty pixels clear, and a cache built with another
    // background colour is destroyed so it gets rebuilt.
    view.setDrawingCacheBackgroundColor(0x00000000);
    if (cacheBackgroundColor != 0) {
      view.destroyDrawingCache();
    }
    view.buildDrawingCache();
    final android.graphics.Bitmap cacheBitmap = view.getDrawingCache();
    if (cacheBitmap == null) {
      Logger.error("Failed getViewBitmap(" + view + ")",new RuntimeException());
      return null;
    }
    // The cache bitmap is freed by destroyDrawingCache on the next line, so an independent copy is
    // returned.
    final android.graphics.Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
    view.destroyDrawingCache();
    view.setWillNotCacheDrawing(wasEnabled);
    view.setDrawingCacheBackgroundColor(cacheBackgroundColor);
    return bitmap;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final CarouselPlugin plugin = getPlugin();
    if (plugin == null) {
      items = new ArrayList<>();
      popBackStackIfNeeded();
      return;
    }
    items = plugin.getWidgets();
    int index = 0;
    if (savedInstanceState != null) {
      // A restored index may no longer fit if the plugin now returns fewer widgets, and clampIndex
      // below corrects it.
      index = savedInstanceState.getInt(ARG_CURRENT_INDEX,0);

      // Restore saved states for each previously shown item.
      final Bundle stateObj = savedInstanceState.getBundle(ARG_SAVED_STATES);
      if (stateObj != null) {
        // The class loader lets the Parcelable Fragment.SavedState values be unmarshalled from the
        // bundle.
        stateObj.setClassLoader(Fragment.SavedState.class.getClassLoader());
        for (final String key : stateObj.keySet()) savedStates.put(key, (Fragment.SavedState) stateObj.getParcelable(key));
      }
    }
    currentIndex = clampIndex(index);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(ARG_CURRENT_INDEX,currentIndex);
    final Bundle states = new Bundle();
    // Each stored fragment state goes into a nested bundle under its plugin id, which onCreate
    // reads back.
    for (final String key : savedStates.keySet()) states.putParcelable(key, savedStates.get(key));
    outState.putBundle(ARG_SAVED_STATES,states);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mfr_widget_carousel_fragment,container,false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view,savedInstanceState);
    // Swipes are only wired up when the inflated root is a CarouselLayout.
    if (view instanceof CarouselLayout) {
      ((CarouselLayout)view).setOnSwipeListener(new SwipeListener(this));
    }

    navigator = view.findViewById(MfrViewIds.navigator);
    setupNavigator(navigator);

    oldWidgetImage = view.findViewById(MfrViewIds.old_widget_image);
    widgetView = view.findViewById(MfrViewIds.widget_item);
    emptyLabel = view.findViewById(MfrViewIds.empty_label);
    prevHintView = view.findViewById(MfrViewIds.prev_hint);
    nextHintView = view.findViewById(MfrViewIds.next_hint);

    if (prevHintView != null) {
      prevHintView.setOnClickListener(new PreviousClickListener(this));
    }
    if (nextHintView != null) {
      nextHintView.setOnClickListener(new NextClickListener(this));
    }

    // If this is a new instance set up the current item.
    if (savedInstanceState == null && !items.isEmpty()) {
      // On recreation the child fragment manager restores the container's fragment itself, so a
      // new one is added only for a fresh instance with at least one item.
      showItem(items.get(currentIndex));
    }

    updateHints();
    updateEmptyState();
  }

  /**
   * Setup the item navigation widget, or hide it if not needed.
   *
   * @param navigator Navigation radio widget.
   */
  private void setupNavigator(final CarouselNavigator navigator) {
    if (navigator == null) {
      return;
    }
    // One item or fewer needs no navigation, so the navigator is hidden and gets no listener.
    if (items.size() <= 1) {
      navigator.setVisibility(View.GONE);
      return;
    }

    navigator.setMinIndex(0);
    navigator.setMaxIndex(items.size() - 1);
    navigator.setCurrentIndex(currentIndex);
    // The listener is attached only after the initial index is set.
    navigator.setOnCheckedChangeListener(new NavigatorCheckListener(this,navigator));
  }

  /**
   * Shows the currently selected item.
   *
   * @param item Selected item to show.
   */
  private void showItem(final CarouselPlugin.CarouselItem item) {
    if (item == null) {
      return;
    }
    final FragmentTransaction t = getChildFragmentManager().beginTransaction();
    // An item whose plugin is not registered is logged and skipped, and the container keeps its
    // previous fragment.
    final Plugin plugin = MfrApplication.getInstance().getPluginById(item.getPluginId());
    if (plugin == null) {
      Logger.error("Plugin for carousel widget not found: " + item.getPluginId());
      return;
    }
    final Bundle args = new Bundle();
    args.putString("se.evrivik.lib.mfr.PluginId",item.getPluginId());
    args.putInt("view_type",item.getViewType());
    args.putBoolean("se.evrivik.lib.mfr.Widget",true);

    final Fragment fragment = plugin.createFragment(args);
    if (fragment == null) {
      Logger.error("No widget fragment for plugin: " + item.getPluginId());
      return;
    }

    fragment.setArguments(args);
    // Gives the new fragment the state saved for its plugin id, or null if there is none, so a
    // revisited item picks up where it was left.
    fragment.setInitialSavedState(savedStates.get(item.getPluginId()));

    // replace removes the container's current fragment, which is why moveTo calls saveCurrentState
    // first.
    t.replace(MfrViewIds.widget_container,fragment);
    t.commit();
  }
}

/*
 * Builds a strip of plugin widget frames from the layout config for the current screen orientation
 * and hosts one child fragment per widget. Layout configs are read in onCreate. onCreateView then
 * reuses, adds or removes child fragments by a stable tag, and gives each a view id that is kept
 * per tag. Each frame gets a VisibilityOperationHandler, which creates a DynamicResizeOperation.
 * That operation grows or shrinks the widget by collapsing or revealing neighbouring widgets that
 * are not marked important. The per-tag view ids and visibilities are saved and restored through
 * the instance state bundle, so they survive recreation.
 */
package se.evrivik.lib.mfr.widget;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.ViewCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.AnimationUtils;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrDimensionsIds;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.mfr.plugin.Plugin;

public class WidgetFragment extends PluginFragment<WidgetPlugin> {
    /**
     * Fade length in milliseconds for show and hide, and the full length that resize animations
     * scale down from.
     */
    private int                                      animationDuration = 250;
    /**
     * Generated view id for each fragment tag, saved in instance state so a recreated fragment
     * finds a container with the same id.
     */
    private final HashMap<String, Integer>           viewIds           = new HashMap<>();
    /**
     * Last known or intended visibility for each fragment tag. It is saved in instance state and
     * read by layout and resize code instead of the live view state.
     */
    private final HashMap<String, Integer>           visibilities      = new HashMap<>();
    private       WidgetPlugin.WidgetLayout          portraitConfig;
    private       WidgetPlugin.WidgetLayout          landscapeConfig;

    private static boolean isHorizontal(final WidgetPlugin.WidgetLayout layout) {
        return layout.getAxis() == WidgetPlugin.WidgetLayout.Axis.Horizontal;
    }

    /**
     * Any orientation other than landscape gets the portrait layout. After onCreate both fields
     * are null or both are set.
     */
    private WidgetPlugin.WidgetLayout currentConfig() {
        final Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return landscapeConfig;
        }
        return portraitConfig;
    }

    private boolean isCurrentHorizontal() {
        return isHorizontal(currentConfig());
    }

    /**
     * With no layout (plugin missing in onCreate), only the empty inflated layout is returned and
     * no child fragments are touched.
     */
    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState)
    {
        final WidgetPlugin.WidgetLayout layout = currentConfig();
        final View main = inflater.inflate(R.layout.mfr_widget_fragment, container, false);
        if (layout == null) {
            return main;
        }
        final LinearLayout widgetContainer = (LinearLayout) main.findViewById(MfrViewIds.widget_container);
        widgetContainer.setOrientation(isHorizontal(layout) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        final FragmentManager fm = getChildFragmentManager();
        // Every existing child fragment starts as a removal candidate. Those matched by tag are
        // taken off the list, so fragments of widgets no longer in the layout are removed in the
        // same transaction.
        final ArrayList<Fragment> fragmentsToRemove = new ArrayList<>(fm.getFragments());
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();

        for (final WidgetPlugin.WidgetLayout.WidgetConfig widgetConfig : layout.getWidgets()) {
            final Plugin plugin = MfrApplication.getInstance().getPluginById(widgetConfig.getPluginId());
            if (plugin == null) {
                Logger.error("Sub plugin for widget not found: " + widgetConfig.getPluginId());
                continue;
            }

            final View child = inflater.inflate(R.layout.mfr_widget_frame, widgetContainer, false);
            if (!(child instanceof WidgetFrameLayout)) {
                Logger.error("Layout for widget must be an instance of WidgetFrameLayout but was: " + child.getClass());
                continue;
            }

            final String fragmentTag = fragmentTag(widgetConfig, layout);
            // Reusing the stored id lets a fragment restored by the FragmentManager attach to the
            // matching container after recreation.
            final int viewId = viewIdFor(fragmentTag);

            // An existing fragment found by tag is kept with its state. A new one is created only
            // when none exists.
            Fragment fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                final Bundle fragmentArguments = new Bundle();
                fragmentArguments.putString("se.evrivik.lib.mfr.PluginId", widgetConfig.getPluginId());
                fragmentArguments.putInt("view_type", widgetConfig.getViewType());
                fragmentArguments.putBoolean("se.evrivik.lib.mfr.Widget", true);
                fragment = plugin.createFragment(fragmentArguments);
                if (fragment == null) {
                    Logger.error("No fragment for widget of plugin: " + widgetConfig.getPluginId());
                    continue;
                }

                fragment.setArguments(fragmentArguments);
                fragmentTransaction.add(viewId, fragment, fragmentTag);
            } else {
                fragmentsToRemove.remove(fragment);
            }

            // Compared by identity, so only the actual final list entry counts as last, even if an
            // earlier entry is equal.
            final boolean last = widgetConfig == layout.getWidgets().get(layout.getWidgets().size() - 1);
            final WidgetFrameLayout widgetLayout = (WidgetFrameLayout) child;
            widgetLayout.bind(widgetConfig, layout.getAxis(), last);
            widgetLayout.setExpandableDirectionsMask(expandableDirectionsMask(widgetConfig, layout));
            widgetLayout.setTitle(widgetConfig.getLabel());
            widgetLayout.setVisibilityOperationHandler(new VisibilityOperationHandler(fragment));
            widgetLayout.setTag(fragmentTag);
            // Restores the saved visibility, or records the inflated default the first time this
            // tag is seen.
            widgetLayout.setVisibility(visibilityFor(widgetLayout, fragmentTag));
            widgetContainer.addView(widgetLayout);
            // The id goes on the inner widget view, which is the container the transaction adds
            // the fragment into.
            widgetLayout.getWidgetView().setId(viewId);
        }

        for (final Fragment fragmentToRemove : fragmentsToRemove) {
            fragmentTransaction.remove(fragmentToRemove);
        }

        // Adds and removes are committed together in one transaction after all frames are in the
        // hierarchy.
        fragmentTransaction.commit();
        return main;
    }

    /**
     * Sets one bit for each side that has a non-important widget: bits 0 and 1 for before and
     * after in a vertical layout, bits 2 and 3 in a horizontal one. For example, horizontal [A,
     * target, C] with A and C not important gives 4 | 8 = 12. A widget with weight 0 always gets
     * 0.
     */
    private int expandableDirectionsMask(final WidgetPlugin.WidgetLayout.WidgetConfig widgetConfig,
                                         final WidgetPlugin.WidgetLayout layout)
    {
        if (widgetConfig.getWeight() == 0) {
            return 0;
        }
        int mask = 0;
        boolean before = true;
        for (final WidgetPlugin.WidgetLayout.WidgetConfig child : layout.getWidgets()) {
            if (child == widgetConfig) {
                before = false;
                continue;
            }
            if (!child.isImportant()) {
                mask |= before
                    ? isHorizontal(layout) ? 1 << 2 : 1 << 0
                    : isHorizontal(layout) ? 1 << 3 : 1 << 1;
            }
        }

        return mask;
    }

    /**
     * Returns an orientation request. Both orientations available gives unspecified, only
     * landscape gives sensor landscape, and anything else (including neither) gives sensor
     * portrait.
     */
    @Override
    public int getDefaultResultCode() {
        final boolean landscape = isOrientationAvailable(WidgetPlugin.WidgetLayout.Orientation.Landscape);
        final boolean portrait = isOrientationAvailable(WidgetPlugin.WidgetLayout.Orientation.Portrait);
        if (landscape && portrait) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (landscape) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Builds a tag from plugin id, view type and how many earlier widgets share both, so
     * duplicates stay distinct. For example, widgets [p/1, q/2, p/1] get indexes 0, 0 and 1.
     */
    private String fragmentTag(final WidgetPlugin.WidgetLayout.WidgetConfig widgetConfig,
                               final WidgetPlugin.WidgetLayout layout)
    {
        int index = 0;
        for (WidgetPlugin.WidgetLayout.WidgetConfig wc : layout.getWidgets()) {
            if (wc == widgetConfig) {
                break;
            }
            if (isSameWidget(wc, widgetConfig)) {
                index++;
            }
        }
        return String.format(Locale.US, "WidgetFragmentTag_%s_%d_%d",
            widgetConfig.getPluginId(), widgetConfig.getViewType(), index);
    }

    /**
     * A layout whose orientation is Any matches either request. Because onCreate copies one config
     * into the other, one layout can answer for both.
     */
    private boolean isOrientationAvailable(final WidgetPlugin.WidgetLayout.Orientation orientation) {
        boolean match = false;
        if (landscapeConfig != null) {
            match |= landscapeConfig.getOrientation() == orientation;
            match |= landscapeConfig.getOrientation() == WidgetPlugin.WidgetLayout.Orientation.Any;
        }

        if (portraitConfig != null) {
            match |= portraitConfig.getOrientation() == orientation;
            match |= portraitConfig.getOrientation() == WidgetPlugin.WidgetLayout.Orientation.Any;
        }

        return match;
    }

    private boolean isSameWidget(final WidgetPlugin.WidgetLayout.WidgetConfig wc1,
                                 final WidgetPlugin.WidgetLayout.WidgetConfig wc2) {
        if (!wc1.getPluginId().equals(wc2.getPluginId())) {
            return false;
        }
        return wc1.getViewType() == wc2.getViewType();
    }

    /**
     * A missing plugin pops the back stack and leaves both configs null. If only one orientation
     * has a layout, it is used for both.
     */
    @Override
    public void onCreate(final Bundle args) {
        super.onCreate(args);
        final WidgetPlugin plugin = getPlugin();
        if (plugin == null) {
            popBackStackIfNeeded();
            return;
        }

        portraitConfig = plugin.getLayout(WidgetPlugin.WidgetLayout.Orientation.Portrait);
        landscapeConfig = plugin.getLayout(WidgetPlugin.WidgetLayout.Orientation.Landscape);

        if (portraitConfig == null) {
            portraitConfig = landscapeConfig;
        } else if (landscapeConfig == null) {
            landscapeConfig = portraitConfig;
        }

        // The args bundle here is the saved instance state. The maps hold whatever
        // onSaveInstanceState stored under the same keys.
        if (args != null) {
            Serializable s = args.getSerializable("se.evrivik.lib.mfr.WidgetViewIds");
            if (s instanceof HashMap) {
                viewIds.putAll((HashMap<String, Integer>) s);
            }
            s = args.getSerializable("se.evrivik.lib.mfr.WidgetVisibilities");
            if (s instanceof HashMap) {
                visibilities.putAll((HashMap<String, Integer>) s);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle args) {
        super.onSaveInstanceState(args);
        args.putSerializable("se.evrivik.lib.mfr.WidgetViewIds", viewIds);
        args.putSerializable("se.evrivik.lib.mfr.WidgetVisibilities", visibilities);
    }

    private int viewIdFor(final String tag) {
        Integer id = viewIds.get(tag);
        if (id == null) {
            id = ViewCompat.generateViewId();
            viewIds.put(tag, id);
        }
        return id;
    }

    /**
     * The first lookup records the view's current visibility, so later calls return the stored
     * value even if the view changes.
     */
    private int visibilityFor(final View view, final String tag) {
        Integer vis = visibilities.get(tag);
        if (vis == null) {
            vis = view.getVisibility();
            visibilities.put(tag, vis);
        }
        return vis;
    }

    /**
     * The map is updated at once, even while a fade is still running, so layout and resize code
     * already see the intended visibility.
     */
    void setWidgetVisibility(final View widget, final String tag, final int visibility, final boolean animated) {
        if (animated && AnimationUtils.isAnimationEnabled(getContext())) {
            if (visibility == View.GONE) {
                final AnimatorSet animator = AnimationUtils.createFadeAnimator(widget, animationDuration, false);
                animator.addListener(new HideAfterAnimation(this, widget));
                animator.start();
            } else {
                final AnimatorSet animator = AnimationUtils.createFadeAnimator(widget, animationDuration, true);
                animator.addListener(new ShowOnStartListener(this, widget));
                animator.start();
            }
        } else {
            widget.setVisibility(visibility);
        }
        visibilities.put(tag, visibility);
    }

    /**
     * Estimates the rectangle a widget would take if shown. It adds up the fixed sizes, the
     * separators and the weights of visible widgets plus the target (even if it is gone). Then it
     * gives the target its size plus its weight share of the remaining space, measures it with
     * AT_MOST limits and insets by margins. Returns null without a view or when the target is not
     * in the layout.
     */
    private Rect widgetBounds(final View target) {
        final View container = getView();
        if (container == null) {
            return null;
        }

        Rect result = null;
        final WidgetPlugin.WidgetLayout layout = currentConfig();
        int totalSize = 0;
        int totalWeight = 0;
        WidgetPlugin.WidgetLayout.WidgetConfig targetConfig = null;

        for (final WidgetPlugin.WidgetLayout.WidgetConfig widget : layout.getWidgets()) {
            final String tag = fragmentTag(widget, layout);
            final View child = container.findViewWithTag(tag);
            if (child == target) {
                targetConfig = widget;
            } else if (child == null || visibilityFor(child, tag) == View.GONE) {
                continue;
            }

            // A separator width is added before every counted widget except the first.
            if (totalSize > 0 || totalWeight > 0) {
                totalSize += getResources().getDimensionPixelSize(R.dimen.mfr_widget_separator_width);
            }

            totalSize += widget.getSizePx(getResources());
            totalWeight += widget.getWeight();
        }

        if (targetConfig != null) {
            final View parent = container.findViewById(MfrViewIds.widget_container);
            final int parentSize;
            if (parent != null) {
                parentSize = isHorizontal(layout) ? parent.getWidth() : parent.getHeight();
            } else {
                parentSize = 0;
            }
            int w, h;
            int targetSize = targetConfig.getSizePx(getResources());
            final int weightValue = targetConfig.getWeight();
            if (weightValue > 0) {
                // For example, parent 1000, visible A of 100 px weight 0, target 0 px weight 1,
                // visible C 0 px weight 1, separator 10: totalSize 120, totalWeight 2, target gets
                // 880 * 1 / 2 = 440.
                targetSize += (int) ((double) ((parentSize - totalSize) * weightValue) / (double) totalWeight);
            }
            if (isHorizontal(layout)) {
                w = targetSize;
                h = parent != null ? parent.getHeight() : 0;
            } else {
                w = parent != null ? parent.getWidth() : 0;
                h = targetSize;
            }

            target.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

            result = new Rect(0, 0, target.getMeasuredWidth(), target.getMeasuredHeight() );
            final ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                result.top += ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
                result.left += ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin;
                result.bottom -= ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
                result.right -= ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin;
            }
        }

        return result;
    }

    /**
     * Returns the frames of non-important widgets after or before the tag in layout order, nearest
     * first, skipping any not found in the container. Returns null if the tag is not in the
     * layout.
     */
    private ArrayList<View> findNeighbours(final String tag, final View container, final boolean after) {
        final WidgetPlugin.WidgetLayout layout = currentConfig();
        final ArrayList<WidgetPlugin.WidgetLayout.WidgetConfig> widgets =layout.getWidgets();

        final ArrayList<String> tags = new ArrayList<>();
        for (final WidgetPlugin.WidgetLayout.WidgetConfig wc : widgets) {
            tags.add(fragmentTag(wc, layout));
        }
        final int startIndex = tags.indexOf(tag);
        if (startIndex < 0) {
            Logger.error("Widget not found: " + tag);
            return null;
        }

        final ArrayList<View> result = new ArrayList<>();
        final int step =  after ? +1 : -1;
        for (int i = startIndex + step; i >= 0 && i < tags.size(); i += step) {
            if (widgets.get(i).isImportant()) {
                continue;
            }
            final View w = container.findViewWithTag(tags.get(i));
            if (w != null) {
                result.add(w);
            }
        }

        return result;
    }

    /**
     * Requested resize steps. advance looks at the widgets after only for the After variants, and
     * treats only the Increase variants as growth.
     */
    public enum VisibilityAdjustment {
        DecreaseAfter,
        DecreaseBefore,
        Hide,
        IncreaseAfter,
        IncreaseBefore,
        Show
    }


    /**
     * One handler per widget frame. It holds at most one active resize operation and reuses it
     * until that operation reaches Finished.
     */
    public class VisibilityOperationHandler {
        private final Fragment fragment;
        private DynamicResizeOperation resizer;

        private VisibilityOperationHandler(final Fragment fragment) {
            this.fragment = fragment;
        }
        /**
         * Keeps calling advance until one returns false, and reports whether at least one call
         * succeeded.
         */
        public boolean advanceRepeatedly(final VisibilityAdjustment adjustment)
        {
            boolean result = false;
            while(true)
            {
                if(!advance(adjustment))
                {
                    break;
                }
                result = true;
            }
            return result;
        }
        /**
         * Before a Finished operation is replaced, the existing one is reused. A Finishing
         * operation refuses new steps, so a second advance during its animation returns false.
         */
        public boolean advance(final VisibilityAdjustment adjustment) {
            boolean expand = adjustment == VisibilityAdjustment.IncreaseAfter ||
                    adjustment == VisibilityAdjustment.DecreaseAfter;
            resizer = ensureResizer(expand);
            if (resizer == null || resizer.getState() == DynamicResizeOperation.ResizeState.Finishing) {
                return false;
            }
            final boolean increase = adjustment == VisibilityAdjustment.IncreaseAfter ||
                    adjustment == VisibilityAdjustment.IncreaseBefore;
            final int extent = increase ? +1 : -1;
            return resizer.resizeTo(extent, true);
        }

        /**
         * A direct step only moves an operation that already exists. A non-direct step may create
         * one and applies an incremental resize.
         */
        public boolean step(final int extent, final boolean expand, final boolean direct) {
            if (direct) {
                return stepResize(extent);
            }

            resizer = ensureResizer(expand);
            if (resizer == null || resizer.getState() == DynamicResizeOperation.ResizeState.Finishing) {
                return false;
            }

            return resizer.resize(extent);
        }

        private boolean stepResize(final int extent) {
            if (resizer != null && resizer.getState() != DynamicResizeOperation.ResizeState.Finishing) {
                return resizer.resizeTo(extent, false);
            }
            return false;
        }


        /**
         * Builds the operation from the frame tagged like this handler's fragment and its flexible
         * neighbours in the requested direction. Returns null if there is no view, no frame or no
         * neighbour.
         */
        private DynamicResizeOperation ensureResizer(final boolean expand) {
            if (resizer == null || resizer.getState() == DynamicResizeOperation.ResizeState.Finished) {
                final View mainView = WidgetFragment.this.getView();
                if (mainView == null) {
                    return null;
                }

                final String tag = fragment.getTag();
            final WidgetFrameLayout resizeView = (WidgetFrameLayout) mainView.findViewWithTag(tag);
                if (resizeView == null) {
                    Logger.info("No view found for " + tag);
                    return null;
                }

                final LinearLayout container = (LinearLayout) mainView.findViewById(MfrViewIds.widget_container);
                final ArrayList<View> neighbours = findNeighbours(tag, container, expand);
                if (neighbours == null || neighbours.isEmpty()) {
                    Logger.info("No flexible neighbour found for " + tag);
                    return null;
                }

                resizer = new DynamicResizeOperation(WidgetFragment.this, resizeView, neighbours);
            }

            return resizer;
        }
    }

    /**
     * Resizes one widget frame (container) by taking space from, or giving space to, one neighbour
     * at a time. A positive delta widens the frame and shrinks a visible neighbour. A negative
     * delta narrows the frame and grows a gone neighbour that was made visible.
     */
    static class DynamicResizeOperation {
        private final Rect containerRect;
        final WidgetFragment owner;
        final View container;
        private final boolean horizontal;
        private final ArrayList<View> views;
        private final ArrayList<Rect> viewRects = new ArrayList<>();
        private final Bounds bounds = new Bounds();
        View currentView;
        Rect currentRect;
        ResizeState state = ResizeState.Initial;
        private int startSize;

        /**
         * Captures each neighbour's rectangle now. Zero-sized ones, such as gone widgets, use the
         * widgetBounds estimate, so each has a full size to grow back to.
         */
        DynamicResizeOperation(final WidgetFragment owner,
                               final View container,
                               final ArrayList<View> views) {
            this.owner = owner;
            horizontal = owner.isCurrentHorizontal();
            this.container = container;
            this.views = views;

            for (final View v : views) {
                final Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()   );
                if ((r.width() == 0) || (r.height() == 0)) {
                    final Rect sizeRect = owner.widgetBounds(v);
                    if (sizeRect != null) {
                        r.right = r.left + sizeRect.width();
                        r.bottom = r.top + sizeRect.height();
                    }
                }
                viewRects.add(r);
            }

            containerRect = new Rect(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());

            // The frame's parent is the widget_container LinearLayout. Every child there is
            // switched to a fixed pixel size with weight 0, so later size changes move space
            // directly between frames.
            setWeights((LinearLayout) container.getParent(), true);
        }

        /**
         * Used to put a neighbour back to its captured bounds and full opacity when selection
         * moves to another neighbour.
         */
        static void applyRect(final View view, final Rect rect) {
            view.setTop(rect.top);
            view.setLeft(rect.left);
            view.setBottom(rect.bottom);
            view.setRight(rect.right);

            // finally, alpha should be 1
            view.setAlpha(1);
        }

        // extent is the visibility searched for: VISIBLE scans forward, otherwise backward for GONE
        private View findTarget(final int extent) {
            if(extent == 0) {
                for (int i = 0; i < views.size(); i++) {
                    final View v = views.get(i);
                    if (owner.visibilityFor(v, (String) v.getTag()) == View.VISIBLE) {
                        return v;
                    }
                    // A partly resized current view keeps being chosen until its size matches its
                    // captured rectangle, so it is finished before the next neighbour is used.
                    if (v == currentView && sizeOf(v) != rectSize(viewRects.get(i))) {
                        return v;
                    }
                }
            }
            else
            {
                // The list is nearest first, so this backward scan picks the farthest gone
                // neighbour first.
                for (int i = views.size() - 1; i >= 0; i--) {
                    final View v = views.get(i);
                    if (owner.visibilityFor(v, (String) v.getTag()) == View.GONE) {
                        return v;
                    }
                    if (v == currentView && sizeOf(v) != rectSize(viewRects.get(i))) {
                        return v;
                    }
                }
            }

            return null;
        }

        /**
         * Non-negative extent looks for a visible neighbour to shrink; negative looks for a gone
         * one to reveal.
         */
        private void selectView(final int extent) {
            final View newView = findTarget(extent>=0 ? 0 : 8);

            if (newView == null) {
                currentView = null;
                currentRect = null;
                return;
            }
            if (newView == currentView) {
                return;
            }

            if (currentView != null) {
                applyRect(currentView, currentRect);
            }

            currentView = newView;
            currentRect = viewRects.get(views.indexOf(newView));
            boolean visible = owner.visibilityFor(currentView, (String) currentView.getTag()) == View.VISIBLE;
            // A visible neighbour gives deltas from 0 to its full size. A gone one gives deltas
            // from minus its full size to 0 and is made visible so it can grow from zero.
            if (visible) {
                startSize = rectSize(currentRect);
                bounds.min = 0;
                bounds.max = startSize;
            } else {
                startSize = 0;
                bounds.min = -rectSize(currentRect);
                bounds.max = 0;
                currentView.setVisibility(View.VISIBLE);
            }
        }

        ResizeState getState() {
            return state;
        }

        /**
         * Clamps the drag offset to the selected neighbour's bounds. For example, extent 500 with
         * bounds 0..300 applies 300. With no neighbour left, weights are handed back and the state
         * becomes Finished.
         */
        boolean resize(final int extent) {
            state = ResizeState.Resizing;
            selectView(extent);
            if (currentView == null) {
                // Passes null instead of fixed params to every frame.
                setWeights((LinearLayout) container.getParent(), false);
                state = ResizeState.Finished;
                return false;
            }

            final int adjusted = Math.min(Math.max(extent, bounds.min), bounds.max);

            applyDelta(adjusted);

            return true;
        }

        /**
         * With fixed set, each child gets weight 0 and its current width or height along the
         * layout axis. Otherwise each gets null. Every child must be a WidgetFrameLayout.
         */
        static void setWeights(final LinearLayout parent, final boolean fixed) {
            final boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
            for (int i = 0; i < parent.getChildCount(); i++) {
                final WidgetFrameLayout v = (WidgetFrameLayout) parent.getChildAt(i);
                LinearLayout.LayoutParams lp = null;
                if (fixed) {
                    lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                    lp.weight = 0;
                    if (horizontal) {
                        lp.width = v.getRight() - v.getLeft();
                    } else {
                        lp.height = v.getBottom() - v.getTop();
                    }
                }
                v.setLayoutParamsForDynamicResize(lp);
            }
        }

        private static class Bounds {
            int min;
            int max;
        }

        /**
         * Current size of the selected neighbour as a fraction of its captured full size.
         */
        private float currentRatio() {
            return sizeOf(currentView) / (float) rectSize(currentRect);
        }

        boolean resizeTo(int extent, final boolean direct) {
            final ResizeState oldState = state;
            // Set before anything else, so advance and step refuse further input while this ends.
            state = ResizeState.Finishing;

            selectView(extent);
            if (currentView == null) {
                setWeights((LinearLayout) container.getParent(), false);
                state = ResizeState.Finished;
                return false;
            }
            int targetDelta;
            final float ratio = currentRatio();

            if (direct) {
                targetDelta = extent >= 0 ? bounds.max : bounds.min;
                // After a drag or a partial size, the start value becomes the offset already
                // applied, so the animation continues from where the view is now.
                if ((ratio != 1) || (oldState == ResizeState.Resizing)) {
                    extent = startSize - sizeOf(currentView);
                }
            } else {
                extent = Math.min(Math.max(extent, bounds.min), bounds.max);

                // Snaps by threshold. For example, with a 50 percent expand threshold and a
                // neighbour at 120 of 300 px, ratio 0.4 is below it, so the target is the full 300
                // delta; otherwise it springs back to 0.
                if (extent >= 0) {
                    final float threshold = container.getContext().getResources().getInteger(
                        MfrDimensionsIds.mfr_widget_dynamic_expand_threshold_percentage) / 100.0F;
                    if (ratio < threshold) {
                        targetDelta = bounds.max;
                    } else {
                        targetDelta = 0;
                    }
                } else {
                    final float threshold = container.getContext().getResources()
                        .getInteger(MfrDimensionsIds.mfr_widget_dynamic_shrink_threshold_percentage) / 100.0F;
                    if (ratio > threshold) {
                        targetDelta = bounds.min;
                    } else {
                        targetDelta = 0;
                    }
                }
            }

            final ItemSwapRunnable itemSwapRunnable = new ItemSwapRunnable(this);
            if ((targetDelta != extent) && AnimationUtils.isAnimationEnabled(container.getContext())) {
                float p;
                if (direct) {
                    p = 1.0f;
                } else {
                    // The duration is scaled by the distance left. For example, ratio 0.4 moving
                    // toward a higher delta gives 0.4 * 250 = 100 ms.
                    p = targetDelta <= extent ? (1.0f - ratio) : (ratio);
                }
                p *= owner.animationDuration;
                final int duration = (int) p;
                final ValueAnimator animation = ValueAnimator.ofInt(extent, targetDelta);
                animation.setDuration(duration);
                animation.addUpdateListener(new AnimatedValueListener(this));
                animation.addListener(new RunOnEndListener(this, itemSwapRunnable));
                animation.start();

                // Records the neighbour's final visibility before the animation ends: gone if it
                // will have no size left.
                int newItemSize = sizeOf(currentView);
                newItemSize -= targetDelta; // find the new size it will end up having
                int newVisibility = View.VISIBLE;
                if (newItemSize <= 0) {
                    newVisibility = View.GONE;
                }
                owner.visibilities.put((String) currentView.getTag(), newVisibility);
            } else {
                // No animation is needed or allowed, so the end step runs at once.
                itemSwapRunnable.run();
            }

            return true;
        }

        /**
         * Fades the neighbour in step with its size. For example, delta 120 of max 300 gives alpha
         * 0.6 and shrinks the neighbour to 180 px while the frame grows by 120.
         */
        void applyDelta(final int delta) {
            float ratio;
            if (delta >= 0) {
                ratio = 1 - (float) delta / bounds.max;
            } else {
                ratio = delta / (float) bounds.min;
            }
            currentView.setAlpha(ratio);

            final ViewGroup.LayoutParams cLayoutParams = container.getLayoutParams();
            final ViewGroup.LayoutParams vLayoutParams = currentView.getLayoutParams();
            if (horizontal) {
                cLayoutParams.width = containerRect.width() + delta;
                vLayoutParams.width = startSize - delta;
            } else {
                cLayoutParams.height = containerRect.height() + delta;
                vLayoutParams.height = startSize - delta;
            }

            // New sizes go into layout params, so the parent LinearLayout must lay out again to
            // apply them.
            container.getParent().requestLayout();
        }

        private int sizeOf(final View view) {
            return horizontal ? view.getWidth() : view.getHeight();
        }

        int layoutSize(final View view) {
            return horizontal ? view.getLayoutParams().width : view.getLayoutParams().height;
        }

        private int rectSize(final Rect rect) {
            return horizontal ? rect.width() : rect.height();
        }


        /**
         * Initial until the first call, Resizing during drags, Finishing once resizeTo runs.
         * resize and resizeTo set Finished when no neighbour remains, and ensureResizer builds a
         * new operation only after that.
         */
        enum ResizeState {
            Initial,
            Resizing,
            Finishing,
            Finished
        }
    }
}

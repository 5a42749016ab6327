/*
 * A RelativeLayout that frames one widget of a widget layout, sizing and decorating itself from
 * the WidgetConfig passed to bind. bind chooses the background drawable, padding and corner radii
 * from three facts: whether the widget has a background, whether it is the last one, and the
 * layout axis. getLayoutParams and onMeasure turn the config's size, weight and margin into
 * LinearLayout parameters and exact measure specs, unless setLayoutParamsForDynamicResize has
 * supplied an override. onFinishInflate finds the four expand controls, the title and the content
 * container. bind and setExpandableDirectionsMask dereference these, so inflation must finish
 * before either is called. Touches reach a CarouselGestureListener only after
 * setVisibilityOperationHandler has installed one.
 */
package se.evrivik.lib.mfr.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.evrivik.lib.common.EdgeStruct;
import se.evrivik.lib.common.widget.MaskLayout;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.DrawableIds;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;

public class WidgetFrameLayout extends RelativeLayout {
    /**
     * One view per edge; any of them may be null when the inflated layout lacks it.
     */
    private EdgeStruct<View> expandControls;
    private TextView titleView;
    private androidx.core.view.GestureDetectorCompat gestureDetector;
    /**
     * Set by setExpandableDirectionsMask and checked by getExpandBounds, so a hidden edge yields
     * no bounds.
     */
    private int expandableDirectionsMask;
    private WidgetPlugin.WidgetLayout.WidgetConfig config;
    private WidgetPlugin.WidgetLayout.Axis axis;
    private boolean last;
    private CarouselGestureListener touchHandler;
    /**
     * When non-null, getLayoutParams returns it unchanged and onMeasure stops forcing a size.
     */
    private ViewGroup.LayoutParams layoutParamsOverride;
    /**
     * The child tagged with the container tag string, or this view when no child carries the tag;
     * padding and corner rounding are applied to it.
     */
    private View container;

    public WidgetFrameLayout(Context context) {
        super(context);
    }

    public WidgetFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    @SuppressWarnings("unused")
    public WidgetFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyCornerRadius() {
        // Only a MaskLayout container takes corner radii; any other container is not rounded.
        if (container instanceof MaskLayout) {
            final float radius = getResources().getDimension(R.dimen.mfr_widget_frame_corner_radius);
            // The last widget rounds entry 0 and also entry 3 on a horizontal axis or entry 1 on a
            // vertical one. Other widgets round all four entries when their margin is non-zero;
            // the default margin of -1 counts as non-zero. Otherwise all entries stay 0.
            final float[] radii = new float[4];
            if (last) {
                radii[0] = radius;
                if (axis == WidgetPlugin.WidgetLayout.Axis.Horizontal) {
                    radii[3] = radius;
                } else {
                    radii[1] = radius;
                }
            } else if (config.getMargin() != 0) {
                final int size = radii.length;
                for (int i = 0; i < size; i++) {
                    radii[i] = radius;
                }
            }
            ((MaskLayout) container).setCornerRadii(radii, true);
        }
    }

    private void applyPadding() {
        final int padding = getResources().getDimensionPixelOffset(R.dimen.mfr_widget_frame_padding);
        // The last widget drops padding on its right edge on a horizontal axis, or its bottom edge
        // on a vertical one. Other widgets are padded on every side only when they have a
        // background.
        if (last) {
            if (axis == WidgetPlugin.WidgetLayout.Axis.Horizontal) {
                container.setPadding(padding, padding, 0, padding);
            } else {
                container.setPadding(padding, padding, padding, 0);
            }
        } else if (config.hasBackground()) {
            container.setPadding(padding, padding, padding, padding);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
    }

    void bind(WidgetPlugin.WidgetLayout.WidgetConfig config, WidgetPlugin.WidgetLayout.Axis axis, boolean last) {
        this.config = config;
        this.axis = axis;
        this.last = last;
        // A widget without a background keeps whatever background the view already has.
        if (config.hasBackground()) {
            if (last) {
                if (axis == WidgetPlugin.WidgetLayout.Axis.Horizontal) {
                    setBackgroundResource(DrawableIds.mfr_widget_frame_bg_right);
                } else {
                    setBackgroundResource(DrawableIds.mfr_widget_frame_bg_bottom);
                }
            } else {
                setBackgroundResource(DrawableIds.mfr_widget_frame_bg);
            }
        }

        // Both helpers read the config, axis and last fields set above, so they must run after
        // those assignments.
        applyPadding();
        applyCornerRadius();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        ViewGroup.LayoutParams result = layoutParamsOverride;
        if (result != null) {
            return result;
        }

        result = super.getLayoutParams();

        // Before bind there is no config, so the framework's parameters pass through unchanged.
        if (config == null) {
            return result;
        }

        LinearLayout.LayoutParams layoutParams;
        final float weight = config.getWeight();
        int width, height;
        if (axis == WidgetPlugin.WidgetLayout.Axis.Horizontal) {
            // Weight 0 wraps the content; otherwise the configured size is used, so size 0 with
            // weight 1 gives width 0 and the weight then shares out the space.
            width = weight == 0 ? LayoutParams.WRAP_CONTENT : config.getSizePx(getResources());
            height = LayoutParams.MATCH_PARENT;
        } else {
            width = LayoutParams.MATCH_PARENT;
            height = weight == 0 ? LayoutParams.WRAP_CONTENT : config.getSizePx(getResources());
        }

        if (result instanceof LinearLayout.LayoutParams) {
            layoutParams = (LinearLayout.LayoutParams) result;
        } else {
            // Parameters of another type are converted by copying their width and height into a
            // new LinearLayout.LayoutParams.
            layoutParams = new LinearLayout.LayoutParams(result);
        }

        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.weight = weight;

        // The last widget has no margin. Others get the margin on the two sides across the axis,
        // top and bottom for a horizontal axis, with -1 resolved to the default margin resource.
        if (last) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            final int margin = config.getMarginPx(getResources());
            if (axis == WidgetPlugin.WidgetLayout.Axis.Horizontal) {
                layoutParams.setMargins(0, margin, 0, margin);
            } else {
                layoutParams.setMargins(margin, 0, margin, 0);
            }
        }
        result = layoutParams;
        return result;
    }

    View getWidgetView() {
        return container;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.expandControls = new EdgeStruct<>();
        expandControls.top = findViewById(MfrViewIds.expand_control_top);
        expandControls.left = findViewById(MfrViewIds.expand_control_left);
        expandControls.bottom = findViewById(MfrViewIds.expand_control_bottom);
        expandControls.right = findViewById(MfrViewIds.expand_control_right);
        titleView = (TextView) findViewById(MfrViewIds.title);
        container = findViewWithTag(getResources().getString(R.string.mfr_widget_container_tag));
        if (container == null) {
            container = this;
        }
    }

    // direction bits: 1 top, 2 bottom, 4 left, 8 right
    private View getExpandControl(int direction) {
        switch (direction) {
            case 1:
                return this.expandControls.top;
            case 2:
                return expandControls.bottom;
            case 4:
                return expandControls.left;
            case 8:
                return expandControls.right;
            default:
                return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Applies only when there is no override and a non-zero configured size. For example,
        // 100dp at density 2 gives 200 px: weight 0 forces exactly 200, while weight 1 forces the
        // larger of the offered size and 200.
        if (layoutParamsOverride == null && config != null && config.getSize() != 0) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            final int size = config.getSizePx(getResources());
            if (axis == WidgetPlugin.WidgetLayout.Axis.Horizontal) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(config.getWeight() == 0 ? size :
                        Math.max(width, size), MeasureSpec.EXACTLY);
            } else {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(config.getWeight() == 0 ? size :
                        Math.max(height, size), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector sees each event first, and an event it consumes goes no further.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        }

        // An ACTION_UP the detector ignored still gives the handler a chance to claim the end of
        // the gesture.
        if (touchHandler != null && ev.getActionMasked() == MotionEvent.ACTION_UP &&
                touchHandler.onTouchReleased(ev)) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    Rect getExpandBounds(int direction) {
        // Every bit of direction must be set in the mask: with mask 5 (top and left), direction 2
        // returns null.
        if ((this.expandableDirectionsMask & direction) != direction) {
            return null;
        }

        // Only single-bit directions map to a control, so a combined value such as 3 ends here
        // with null.
        final View control = getExpandControl(direction);
        if (control == null) {
            return null;
        }

        int titleHeight = 0;
        // The top area is extended downward by the title's height, in the control's parent
        // coordinates.
        if (direction == 1 && titleView != null) {
            titleHeight = titleView.getHeight();
        }
        return new Rect(control.getLeft(), control.getTop(), control.getLeft() +
                control.getWidth(), control.getTop() + control.getHeight() + titleHeight);
    }

    void setExpandableDirectionsMask(int directionsMask) {
        this.expandableDirectionsMask = directionsMask;
        // Each control is visible exactly when its bit is set; a control missing from the layout
        // is skipped.
        if (expandControls.top != null) {
            expandControls.top.setVisibility(((directionsMask & 1) != 0) ?
                    View.VISIBLE : View.GONE);
        }
        if (expandControls.left != null) {
            expandControls.left.setVisibility(((directionsMask & 4) != 0) ?
                    View.VISIBLE : View.GONE);
        }
        if (expandControls.bottom != null) {
            expandControls.bottom.setVisibility(((directionsMask & 2) != 0) ?
                    View.VISIBLE : View.GONE);
        }
        if (expandControls.right != null) {
            expandControls.right.setVisibility(((directionsMask & 8) != 0) ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hints to the container that this frame needs to be dynamically resized so it should not
     * implement sizing and weight.
     */
    @SuppressWarnings("WeakerAccess")
    public void setLayoutParamsForDynamicResize(ViewGroup.LayoutParams params) {
        this.layoutParamsOverride = params;
    }

    void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
            // A null title hides the view, while an empty string still leaves it visible.
            titleView.setVisibility(title != null ? VISIBLE : GONE);
        }
    }

    void setVisibilityOperationHandler(WidgetFragment.VisibilityOperationHandler listener) {
        // The gesture listener and detector are created once, and later calls only swap the
        // listener they report to.
        if (this.touchHandler == null) {
            this.touchHandler = new CarouselGestureListener(getContext(), this);
            this.gestureDetector = new androidx.core.view.GestureDetectorCompat(getContext(), touchHandler);
            gestureDetector.setIsLongpressEnabled(false);
        }
        touchHandler.setListener(listener);
    }
}

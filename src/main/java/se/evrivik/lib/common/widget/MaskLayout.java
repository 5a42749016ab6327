package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import se.evrivik.lib.common.R;

/**
 * FrameLayout that clips each child to a rounded rectangle over the canvas clip bounds.
 */
public class MaskLayout extends FrameLayout {

    private final Path path = new Path();

    private final Rect bounds = new Rect();

    private final RectF boundsF = new RectF();

    /**
     * Eight values, an x and y radius per corner, starting top left and going clockwise, as
     * addRoundRect expects. Each pair is kept equal, so the corners are circular.
     */
    private final float[] cornerRadii = new float[8];

    private final float[] adjustedRadii = new float[8];

    /**
     * When set, the radii shrink by padding and by the offset within the parent.
     */
    private boolean adjustForInsets;

    /**
     * @param context {@link Context}
     */
    public MaskLayout(final Context context) {

        this(context, null);
    }

    /**
     * @param context {@link Context}
     * @param attrs   {@link AttributeSet}
     */
    public MaskLayout(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        final TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.MaskLayout, 0, 0);

        adjustForInsets = styled.getBoolean(R.styleable.MaskLayout_adjustForInsets, false);

        final float defaultCornerRadius = styled.getDimension(R.styleable.MaskLayout_cornerRadius, 0);

        // Top left corner.
        cornerRadii[0] = styled.getDimension(R.styleable.MaskLayout_cornerRadius_topLeft, defaultCornerRadius);
        cornerRadii[1] = cornerRadii[0];

        // Top right corner.
        cornerRadii[2] = styled.getDimension(R.styleable.MaskLayout_cornerRadius_topRight, defaultCornerRadius);
        cornerRadii[3] = cornerRadii[2];

        // Bottom right corner.
        cornerRadii[4] = styled.getDimension(R.styleable.MaskLayout_cornerRadius_bottomRight, defaultCornerRadius);
        cornerRadii[5] = cornerRadii[4];

        // Bottom left corner.
        cornerRadii[6] = styled.getDimension(R.styleable.MaskLayout_cornerRadius_bottomLeft, defaultCornerRadius);
        cornerRadii[7] = cornerRadii[6];

        styled.recycle();

        // Below API 18 the view is drawn in a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // clipPath is not supported on hardware-accelerated canvases there.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Sets the corner radius for all 4 corners.
     *
     * @param cornerRadii    4 corner radii, starting top left, continuing clockwise.
     * @param adjustForInset Adjust for insets such as padding and the offset within the parent.
     */
    public void setCornerRadii(final float[] cornerRadii, final boolean adjustForInset) {

        // Requires exactly four radii; null or any other length throws IllegalArgumentException.
        if (cornerRadii == null || cornerRadii.length != 4) {
            throw new IllegalArgumentException("Must be 4 values");
        }
        for (int i = 0; i < cornerRadii.length; i++) {
            this.cornerRadii[i * 2] = cornerRadii[i];
            this.cornerRadii[i * 2 + 1] = cornerRadii[i];
        }
        adjustForInsets = adjustForInset;

        // Redraw so drawChild clips with the new radii.
        invalidate();
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {

        // The path is shared across children, so it is reset before each clip.
        path.reset();

        // The canvas clip region, not this view's size, defines the rounded rectangle.
        canvas.getClipBounds(bounds);
        boundsF.set(bounds);

        if (adjustForInsets) {
            // Recomputed on every child draw, since position and padding can change between
            // frames.
            computeInsetRadii();
            path.addRoundRect(boundsF, adjustedRadii, Path.Direction.CW);
        } else {
            path.addRoundRect(boundsF, cornerRadii, Path.Direction.CW);
        }

        canvas.clipPath(path);

        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Compute corner radii adjusted taking into account padding and the
     * offsets of this view within its parent.
     */
    private void computeInsetRadii() {

        // Each corner shrinks by the larger of its two adjacent insets, floored at 0. Example:
        // radius 24 with left inset 8 and top inset 16 gives 24 - 16 = 8.
        final ViewParent parent = getParent();

        // Without a View parent, the parent edges fall back to this view's own, so the right and
        // bottom insets are just padding.
        final int parentRight = parent instanceof View ? ((View) parent).getWidth() : getRight();
        final int parentBottom = parent instanceof View ? ((View) parent).getHeight() : getBottom();
        final int leftInset = getLeft() + getPaddingLeft();
        final int rightInset = parentRight - getRight() + getPaddingRight();
        final int topInset = getTop() + getPaddingTop();
        final int bottomInset = parentBottom - getBottom() + getPaddingBottom();

        // Top left corner.
        adjustedRadii[0] = Math.max(0, cornerRadii[0] - Math.max(leftInset, topInset));
        adjustedRadii[1] = adjustedRadii[0];

        // Top right corner.
        adjustedRadii[2] = Math.max(0, cornerRadii[2] - Math.max(rightInset, topInset));
        adjustedRadii[3] = adjustedRadii[2];

        // Bottom right corner.
        adjustedRadii[4] = Math.max(0, cornerRadii[4] - Math.max(rightInset, bottomInset));
        adjustedRadii[5] = adjustedRadii[4];

        // Bottom left corner.
        adjustedRadii[6] = Math.max(0, cornerRadii[6] - Math.max(leftInset, bottomInset));
        adjustedRadii[7] = adjustedRadii[6];
    }
}

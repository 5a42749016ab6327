package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.R;

/**
 * An ImageView extension with aspect fill scaling.
 */
public class ImageViewPlus extends ImageView {
    /**
     * The anchor attribute indexes this enum, so its order must match the attribute values. CENTER
     * at index 0 is the default.
     */
    public enum Anchor {
        CENTER,
        TOP_LEFT,
        TOP, TOP_RIGHT,
        RIGHT,
        BOTTOM_RIGHT,
        BOTTOM, BOTTOM_LEFT,
        LEFT,
    }

    /**
     * The scaleMode attribute indexes this enum; FILL at index 0 is the default.
     */
    public enum ScaleMode {
        FILL,
        ASPECT_FILL,
        ASPECT_FIT,
        ASPECT_FIT_TILED
    }

    /**
     * Drawable image
     */
    private Drawable drawable;

    /**
     * Destination rectangle
     */
    private Rect destRect;

    /**
     * Tile Rectangle
     */
    private Rect tileRect;

    /**
     * The way this image view will scale in.
     */
    private ImageViewPlus.ScaleMode scaleMode;

    /**
     * The anchor this view will use
     */
    private ImageViewPlus.Anchor anchor;


    public ImageViewPlus(Context context) {
        this(context, null);
    }

    public ImageViewPlus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewPlus);

        // Attribute values outside the enum range throw here.
        scaleMode = ImageViewPlus.ScaleMode.values()[a.getInt(R.styleable.ImageViewPlus_scaleMode, 0)];
        anchor = Anchor.values()[a.getInt(R.styleable.ImageViewPlus_anchor, 0)];

        a.recycle();

        // This is only the initial value; onDraw reads the drawable again.
        drawable = getDrawable();
        destRect = new Rect();
        tileRect = new Rect();
    }

    // Public interface methods

    /**
     * Gets the anchor point for this image view.
     *
     * @return the anchor point for this image view.
     */
    public Anchor getAnchor() {
        return anchor;
    }

    /**
     * Gets the scale mode for this image view.
     *
     * @return the scale mode.
     */
    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    /**
     * Set the anchor for this image view.
     *
     * @param anchor the anchor to set.
     */
    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    /**
     * Sets the scale mode for this image view.
     *
     * @param scaleMode the scale mode to set for this image view.
     */
    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * Creates the destination rectangle based on component dimension, image view bounds and anchor
     * point.
     *
     * @param widthMeasureSpec  the suggested horizontal size of this image view.
     * @param heightMeasureSpec the suggested vertical size of this image view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Call our superclass
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a drawable destRect keeps its previous value, and onDraw returns early anyway.
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        // Get container measured width and height
        int maxW = getMeasuredWidth();
        int maxH = getMeasuredHeight();

        int imgW = d.getIntrinsicWidth();
        int imgH = d.getIntrinsicHeight();

        // Width-to-height ratios. For example, a 400x200 container gives 2.0 and a 300x300 image
        // gives 1.0.
        double pcr = (double) maxW / maxH;
        double icr = (double) imgW / imgH;
        int dw;
        int dh;

        switch (scaleMode) {
            case ASPECT_FIT:
            case ASPECT_FIT_TILED:
                // For example, a 200x400 container (0.5) with a square image gives 200x200,
                // anchored vertically.
                if (pcr <= icr) {
                    // the image is wider than the area thus we fit to the container width
                    dw = maxW;
                    dh = (int) Math.ceil(dw / icr);

                } else {
                    // the image is taller than the area thus we fit to the container height
                    dh = maxH;
                    dw = (int) Math.ceil(dh * icr);
                }
                break;

            case ASPECT_FILL:
                // This is the opposite choice to fit, so the image covers both dimensions and
                // overflows one. For example, a 400x200 container with a square image gives
                // 400x400.
                if (pcr <= icr) {
                    // the image is wider than the area thus we fit to the container height
                    dh = maxH;
                    dw = (int) Math.ceil(dh * icr);

                } else {
                    // the image is taller than the area thus we fit to the container width
                    dw = maxW;
                    dh = (int) Math.ceil(dw / icr);

                }
                break;

            // FILL stretches the image to the container and ignores its aspect ratio.
            default:
                dw = maxW;
                dh = maxH;
                break;
        }

        int l;
        int t;
        switch (anchor) {
            case TOP_LEFT:
            case BOTTOM_LEFT:
            case LEFT:
                l = 0;
                break;

            case TOP_RIGHT:
            case BOTTOM_RIGHT:
            case RIGHT:
                // Negative when the image overflows, which pushes the overflow past the left edge.
                l = maxW - dw;
                break;

            default:
                // Integer division truncates toward zero. For example, a 200 px container with a
                // 400 px image gives −100, centring the overflow.
                l = (maxW - dw) / 2;
                break;
        }

        switch (anchor) {
            case TOP_LEFT:
            case TOP_RIGHT:
            case TOP:
                t = 0;
                break;

            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
            case BOTTOM:
                t = maxH - dh;
                break;

            default:
                t = (maxH - dh) / 2;
                break;
        }

        // Initialize the destination rectangle
        destRect.set(l, t, dw + l, dh + t);
    }

    /**
     * Draws the image within the view's destination rectangle.
     *
     * @param canvas the canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Read again because the image may have changed after construction.
        drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        // Also guards the tiling below: a zero width or height would make the offsets never
        // advance, so the loops would not end.
        if (destRect.top >= destRect.bottom || destRect.left >= destRect.right) {
            Logger.error("Unsupported image size " + destRect + " for image " + this);
            return;
        }

        drawDrawableAt(canvas, destRect);

        if (scaleMode == ScaleMode.ASPECT_FIT_TILED) {
            // columns to the left, each filled upwards
            tileRect.set(destRect);
            // Each loop stops only once a tile reaches or passes the canvas edge, so partial tiles
            // at the border are drawn.
            while (tileRect.left > 0) {
                tileRect.offset(-tileRect.width(), 0);
                drawDrawableAt(canvas, tileRect);
                while (tileRect.top > 0) {
                    tileRect.offset(0, -tileRect.height());
                    drawDrawableAt(canvas, tileRect);
                }
                // Return to destRect's row before moving to the next column.
                tileRect.offsetTo(tileRect.left, destRect.top);
            }

            // tiles above
            tileRect.set(destRect);
            while (tileRect.top > 0) {
                tileRect.offset(0, -tileRect.height());
                drawDrawableAt(canvas, tileRect);
            }

            // columns to the right, each filled downwards
            tileRect.set(destRect);
            // Bounded by the canvas size, not the view size.
            while (tileRect.right < canvas.getWidth()) {
                tileRect.offset(tileRect.width(), 0);
                drawDrawableAt(canvas, tileRect);
                while (tileRect.bottom < canvas.getHeight()) {
                    tileRect.offset(0, tileRect.height());
                    drawDrawableAt(canvas, tileRect);
                }
                tileRect.offsetTo(tileRect.left, destRect.top);
            }

            // tiles below
            tileRect.set(destRect);
            while (tileRect.bottom < canvas.getHeight()) {
                tileRect.offset(0, tileRect.height());
                drawDrawableAt(canvas, tileRect);
            }
        }
    }

    /**
     * Draw the background drawable at the specified location in view coordinates.
     *
     * @param canvas the canvas to draw on.
     * @param bounds the bounds where the drawable is to be rendered.
     */
    private void drawDrawableAt(Canvas canvas, Rect bounds) {
        // Set the bounds of the drawable
        drawable.setBounds(bounds);

        // Render this drawable at its coordinates
        drawable.draw(canvas);
    }
}

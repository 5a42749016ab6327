/*
 * Draws a filled capsule, a rectangle with semicircular ends along the chosen orientation. It is
 * painted with a two-color linear gradient at a set angle, or with the start color alone when no
 * end color is set. Setters only record values and raise a dirty flag when a value changes. draw
 * lazily rebuilds the paint and path when that flag is set or the bounds size has changed, then
 * paints them. With no start color, paint stays null and nothing is drawn.
 */
package se.evrivik.lib.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class GradientLineDrawable extends Drawable {

    public enum Orientation {
        Horizontal,
        Vertical
    }

    // 0x00DEAD00 marks a color that is not set.
    private int startColor = 0x00DEAD00;

    private int endColor = 0x00DEAD00;

    private Orientation orientation = Orientation.Horizontal;

    /**
     * Degrees; setAngle stores the value modulo 360, so it lies in -359..359.
     */
    private int angle;

    /**
     * Bounds size that the current paint and path were built for; draw compares it with
     * getBounds() to detect a resize.
     */
    private int width;

    private int height;

    private Paint paint;

    private Path path;

    /**
     * Raised by any setter whose value changed, and cleared in draw when paint and path are
     * rebuilt.
     */
    private boolean dirty;

    private int alpha = 255;

    private ColorFilter colorFilter;

    private int withAlpha(final int alpha,
                          final int color) {

        // Scales the color's own alpha by the drawable alpha. For example, color alpha 128 with
        // alpha 128 gives 128*128/255 = 64.
        int newAlpha = ((color >>> 24) * alpha / 255);

        return (color & 0x00FFFFFF) | (newAlpha << 24);
    }

    private void buildPaint() {

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        int sc = startColor;
        int ec = endColor;

        // The sentinel's top byte is zero, so scaling leaves it equal and the checks below still
        // recognize it.
        if (alpha != 255) {
            sc = withAlpha(alpha,
                    sc);
            ec = withAlpha(alpha,
                    ec);
        }

        if (sc != 0x00DEAD00 && ec != 0x00DEAD00) {
            // Gradient line through the center at the given angle, spanning the bounds.
            final double theta = angle / 180.0 * Math.PI;
            final double alpha = Math.cos(theta);
            final double beta = Math.sin(theta);
            // Length of the bounds projected onto the gradient direction, so the gradient spans
            // the whole box. At angle 0 with a 200x50 box it is 200.
            final double gradientLen = Math.abs(width * alpha) + Math.abs(height * beta);
            final double hw = width / 2.0;
            final double hh = height / 2.0;

            final double ha = Math.abs(alpha * (gradientLen / 2.0));
            final double hb = Math.abs(beta * (gradientLen / 2.0));

            // s and e become the gradient's x coordinates, sx and ex its y coordinates. At angle 0
            // in a 200x50 box this gives (0,25) to (200,25).
            final float s;
            final float e;
            final float sx;
            final float ex;

            // Between 90 and 270 degrees the cosine is negative, so the gradient runs right to
            // left.
            if (angle % 360 > 90 && angle % 360 < 270) {
                s = (float) (hw + ha);
                e = (float) (hw - ha);
            } else {
                s = (float) (hw - ha);
                e = (float) (hw + ha);
            }
            // Canvas y grows downward, so angles up to 180 start low and end high. At 90 in a
            // 200x50 box, y goes from 50 to 0.
            if (angle % 360 <= 180) {
                sx = (float) (hh + hb);
                ex = (float) (hh - hb);
            } else {
                sx = (float) (hh - hb);
                ex = (float) (hh + hb);
            }

            p.setShader(new LinearGradient(s, sx, e, ex, sc, ec, Shader.TileMode.CLAMP));
        } else if (sc != 0x00DEAD00) {
            p.setColor(sc);
        } else {
            // A missing start color leaves nothing to draw, even when an end color is set.
            paint = null;
            return;
        }

        p.setStyle(Paint.Style.FILL);
        p.setColorFilter(colorFilter);

        paint = p;
    }

    private void buildPath() {

        final Path path = new Path();

        switch (orientation) {
            case Horizontal: {
                // Each end cap is a semicircle whose diameter is the full height.
                final float radius = (float) height / 2.0f;
                path.moveTo(radius, 0);
                path.lineTo(width - radius, 0);
                // With forceMoveTo false, arcTo first draws a line from the current point to the
                // arc start, which joins the straight edge to the cap.
                path.arcTo(new RectF(width - radius * 2.0f, 0, width, height),
                        -90,
                        180,
                        false);
                path.lineTo(radius, height);
                path.arcTo(new RectF(0, 0, radius * 2.0f, height),
                        90, 180,
                        false);
                break;
            }
            case Vertical: {
                final float radius = (float) width / 2.0f;
                path.moveTo(0, radius);
                // Sweeps the top cap from the left edge to the right edge.
                path.arcTo(new RectF(0, 0, width, radius * 2.0f),
                        180,
                        180,
                        false);
                path.lineTo(width, height - radius);
                path.arcTo(new RectF(0, height - radius * 2.0f, width, height),
                        0,
                        180,
                        false);
                path.lineTo(0, radius);
                break;
            }
        }

        this.path = path;
    }

    public int getStartColor() {

        return startColor;
    }

    @Override
    public void draw(final Canvas canvas) {

        // Rebuilding here, not in the setters, means a change only shows on the next draw.
        if (dirty ||
                width != getBounds().width() ||
                height != getBounds().height()) {
            dirty = false;

            width = getBounds().width();
            height = getBounds().height();

            buildPaint();
            buildPath();
        }

        if (path != null &&
                paint != null) {
            canvas.drawPath(path,
                    paint);
        }
    }

    @Override
    public void setAlpha(int i) {

        // Only the low 8 bits are kept, so 300 becomes 44.
        final int targetAlpha = i & 0x000000FF;

        dirty |= targetAlpha != alpha;

        alpha = targetAlpha;
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {

        // Filters are compared by reference, so an equal but distinct filter still forces a
        // rebuild.
        dirty |= colorFilter != this.colorFilter;

        this.colorFilter = colorFilter;
    }

    @Override
    public int getOpacity() {

        return PixelFormat.TRANSLUCENT;
    }

    public void setOrientation(final Orientation orientation) {

        dirty |= orientation != this.orientation;

        this.orientation = orientation;
    }

    public void setEndColor(int color) {

        dirty |= color != endColor;

        endColor = color;
    }

    public int getEndColor() {

        return endColor;
    }

    public void setAngle(final int angle) {

        final int targetAngle = angle % 360;

        dirty |= targetAngle != this.angle;

        this.angle = targetAngle;
    }

    public void setStartColor(final int color) {

        dirty |= color != startColor;

        startColor = color;
    }
}

package se.evrivik.lib.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.R;
import se.evrivik.lib.common.ScaleSteps;

/**
 * Graphical view.
 */
public class GraphView extends View {
    // The series to draw
    private final ArrayList<ScaleSteps> series = new ArrayList<>();

    // Colors to use when drawing the series
    private final ArrayList<Integer> seriesColors = new ArrayList<>();

    // Grid line color
    private int gridColor = 0xff888888;

    // Axis label color
    private int labelColor = 0xffffffff;

    /**
     * Horizontal grid line flag
     */
    private boolean showHorizontalGridLines = true;

    /**
     * Vertical grid line flag
     */
    private boolean showVerticalGridLines = true;

    /**
     * X axis label flag
     */
    private boolean showXLabels = true;

    /**
     * Y axis label flag
     */
    private boolean showYLabels = true;

    /**
     * Node display flag
     */
    private boolean showNodes = false;

    /**
     * Font size in sp
     */
    private float textSize = 11;

    /**
     * Node diameter in pixels
     */
    private float nodeSize = 10;

    /**
     * Line width in pixels
     */
    private float lineSize = 2;

    /**
     * Minimum pixels space between values for horizontal view boundary calculation
     */
    private float minValueSpacing = 0;

    /**
     * Minimum pixels space between labels
     */
    private float minLabelSpacing = 3;

    /**
     * Padding in pixels between the drawing border and the plotted values
     */
    private float graphPadding;

    /**
     * Label drawing paint
     */
    private Paint labelPaint;

    /**
     * Axis drawing Paint
     */
    private Paint axisPaint;

    /**
     * Line drawing Paint
     */
    private Paint linePaint;

    /**
     * Node drawing paint
     */
    private Paint nodePaint;

    /**
     * Path object to draw with
     */
    private final Path path;

    /**
     * Drawing border
     */
    private final RectF bounds;

    /**
     * Viewport containing the x-bounds of all series
     */
    private final Viewport xViewport;

    /**
     * Viewport containing the y-bounds of all series
     */
    private final Viewport yViewport;

    /**
     * Y label width cache
     */
    private int cachedYLabelWidth;

    /**
     * Cached width validity flag, set to false when changing the series
     */
    private boolean labelWidthValid;


    /**
     * Construct the view
     *
     * @param context The context to run the view in.
     */
    public GraphView(Context context) {
        this(context, null);
    }

    /**
     * Construct the view
     *
     * @param context         The context to run the view in.
     * @param attrs           The attributes to read.
     */
    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Construct the view
     *
     * @param context      The context to run the view in.
     * @param attrs        The attributes to read.
     * @param defStyleAttr The default style to apply.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bounds = new RectF();
        xViewport = new Viewport();
        yViewport = new Viewport();
        path = new Path();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GraphView);

        // These hold unit types for applyDimension, not sizes.
        int fontSize = TypedValue.COMPLEX_UNIT_SP;
        int nodeSizeDimensionType = TypedValue.COMPLEX_UNIT_DIP;
        int lineSizeDimensionType = TypedValue.COMPLEX_UNIT_DIP;

        gridColor = a.getColor(R.styleable.GraphView_gridColor, gridColor);
        labelColor = a.getColor(R.styleable.GraphView_labelColor, labelColor);

        showHorizontalGridLines = a.getBoolean(R.styleable.GraphView_showHorizontalGridLines, showHorizontalGridLines);
        showVerticalGridLines = a.getBoolean(R.styleable.GraphView_showVerticalGridLines, showVerticalGridLines);
        showXLabels = a.getBoolean(R.styleable.GraphView_showXLabels, showXLabels);
        showYLabels = a.getBoolean(R.styleable.GraphView_showYLabels, showYLabels);
        showNodes = a.getBoolean(R.styleable.GraphView_showNodes, showNodes);

        DisplayMetrics dm = new DisplayMetrics();
        (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).
                getMetrics(dm);
        // Defaults are the field initial values converted from sp or dp to pixels. getDimension
        // already returns pixels. For example, 11 sp at a scaled density of 2.0 becomes 22 px.
        float defaultTextSize = TypedValue.applyDimension(fontSize, textSize, dm);
        float defaultPointSize = TypedValue.applyDimension(nodeSizeDimensionType, nodeSize, dm);
        float defaultLineSize = TypedValue.applyDimension(lineSizeDimensionType, lineSize, dm);
        float defaultPaddingSize = TypedValue.applyDimension(lineSizeDimensionType, minValueSpacing, dm);
        float defaultLabelSize = TypedValue.applyDimension(lineSizeDimensionType, minLabelSpacing, dm);
        // graphPadding has no initializer, so this default is 0 px, as is the minValueSpacing
        // default.
        float defaultMinRangeSize = TypedValue.applyDimension(lineSizeDimensionType, graphPadding, dm);

        textSize = a.getDimension(R.styleable.GraphView_textSize, defaultTextSize);
        nodeSize = a.getDimension(R.styleable.GraphView_nodeSize, defaultPointSize);
        lineSize = a.getDimension(R.styleable.GraphView_lineSize, defaultLineSize);
        minValueSpacing = a.getDimension(R.styleable.GraphView_minValueSpacing, defaultPaddingSize);
        minLabelSpacing = a.getDimension(R.styleable.GraphView_minLabelSpacing, defaultLabelSize);
        // Padding grows by half the line width or half the node diameter, whichever is larger, so
        // strokes at the extreme values stay inside the border. For example, lineSize 4 px with 20
        // px nodes shown adds 10 px. This must come after lineSize and nodeSize are read.
        graphPadding = a.getDimension(R.styleable.GraphView_graphPadding,  defaultMinRangeSize) +
                Math.max(lineSize / 2, showNodes ? nodeSize / 2 : 0);

        a.recycle();

        // The paints take the final pixel sizes and colors, so they are created after all
        // attributes are read.
        initPaints();
    }

    /**
     * Initialise the painters
     */
    private void initPaints() {
        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(gridColor);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(textSize);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineSize);
        linePaint.setStrokeJoin(Paint.Join.BEVEL);
        linePaint.setStrokeCap(Paint.Cap.BUTT);

        nodePaint = new Paint();
        nodePaint.setStyle(Paint.Style.FILL);
        nodePaint.setAntiAlias(true);
    }

    /**
     * Get the maximum desired number of values along the axis
     *
     * @return The max values
     */
    private int getMaxValuesX() {
        return countLabels(true);
    }

    /**
     * Get the maximum desired number of values along the axis
     *
     * @return The max values
     */
    private int getMaxValuesY() {
        return countLabels(false);
    }


    /**
     * Get the maximum X label height.
     *
     * @return The max X axis label height
     */
    private int getMaxXLabelHeight() {
        // Full text height from ascent, which is negative, to descent, rounded up.
        return (int) Math.ceil(Math.abs(labelPaint.ascent()) + Math.abs(labelPaint.descent()));
    }

    /**
     * Get the maximum Y label height.
     *
     * @return The max Y axis label height
     */
    private int getMaxYLabelHeight() {
        // Y labels use the same paint, so their height is the same.
        return getMaxXLabelHeight();
    }

    /**
     * Get the maximum Y label width.
     *
     * @return The max Y axis label width
     */
    private int getMaxYLabelWidth() {
        // The result is cached until addSeries or clear resets the flag. Computation is skipped
        // while the height is 0, since the step divides by it; the old cache, 0 at first, is
        // returned then. At least one series is required, because series.get(0) supplies the step
        // and the label format.
        if (!labelWidthValid && getHeight() != 0) {
            if (!yViewport.computed) {
                // The view port has not been computed yet, so we compute it.
                yViewport.update(series, false);
            }
            // Value span covered by 50 px of plot height, excluding the x label row and its 5 px
            // gap. For example, span 200, height 420 and label height 15 give 200 * 50 / 400 = 25.
            float ly = yViewport.span * 50.0f / (getHeight() - (getMaxXLabelHeight() + 5));
            float ystep = series.get(0).floorValue(ly);
            // Starts at the same first boundary above min that onDraw labels, so the widths
            // measured are those of the labels drawn.
            float ypos = snapToStep(ystep, yViewport.min);
            float lblWidth = 0;
            while (ypos < yViewport.max) {
                lblWidth = Math.max(lblWidth, labelPaint.measureText(series.get(0).formatFloorLabel(ypos)));
                ypos += ystep;
            }
            cachedYLabelWidth = (int) Math.ceil(lblWidth);
            labelWidthValid = true;
        }
        return cachedYLabelWidth;
    }

    /**
     * Get the number of labels for the specified axis type
     *
     * @param xAxis True for X axis
     * @return The number of labels along that axis.
     */
    private int countLabels(boolean xAxis) {
        Viewport vp = xAxis ? xViewport : yViewport;
        // The viewport is recomputed on every call.
        vp.update(series, xAxis);
        // Number of smallest gaps that fit in the span. For example, span 10 with a smallest gap
        // of 0.5 gives 20. If all values are equal, span is 0 and minStep stays infinite, giving
        // 0.
        return (int) Math.ceil(vp.span / vp.minStep);
    }

    /**
     * Calculate the first step boundary above <strong>value</strong>.
     *
     * @param step  The size of one step
     * @param value The value to snap
     * @return The first step boundary above <strong>value</strong>
     */
    private float snapToStep(float step, float value) {
        // Strictly above: a value already on a boundary moves to the next one. With step 5, both
        // 10 and 12 give 15.
        return step * ((float) Math.floor(value / step) + 1.0f);
    }


    /**
     * Gets the suggested minimum height in pixels
     *
     * @return The minimum size in pixels.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        // Returning early keeps the label width code, which reads series.get(0), away from an
        // empty list.
        if (series.isEmpty()) return 0;
        int count = getMaxValuesY();
        // Gives each smallest value gap minValueSpacing pixels, plus padding on both sides. With
        // the default spacing of 0, only padding and labels count.
        double graphSize = Math.ceil(count * minValueSpacing);
        int size = (int) (graphSize + graphPadding * 2);
        if (showXLabels) size += getMaxXLabelHeight();
        return size;
    }

    /**
     * Gets the suggested minimum width in pixels
     *
     * @return The minimum size in pixels.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        if (series.isEmpty()) return 0;
        int count = getMaxValuesX();
        double graphSize = Math.ceil(count * minValueSpacing);
        int size = (int) (graphSize + graphPadding * 2);
        // Before the first layout the height is 0, so the cached width, possibly 0, is added.
        if (showYLabels) size += getMaxYLabelWidth();
        return size;
    }

    /**
     * Draws the grid, the axis labels and the series
     *
     * @param canvas the canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (series.isEmpty()) {
            Logger.info("No data!");
            return;
        }

        // Rebuilt on each draw so that series added since the last draw are included.
        xViewport.update(series, true);
        yViewport.update(series, false);

        // Gap between the labels and the drawing border
        float labelYOffset = 5;

        float leftX = 0;
        float labelXHeight = 0;
        if (showYLabels) {
            leftX = getMaxYLabelWidth() + labelYOffset;
        }
        if (showXLabels) {
            labelXHeight = getMaxXLabelHeight() + labelYOffset;
        }
        // Plot area, excluding the y label column on the left and the x label row at the bottom.
        bounds.set(leftX, 0, getWidth(), getHeight() - labelXHeight);

        // Value covered by about 50 px. The first series turns it into the grid step and also
        // formats every axis label. For example, span 60 over 300 px gives 10.
        float log10X = 50.0f * xViewport.span / bounds.width();
        float xstep = series.get(0).ceilValue(log10X);
        float log10Y = 50.0f * yViewport.span / bounds.height();
        float ystep = series.get(0).floorValue(log10Y);

        // Pixel distance between grid lines. For example, width 300, padding 10, step 10 and span
        // 60 give 280 * 10 / 60 ≈ 46.7 px.
        float xgs = (bounds.width() - graphPadding * 2) * xstep / xViewport.span;
        float ygs = (bounds.height() - graphPadding * 2) * ystep / yViewport.span;

        float xpos;
        float ypos;

        // Right edge of the last x label drawn. It starts at the border, so the first label must
        // also clear the border.
        float lblPos = bounds.left;

        // The initial border
        canvas.drawLine(bounds.left, bounds.bottom, bounds.left, bounds.top, axisPaint);

        /*
         * Draw X axis values with vertical grid lines
         */
        xpos = snapToStep(xstep, xViewport.min);
        // In this loop ypos holds the pixel x and xpos the axis value, mapped the same way toPixel
        // maps x.
        ypos = bounds.left + graphPadding + (bounds.width() - graphPadding * 2) * ((xpos - xViewport.min) / xViewport.span);
        while (ypos < bounds.right) {
            if (showVerticalGridLines) {
                canvas.drawLine(ypos, bounds.bottom, ypos, bounds.top, axisPaint);
            }
            if (showXLabels) {
                String lbl = series.get(0).formatCeilLabel(xpos);
                float lblWidth = labelPaint.measureText(lbl) / 2;
                // A label is drawn only when it clears the previous one by minLabelSpacing. Grid
                // lines are still drawn for skipped labels.
                if (ypos - lblWidth > lblPos + minLabelSpacing) {
                    canvas.drawText(lbl, ypos - lblWidth,
                            getHeight() - labelPaint.descent(), labelPaint);
                    lblPos = ypos + lblWidth;
                }
                xpos += xstep;
            }
            ypos += xgs;
        }
        canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, axisPaint);

        /*
         * Draw Y axis values with horizontal grid lines
         */
        ypos = snapToStep(ystep, yViewport.min);
        // Here xpos holds the pixel y. It starts at the bottom and moves up, because screen y
        // grows downward.
        xpos = bounds.bottom - graphPadding - (bounds.height() - graphPadding * 2) * ((ypos - yViewport.min) / yViewport.span);
        while (xpos > bounds.top) {
            if (showHorizontalGridLines) {
                canvas.drawLine(bounds.left, xpos, bounds.right, xpos, axisPaint);
            }
            if (showYLabels) {
                String lbl = series.get(0).formatFloorLabel(ypos);
                float lblWidth = labelPaint.measureText(lbl);
                // Right-aligned against the border gap and centred on the grid line: baseline =
                // line y + ascent − half the label height.
                canvas.drawText(lbl, bounds.left - labelYOffset - lblWidth,
                        xpos + Math.abs(labelPaint.ascent()) - getMaxYLabelHeight() / 2.0f, labelPaint);
                ypos += ystep;
            }
            xpos -= ygs;
        }

        float pointSize = showNodes ? nodeSize : lineSize;

        // Draw the series
        for (int s = 0; s < series.size(); s++) {
            ScaleSteps steps = series.get(s);
            // The colour index matches the series index because addSeries appends to both lists
            // together.
            linePaint.setColor(seriesColors.get(s));
            nodePaint.setColor(seriesColors.get(s));

            // Create graph series
            path.rewind();
            boolean first = true;
            for (ScaleSteps.ScaleStep vo : steps.getSteps()) {
                xpos = toPixel(vo, true, bounds, xViewport);
                ypos = toPixel(vo, false, bounds, yViewport);

                // Each series starts its own subpath so separate series are not joined.
                if (first) {
                    first = false;
                    path.moveTo(xpos, ypos);
                } else {
                    path.lineTo(xpos, ypos);
                }

                if (showNodes) {
                    canvas.drawCircle(xpos, ypos, pointSize / 2, nodePaint);
                }
            }
            // Drawn after the nodes, so the line lies on top of them.
            canvas.drawPath(path, linePaint);
        }
    }

    /**
     * Get the pixel position for one axis of a step.
     *
     * @param step      the step to calculate the pixel position for.
     * @param xAxis     <code>true</code> for the x axis, otherwise <code>false</code> for y
     * @param bounds    the drawing area
     * @param viewport  the viewport for the relevant axis.
     * @return the pixel position
     */
    private float toPixel(ScaleSteps.ScaleStep step, boolean xAxis,
                          RectF bounds, Viewport viewport) {
        // major supplies x values and minor supplies y values.
        float value = (xAxis ? step.major : step.minor).floatValue();
        // Negated for y so larger values sit higher. For example, bottom 400, padding 10, height
        // 400, min 0, span 100 and value 25 give 390 − 380 * 0.25 = 295.
        float ds = xAxis ? (bounds.width() - graphPadding * 2) : -(bounds.height() - graphPadding * 2);
        float zero = xAxis ? (bounds.left + graphPadding) : (bounds.bottom - graphPadding);
        return zero + (ds * (value - viewport.min) / viewport.span);
    }


    /**
     * Measures the view from the supplied specifications and the suggested minimum size.
     *
     * @param widthMeasureSpec The supplied horizontal measure specification.
     * @param heightMeasureSpec The supplied vertical measure specification.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*
         * Horizontal (width) measurement.
         */
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Under AT_MOST the larger of this minimum and the offered size is used, so the result can
        // exceed the parent's limit.
        int widthMeasure = getSuggestedMinimumWidth();
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                // Measured width is the width we got
                break;
            case MeasureSpec.AT_MOST:
                // Measured width is at least the suggested minimum width
                measuredWidth = Math.max(widthMeasure, measuredWidth);
                break;
            case MeasureSpec.UNSPECIFIED:
                // Measured width is the measurement we got
                measuredWidth = widthMeasure;
                break;
        }

        /*
         * Vertical (height) measurement.
         */
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The same rules apply to the height.
        int heightMeasure = getSuggestedMinimumHeight();
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                // Measured height is the height we got
                break;
            case MeasureSpec.AT_MOST:
                // Measured height is at least the suggested minimum height
                measuredHeight = Math.max(heightMeasure, measuredHeight);
                break;
            case MeasureSpec.UNSPECIFIED:
                // Measured height is the measurement we got
                measuredHeight = heightMeasure;
                break;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Add a new series of data.
     *
     * @param data  series of steps to add to the graph.
     * @param color series color
     */
    public void addSeries(ScaleSteps data, int color) {
        // series and seriesColors must stay the same length and in the same order.
        series.add(data);
        this.seriesColors.add(color);
        // A new series can change the y range, so the cached label width is dropped.
        labelWidthValid = false;
    }

    /**
     * Remove all series data.
     */
    public void clear() {
        series.clear();
        seriesColors.clear();
        labelWidthValid = false;
    }

    /**
     * A class for calculating and storing boundaries.
     * Each axis is calculated independently of each
     * other, using all of the values from each series.
     */
    private static class Viewport {
        /**
         * Maximum value for this viewport
         */
        float max;

        /**
         * Minimum value for this viewport
         */
        float min;

        /**
         * Minimum step value for this viewport
         */
        float minStep;

        /**
         * Distance between {@link #min} and {@link #max}
         */
        float span;

        /**
         * Flag indicating that this viewport has been computed
         */
        boolean computed;

        /**
         * Constructor
         */
        Viewport() {
            reset();
        }

        /**
         * Reset this viewport
         */
        void reset() {
            // Infinite starting values let the first value replace min and max. minStep stays
            // infinite if no two values differ.
            max = Float.NEGATIVE_INFINITY;
            min = Float.POSITIVE_INFINITY;
            minStep = Float.POSITIVE_INFINITY;
            span = Float.NEGATIVE_INFINITY;
            computed = false;
        }

        /**
         * Update this axis bounds
         *
         * @param series the series to calculate the boundaries from
         * @param xAxis  the axis these boundaries refer to.
         */
        void update(ArrayList<ScaleSteps> series, boolean xAxis) {
            // Computed from scratch on each call, comparing every pair within each series.
            reset();
            for (ScaleSteps s : series) {
                List<ScaleSteps.ScaleStep> steps = s.getSteps();
                for (int i = 0; i < steps.size(); i++) {
                    ScaleSteps.ScaleStep vi = steps.get(i);
                    float value = (xAxis ? vi.major : vi.minor).floatValue();

                    min = Math.min(min, value);
                    max = Math.max(max, value);

                    // Only values within the same series are compared. Equal values are ignored,
                    // so minStep is the smallest nonzero gap. For example, 0, 2, 2 and 5 give 2.
                    for (int j = 0; j < steps.size(); j++) {
                        if (j != i) {
                            ScaleSteps.ScaleStep vo = steps.get(j);
                            float other = (xAxis ? vo.major : vo.minor).floatValue();

                            if (other != value) {
                                minStep = Math.min(minStep, Math.abs(other - value));
                            }
                        }
                    }
                }
            }
            // Equal values give span 0. With no values at all, span is negative infinity.
            span = max - min;
            computed = true;
        }
    }
}

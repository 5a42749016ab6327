package se.evrivik.lib.messenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Grid item view that is always measured with the same width and height.
 */
public class PluginGridItem
    extends LinearLayout
{
    public PluginGridItem( Context context )
    { this(context,null); }

    public PluginGridItem( Context context, AttributeSet attrs )
    { this(context, attrs, 0); }

    public PluginGridItem( Context context, AttributeSet attrs, int defStyleAttr )
    { super(context, attrs, defStyleAttr); }

    public PluginGridItem( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // Perform normal measure step
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        // Largest of measured width and height
        final int maxWidth = Math.max(getMeasuredWidth(),getMeasuredHeight());

        // Measure again with the same exact size in both directions.
        final int maxSpec = View.MeasureSpec.makeMeasureSpec( maxWidth, View.MeasureSpec.EXACTLY );
        // The second pass uses the larger side in both directions, so the item is square. Example:
        // 120x80 becomes 120x120.
        super.onMeasure( maxSpec, maxSpec );
    }
}

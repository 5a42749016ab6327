package se.evrivik.lib.messenger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that notifies a layout helper after laying out its children.
 */
public class MfrListView
    extends ListView
{
    /**
     * The instance members
     */
    private final LayoutHelper layoutHelper;

    /**
     * The constructor method
     */
    public MfrListView( Context context )
    {
        super( context );
        // Every constructor creates the helper, so inflating the view by any path gets one.
        layoutHelper = new LayoutHelper( this );
    }

    /**
     * Called when the layout of the list view is complete. Notifies the layout helper.
     */
    @Override
    protected void layoutChildren()
    {
        // The helper runs after the superclass has laid out the children, so it sees their final
        // positions.
        super.layoutChildren();
        layoutHelper.apply();
    }

    /**
     * The constructor method
     */
    public MfrListView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        layoutHelper = new LayoutHelper( this );
    }

    /**
     * The constructor method
     */
    public MfrListView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        layoutHelper = new LayoutHelper( this );
    }

    /**
     * The constructor method
     */
    public MfrListView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        // The four-argument View constructor exists only from API level 21.
        super( context, attrs, defStyleAttr, defStyleRes );
        layoutHelper = new LayoutHelper( this );
    }
}

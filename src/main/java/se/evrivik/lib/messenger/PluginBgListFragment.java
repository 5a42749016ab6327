package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.evrivik.lib.common.widget.MaskLayout;
import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PluginBgListPlugin;

/**
 * A fragment displaying a list of plugin items, each shown with a
 * background image and a title.
 *
 * @param <T> The plugin type of the fragment
 */
public class PluginBgListFragment<T extends PluginBgListPlugin> extends PluginListFragment<T>
{
    /**
     * Aspect ratio of the background images.
     */
    private double aspectRatio = 1.d;

    /**
     * The item's text is placed in the view with id MfrViewIds.title.
     */
    @Override
    protected ArrayAdapter<Plugin> createAdapter()
    { return new BgListAdapter( getActivity(), R.layout.plugin_bg_list_item ); }

    @Override
    protected int getLayoutId()
    { return R.layout.plugin_bg_list_fragment; }

    /**
     * Extracts the aspect ratio from the plugin.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final PluginBgListPlugin plugin = getPlugin();
        // Without a plugin the ratio stays at 1.0, so the images are square.
        if( plugin != null )
        { this.aspectRatio = plugin.getAspect(); }
    }

    /**
     * Adapter showing each plugin with its title and
     * its background image.
     */
    public class BgListAdapter extends ArrayAdapter<Plugin>
    {
        /**
         * The constructor method
         */
        public BgListAdapter( Context context, int resource )
        { super( context, resource, MfrViewIds.title ); }

        public int indexOfPlugin( ImagePlugin plugin )
        {
            for(int i = 0; i<getCount();i++)
            {
                final Plugin item = getItem( i );
                // Compares references, not equals(). Returns -1 when no item uses this image.
                if(item.getBackgroundImage() == plugin)
                { return i; }
            }
            return -1;
        }

        /**
         * Construct the list view item.
         * @param position Index of the view item.
         * @param convertView The view to convert
         * @param parent The parent view group
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            final View result = super.getView( position, convertView, parent );
            final Plugin plugin = getItem(position);
            // The tag lets code that holds only the view reach its plugin.
            result.setTag( plugin );

            final TextView label = (TextView)result.findViewById( MfrViewIds.title );
            if(label != null)
            {
                label.setText( plugin.getTitle() );
            }

            // A negative dimension is clamped to zero.
            final float radius = Math.max(getResources().getDimensionPixelOffset(R.dimen.mfr_plugin_bg_list_item_corner_radius),0);
            final float[] corners = new float[]{radius,radius,radius,radius};
            final MaskLayout mask = (MaskLayout)result.findViewById(MfrViewIds.mask_layout);
            mask.setCornerRadii(corners,true);

            final PluginBgImageView imageView = (PluginBgImageView)result.findViewById(MfrViewIds.plugin_background_image);
            imageView.setAspectRatio( aspectRatio );
            imageView.setContentDescription(plugin.getTitle());
            bindBackground(plugin,imageView);
            // The value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO.
            androidx.core.view.ViewCompat.setImportantForAccessibility(imageView,2);
            return result;
        }
    }

    public static class PluginBgImageView
        extends ImageView
    {
        private double aspectRatio = 1.d;

        public PluginBgImageView( Context context )
        { this( context, null ); }

        public PluginBgImageView( Context context, AttributeSet attrs )
        { this( context, attrs, 0 ); }

        public PluginBgImageView( Context context, AttributeSet attrs, int defStyleAttr )
        { super( context, attrs, defStyleAttr ); }

        /**
         * We scale the view according to the contents of the size of the view and a fixed aspect
         * ratio requirement.
         */
        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            final int minWidth = getSuggestedMinimumWidth();
            int maxWidth = MeasureSpec.getSize( widthMeasureSpec );
            switch( MeasureSpec.getMode( widthMeasureSpec ) )
            {
                // Under AT_MOST the width is never more than the suggested minimum width.
                case MeasureSpec.AT_MOST:
                { maxWidth = Math.min( minWidth, maxWidth ); break; }

                case MeasureSpec.UNSPECIFIED:
                { maxWidth = minWidth; break; }

                case MeasureSpec.EXACTLY:
                default:{ maxWidth = MeasureSpec.getSize( widthMeasureSpec ); break; }
            }
            // aspectRatio is width divided by height. Example: width 300 with ratio 1.5 gives
            // height 200.
            final int maxHeight = (int)Math.round( ((double)maxWidth)/aspectRatio );


            // Both specs are EXACTLY, so the ImageView measures to exactly the computed size.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec( maxWidth, MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec( maxHeight, MeasureSpec.EXACTLY ) );
        }

        /**
         * Set the aspect ratio (width divided by height) used when measuring.
         */
        public void setAspectRatio( double value )
        { this.aspectRatio = value; }
    }

    @Override
    protected void applyIcon(ImagePlugin plugin)
    {
        final int index = ((BgListAdapter)adapter).indexOfPlugin(plugin);
        // Only an item that is on screen is redrawn.
        if(PluginMenuFragment.isItemVisible(index,listView))
        { PluginMenuFragment.refreshItemView(index,listView); }

    }
}

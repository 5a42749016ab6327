/*
 * Shows plugins as a grid of labelled cells with optional icons and backgrounds. In onCreate it
 * restores saved scroll state and computes the icon corner radius, the background size and the
 * cell size, the last by measuring one item layout off screen. Once the view exists, that size
 * becomes the grid's column width. The adapter binds each cell through bindItem and tags it with
 * its plugin for the click listener. The scroll position is saved on pause and with instance
 * state, then reapplied in updateItems only when the item count matches. When a plugin image
 * arrives, applyIcon redraws just that cell if it is on screen.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PluginGridPlugin;

public class PluginGridFragment<T extends PluginGridPlugin> extends PluginMenuFragment<T> {
   
    
    // label and icon block plus the horizontal item margins; used as the grid's column width
    private int measureItemHeight() {
        // With no parent and both measure specs 0 (unspecified), the label reports its natural
        // size.
        View measureView = LayoutInflater.from(getContext()).inflate(getItemLayout(), null);
        measureView.measure(0, 0);
        float height = 0;
        
        TextView textView = measureView.findViewById(R.id.plugin_name);
        if (textView != null) {
            height += textView.getMeasuredHeight();
            height += textView.getPaddingTop() + textView.getPaddingBottom();
        }


        // Depends on backgroundRadius, which initMeasurements sets before calling this.
        height += backgroundRadius;
        height += getResources().getDimension(R.dimen.mfr_plugin_grid_item_padding_top);
        height += getResources().getDimension(R.dimen.mfr_plugin_grid_item_padding_bottom);
        // The float sum is rounded up before the whole-pixel margins are added, e.g. 40.3 becomes
        // 41, and with 8-pixel margins on both sides the result is 57.
        return (int) Math.ceil(height)
                + getResources().getDimensionPixelOffset(R.dimen.mfr_plugin_grid_item_margin_left) 
                + getResources().getDimensionPixelOffset(R.dimen.mfr_plugin_grid_item_margin_right);
    }

    

    private int itemWidth;

    

    private void initMeasurements() {
        iconCornerRadius = getResources().getDimension(R.dimen.mfr_plugin_icon_corner_radius);
         backgroundRadius = Plugin.getBackgroundSize(
                getResources().getDimension(R.dimen.mfr_plugin_grid_item_icon_width), 
                getResources().getDimension(R.dimen.mfr_plugin_grid_item_icon_height),
                getResources().getDimension(R.dimen.mfr_plugin_bg_padding_top),
                getResources().getDimension(R.dimen.mfr_plugin_bg_padding_bottom),
                getResources().getDimension(R.dimen.mfr_plugin_bg_padding_left),
                getResources().getDimension(R.dimen.mfr_plugin_bg_padding_right));

        // Must come after backgroundRadius is set, since the measurement adds it.
        itemWidth = measureItemHeight();
    }
    


    private float iconCornerRadius;

    
    private float backgroundRadius;

       
    @Override
    protected int getLayoutId() {return R.layout.plugin_grid_fragment;}

        
    private int getItemLayout() {
        return R.layout.plugin_grid_item;
    } 
    
    
    /**
     * First visible position and item count at the last save; together they decide whether
     * updateItems restores the position.
     */
    public int scrollIndex;


    public int scrollItems;


    private void saveScrollState() {
        // Skipped before the view exists, keeping whatever was restored from saved state.
        if (listView != null) {
            scrollItems = listView.getCount();
            scrollIndex = listView.getFirstVisiblePosition();
        }
    }


    
    private class PluginGridAdapter extends ArrayAdapter<Plugin> {

        

        public PluginGridAdapter(Context context, int layout) {
            super(context, layout, R.id.plugin_name);
        }

        

        public int getPositionOf(ImagePlugin imagePlugin) {
            for (int i = 0; i < getCount(); ++i) {
                Plugin plugin = getItem(i);
                if (plugin.getIconImage() == imagePlugin || plugin.getBackgroundImage() == imagePlugin) {
                    return i;
                }
            }
            return -1;
        }
        

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            Plugin plugin = getItem(position);
            // The tag is what PluginGridClickListener reads to find the plugin to launch.
            view.setTag(plugin);
            bindItem(view, plugin);
            return view;
        }
    }


    @Override
    protected ArrayAdapter<Plugin> createAdapter() {
        return new PluginGridAdapter(getContext(), getItemLayout());
    }


    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new PluginGridClickListener(this);
    }
    
    

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
    }

    

    protected void bindItem(View itemView, Plugin plugin) {
        TextView name = itemView.findViewById(R.id.plugin_name);
        if (name != null) {
            name.setText(plugin.getIconLabel());
            
        }

        // Applies the shared icon and background settings and the radii from initMeasurements.
        plugin.bindView(itemView, showIcon, showBackground, iconCornerRadius, backgroundRadius);
        if (showIcon) {            
            ImageView icon = itemView.findViewById(R.id.plugin_icon);
            bindIcon(plugin, icon);
            androidx.core.view.ViewCompat.setImportantForAccessibility(icon, 2);
        }
        
        if (showBackground) {
            ImageView background = itemView.findViewById(R.id.plugin_background_image);
            bindBackground(plugin, background);
            androidx.core.view.ViewCompat.setImportantForAccessibility(background, 2);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            scrollItems = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginGrid.ScrollItems", 0);
            scrollIndex = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginGrid.ScrollIndex", 0);
        }
        // Runs in onCreate so the column width is known before onViewCreated applies it.
        initMeasurements();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveScrollState();
        outState.putInt("se.evrivik.lib.mfr.PluginGrid.ScrollItems", scrollItems);
        outState.putInt("se.evrivik.lib.mfr.PluginGrid.ScrollIndex", scrollIndex);
    }
    

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridView menu = view.findViewById(R.id.plugin_menu);
        menu.setColumnWidth(itemWidth);

    }
    
    


    @Override
    protected void updateItems(List<Plugin> plugins) {
        super.updateItems(plugins);
        // restore the scroll position only if the item count is unchanged
        if (scrollItems == listView.getCount()) {
            listView.setSelection(scrollIndex);
        }
    }

    @Override
    protected void applyIcon(ImagePlugin icon) {
        // The cast holds because createAdapter always builds a PluginGridAdapter.
        PluginGridAdapter adapter = (PluginGridAdapter) this.adapter;
        int position = adapter.getPositionOf(icon);
        // A lookup miss gives -1, which is never visible, so unknown images are ignored.
        if (PluginMenuFragment.isItemVisible(position, listView)) {            
            PluginMenuFragment.refreshItemView(position, listView);
        }
    }


}

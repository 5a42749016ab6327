/*
 * Shows a list with one login option, the MFR login, built from string and drawable resources;
 * tapping it launches this fragment's plugin. onCreate fills the items list, and onViewCreated
 * binds that list to the list view through PluginListAdapter and attaches PluginItemClickListener.
 * The adapter draws each row's label, description and icon on a rounded background. If there is no
 * plugin, the fragment pops itself and leaves the list empty.
 */
package se.evrivik.lib.mfr.auth;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.DrawableIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MfrAuthPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Shows a popup listing the MFR login option.
 */
public class LoginPopupFragment extends PluginFragment<MfrAuthPlugin> {

    /**
     * Filled in onCreate and read by the adapter; it holds one item only when a plugin exists.
     */
    private final ArrayList<PluginItem> items = new ArrayList<>();

    private AbsListView listView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MfrAuthPlugin plugin = getPlugin();
        if (plugin == null) {
            // Returns before any item is added, so the list shown stays empty.
            popBackStackIfNeeded();
            return;
        }

        // Clearing first stops a repeated onCreate from adding a second copy of the option.
        items.clear();
        final PluginItem item = new PluginItem();
        item.title = getString(R.string.mfr_auth_login_start_screen_popup_mfr_login_title);
        item.description = getString(R.string.mfr_auth_login_start_screen_popup_mfr_login_description);
        item.icon = getResources().getDrawable(DrawableIds.mfr_evrivik_logo);
        items.add(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mfr_login_popup_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View root, final Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        listView = root.findViewById(MfrViewIds.list);
        listView.setAdapter(new PluginListAdapter(root.getContext(), R.layout.plugin_list_item, items));
        // The listener ignores which row was tapped, and the list has only one entry.
        listView.setOnItemClickListener(new PluginItemClickListener(this));
    }


    /**
     * Fills the row layout by hand. The base class is given plugin_label as its text view, and the
     * title then replaces whatever text the base class put there.
     */
    private static class PluginListAdapter extends ArrayAdapter<PluginItem> {

        public PluginListAdapter(final Context context, final int resource, final ArrayList<PluginItem> items) {
            super(context, resource, MfrViewIds.plugin_label, items);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View root = super.getView(position, convertView, parent);
            final PluginItem item = getItem(position);

            final TextView pluginLabel = root.findViewById(MfrViewIds.plugin_label);
            // Every view is looked up and null-checked, so a row layout without some of them still
            // renders.
            if (pluginLabel != null) {
                // Overwrites the text that the base adapter placed here from the item's toString.
                pluginLabel.setText(item.title);
            }
            final TextView pluginDesc = root.findViewById(MfrViewIds.plugin_description);
            if (pluginDesc != null) {
                pluginDesc.setText(item.description);
            }
            // The background is sized from the icon's width and height plus four padding
            // dimensions, then filled with the popup option colour and corner radius. The
            // remaining arguments go unchanged to Plugin.applyBackground.
            final View pluginBg = root.findViewById(MfrViewIds.plugin_default_background);
            if (pluginBg != null) {
                final Context context = root.getContext();
                final int color = context.getResources().getColor(R.color.mfr_auth_login_popup_option_icon_bg);
                final float radius = context.getResources().getDimension(R.dimen.mfr_plugin_list_item_icon_corner_radius);
                final float iconWidth = context.getResources().getDimension(R.dimen.mfr_plugin_list_item_icon_width);
                final float iconHeight = context.getResources().getDimension(R.dimen.mfr_plugin_list_item_icon_height);
                final float paddingTop = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_top);
                final float paddingBottom = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_bottom);
                final float paddingLeft = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_left);
                final float paddingRight = context.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_right);
                Plugin.applyBackground(pluginBg,
                        Plugin.getBackgroundSize(iconWidth, iconHeight, paddingTop, paddingBottom, paddingLeft, paddingRight),
                        true, color, radius, -1);
            }
            final ImageView icon = root.findViewById(MfrViewIds.plugin_icon);
            if (icon != null) {
                icon.setImageDrawable(item.icon);
                // Mode 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so accessibility services skip the
                // icon.
                androidx.core.view.ViewCompat.setImportantForAccessibility(icon, 2);
            }
            final ImageView background = root.findViewById(MfrViewIds.plugin_background_image);
            if (background != null) {
                // The background image and the action view are hidden; this list uses the drawn
                // background and shows no action on a row.
                background.setVisibility(View.GONE);
            }
            final ImageView logoutIcon = root.findViewById(MfrViewIds.action);
            if (logoutIcon != null) {
                logoutIcon.setVisibility(View.GONE);
            }

            return root;
        }
    }


    /**
     * Holds one row's texts and icon. The fragment and the adapter read its private fields
     * directly, which nesting allows.
     */
    private static class PluginItem {
        private String title;

        private String description;

        private Drawable icon;
    }
}

/*
 * Shows plugins as a list whose rows carry a title, a description, an optional icon and background
 * image, and an action view that is either a submenu arrow or an info button. It overrides
 * PluginMenuFragment hooks to supply the row adapter, the click listener and the layout, and keeps
 * the scroll position across pause and recreation. The position is saved as item count, first
 * visible position and the first child's top, and updateItems restores it only when the refilled
 * list has the same count. A loaded image refreshes only the row that uses it.
 */
package se.evrivik.lib.messenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PluginListPlugin;

public class PluginListFragment<T extends PluginListPlugin> extends
   PluginMenuFragment<T>
{
   /**
    * Read from the plugin in onCreate; when true, rows that are not menus show an info button.
    */
   private boolean showInfoButtons;

   /**
    * Item count when the position was saved; a different count later means the list changed, and
    * the position is not restored.
    */
   private int scrollItems;

   private int scrollIndex;

   /**
    * Pixel top of the first visible child, negative when that child is partly scrolled off the
    * top.
    */
   private int scrollOffset;

   private View.OnClickListener infoClickListener;

   /**
    * Created once and shared by all rows, so recycled row views reuse one listener.
    */
   private View.OnClickListener getInfoClickListener()
   {
      if (infoClickListener == null)
      {
         infoClickListener = new InfoClickListener(this);
      }
      return infoClickListener;
   }

   private int getFirstChildTop()
   {
      final View v = listView.getChildAt(0);
      // An empty list has no child, giving an offset of 0.
      return (v == null) ? 0 : v.getTop();
   }

   private void saveScrollState()
   {
      // Before the list view exists, the previously saved or restored values are kept.
      if (listView != null)
      {
         scrollItems = listView.getCount();
         scrollIndex = listView.getFirstVisiblePosition();
         scrollOffset = getFirstChildTop();
      }
   }

   @Override
   protected ArrayAdapter<Plugin> createAdapter()
   {
      return new PluginListAdapter(getActivity(), R.layout.plugin_list_item);
   }

   @Override
   protected AdapterView.OnItemClickListener createItemClickListener()
   {
      return new PluginListClickListener(this);
   }

   @Override
   protected int getLayoutId()
   {
      return (isWidget()) ? R.layout.plugin_list_widget_fragment
         : R.layout.plugin_list_fragment;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Captured on pause so updateItems can put the list back when it is refilled.
      saveScrollState();
   }

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      final PluginListPlugin plugin = (PluginListPlugin) getPlugin();
      if (plugin != null)
      {
         showInfoButtons = plugin.isInfoEnabled();
      }
      // Missing keys default to 0, which restores the top of the list.
      if (savedInstanceState != null)
      {
         scrollItems = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginList.ScrollItems", 0);
         scrollIndex = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginList.ScrollIndex", 0);
         scrollOffset = savedInstanceState.getInt("se.evrivik.lib.mfr.PluginList.ScrollOffset", 0);
      }
   }

   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Refreshes the fields from the live list first, so a save without a prior pause still
      // records the current position.
      saveScrollState();
      outState.putInt("se.evrivik.lib.mfr.PluginList.ScrollItems", scrollItems);
      outState.putInt("se.evrivik.lib.mfr.PluginList.ScrollIndex", scrollIndex);
      outState.putInt("se.evrivik.lib.mfr.PluginList.ScrollOffset", scrollOffset);
   }

   /**
    * Falls back to the top when the saved position lies past the end; e.g. position 12 with 10
    * items scrolls to item 0 at offset 0.
    */
   private void restoreScroll(final int position, final int offset)
   {
      final ListAdapter listAdapter = ((ListView) listView).getAdapter();
      if (position < listAdapter.getCount())
      {
         ((ListView) listView).setSelectionFromTop(position, offset);
      }
      else
      {
         ((ListView) listView).setSelectionFromTop(0, 0);
      }
   }

   @Override
   protected void updateItems(final List<Plugin> items)
   {
      super.updateItems(items);
      // E.g. 15 saved items against 15 now restores the old position; 14 leaves the list where the
      // base update put it.
      final boolean listSizeMatches = scrollItems == listView.getCount();
      if (listSizeMatches)
      {
         restoreScroll(scrollIndex, scrollOffset);
      }
   }

   @Override
   protected void applyIcon(final ImagePlugin plugin)
   {
      // findPosition yields -1 when no row uses the image, and a row is redrawn only when
      // isItemVisible accepts the position.
      final int pluginPosition = ((PluginListAdapter) adapter).findPosition(plugin);
      if (isItemVisible(pluginPosition, listView))
      {
         refreshItemView(pluginPosition, listView);
      }
   }

   /**
    * Static so the framework can recreate it from its arguments alone; the title and message come
    * from the keys InfoClickListener sets.
    */
   public static class InfoDialogFragment extends androidx.fragment.app.DialogFragment
   {
      @Override
      public Dialog onCreateDialog(final Bundle savedInstanceState)
      {
         // A null positive-button listener lets the close button just dismiss the dialog.
         final Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(getArguments().getString("DialogTitle"))
            .setMessage(getArguments().getString("DialogMessage"))
            .setPositiveButton(R.string.close_button_label, null)
            .setCancelable(true)
            .create();
         return dialog;
      }
   }

   public class PluginListAdapter extends ArrayAdapter<Plugin>
   {
      /**
       * Constructor.
       *
       * @param context
       * @param layoutId
       */
      public PluginListAdapter(final Context context, final int layoutId)
      {
         // Given the label id, the base ArrayAdapter writes each item's string form into that
         // label; getView then overwrites it with the title.
         super(context, layoutId, MfrViewIds.plugin_label);
      }

      /**
       * Compares by identity against each row's icon image and background image, returning the
       * first match or -1 after a linear scan.
       */
      public int findPosition(ImagePlugin plugin)
      {
         for (int position = 0; position < getCount(); position++)
         {
            Plugin item = getItem(position);
            if (item.getIconImage() == plugin || item.getBackgroundImage() == plugin)
            {
               return position;
            }

         }
         return -1;
      }

      @Override
      public View getView(final int position, final View convertView,
         final ViewGroup parent)
      {
         final View result = super.getView(position, convertView, parent);
         final Plugin plugin = getItem(position);
         // The plugin is kept in the row's tag so handlers working on the row view can get it
         // back.
         result.setTag(plugin);
         TextView view = (TextView) result.findViewById(MfrViewIds.plugin_label);
         if (view != null)
         {
            view.setText(plugin.getTitle());
            final int itemTextColor = PluginListFragment.this.getResources().getColor(R.color.mfr_plugin_list_title);
            view.setTextColor(itemTextColor);
         }
         view = (TextView) result.findViewById(MfrViewIds.plugin_description);
         if (view != null)
         {
            view.setText(plugin.getDescription());
         }
         // With neither icon nor background enabled, the image area is removed with GONE.
         if (!showIcon && !showBackground)
         {
            result.findViewById(MfrViewIds.plugin_image).setVisibility(View.GONE);
         }
         else
         {
            final Resources resources = PluginListFragment.this.getActivity().getResources();
            final float iconCornerRadius = resources.getDimension(
               R.dimen.mfr_plugin_list_item_icon_corner_radius);

            // Inset derived from the icon size and the four background paddings; bindView uses it
            // with the corner radius.
            final float iconInset = Plugin.getBackgroundSize(
               resources.getDimension(R.dimen.mfr_plugin_list_item_icon_width),
               resources.getDimension(R.dimen.mfr_plugin_list_item_icon_height),
               resources.getDimension(R.dimen.mfr_plugin_bg_padding_top),
               resources.getDimension(R.dimen.mfr_plugin_bg_padding_bottom),
               resources.getDimension(R.dimen.mfr_plugin_bg_padding_left),
               resources.getDimension(R.dimen.mfr_plugin_bg_padding_right)
            );

            plugin.bindView(
               result, showIcon, showBackground, iconCornerRadius, iconInset);

            if (showIcon)
            {
               ImageView imageView = (ImageView) result.findViewById(MfrViewIds.plugin_icon);
               bindIcon(plugin, imageView);
               // The images are decorative, so accessibility services skip them.
               androidx.core.view.ViewCompat.setImportantForAccessibility(imageView, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            if (showBackground)
            {
               ImageView imageView = (ImageView) result.findViewById(MfrViewIds.plugin_background_image);
               bindBackground(plugin, imageView);
               androidx.core.view.ViewCompat.setImportantForAccessibility(imageView, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
         }
         // Menu rows get a non-clickable arrow, other rows an info button when enabled, and
         // otherwise the view is hidden but keeps its space.
         final ImageView actionView = (ImageView) result.findViewById(MfrViewIds.action);
         if (plugin.isMenu())
         {
            actionView.setImageResource(DrawableIds.mfr_arrow_right);
            actionView.setContentDescription(PluginListFragment.this.getString(R.string.content_desc_enter_sub_menu));
            // Clears an info listener that a recycled row view may still carry.
            actionView.setOnClickListener(null);
            actionView.setClickable(false);
            actionView.setVisibility(View.VISIBLE);
         }
         else if (showInfoButtons)
         {
            actionView.setImageResource(DrawableIds.mfr_info);
            actionView.setContentDescription(PluginListFragment.this.getString(R.string.content_desc_info));
            actionView.setVisibility(View.VISIBLE);
            actionView.setTag(plugin);
            actionView.setOnClickListener(getInfoClickListener());
         }
         else
         {
            actionView.setVisibility(View.INVISIBLE);
         }
         return result;
      }
   }
}

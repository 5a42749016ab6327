package se.evrivik.lib.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Controls the contents of the side menu list and dispatches actions on possible user interaction.
 */
@SuppressWarnings("unused") // Public API
public class SideMenu {

   /**
    * Callback interface for objects requiring to be activated when a item in the side menu is clicked.
    */
   public interface ItemClickCallback {
      /**
       * Called after a plugin item in the side-menu has been clicked.
       * @param element The menu element that was clicked.
       * @param plugin The plugin bound to the clicked menu element.
       */
      void onItemClick(MenuElement element, Plugin plugin);
   }

   /**
    * Adapter over the items list itself, with the stored elements as its rows. addElement and
    * clearItems must notify it after each change.
    */
   private class MenuAdapter extends ArrayAdapter<MenuElement> {

      MenuAdapter() {
         super(context, R.layout.menu_item, items);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // convertView is ignored and each position returns its own prebuilt element. Rows are
         // never recycled, so each keeps its image bindings.
         return items.get(position);
      }
   }

   /**
    * Elements created from calling the {@link #createMenuItem(Plugin)} or {@link #createHeader(String)} method must be
    * returned to the {@link #addElement(MenuElement)} method to be considered for presentation on the side menu.
    */
   public static class MenuElement extends LinearLayout {
      private ImageView backgroundView;
      private TextView label;
      private ImageView iconView;

      @SuppressWarnings("unused")
      public MenuElement(Context context) {
         super(context);
      }

      public MenuElement(Context context, AttributeSet attrs) {
         super(context, attrs);
      }

      /**
       * Child views are looked up once, after inflation. A layout without plugin_image leaves
       * iconView and backgroundView null. Headers work without it, but createMenuItem needs both
       * views.
       */
      @Override
      protected void onFinishInflate() {
         super.onFinishInflate();
         label = findViewById(MfrViewIds.label);
         View pluginImage = findViewById(MfrViewIds.plugin_image);
         if (pluginImage != null) {
            iconView = pluginImage.findViewById(MfrViewIds.plugin_icon);
            backgroundView = pluginImage.findViewById(MfrViewIds.plugin_background_image);
         }
      }

      @SuppressWarnings("unused")
      public void setText(CharSequence text) {
         label.setText(text);
      }

      @SuppressWarnings("unused")
      public void setText(int resource) {
         label.setText(resource);
      }

      /**
       * @param resource Resource ID of a placeholder drawable to use as image.
       */
      @SuppressWarnings("unused")
      public void setIconImage(int resource) {
         iconView.setImageResource(resource);
      }

      /**
       * @param img Bitmap containing the image to use as icon.
       */
      @SuppressWarnings("unused")
      public void setIconImage(Bitmap img) {
         iconView.setImageBitmap(img);
      }

      /**
       * @param resource Resource ID of a placeholder drawable to use as image.
       */
      @SuppressWarnings("unused")
      public void setBackgroundImage(int resource) {
         backgroundView.setImageResource(resource);
      }

      /**
       * @param img Bitmap containing the image to use as background.
       */
      @SuppressWarnings("unused")
      public void setBackgroundImage(Bitmap img) {
         backgroundView.setImageBitmap(img);
      }
   }

   private class ItemClickListener implements View.OnClickListener {

      @Override
      public void onClick(View v) {
         Object tag = v.getTag();
         // Only MenuElements tagged with a Plugin reach the callback. createHeader sets neither a
         // tag nor a click listener.
         if (tag instanceof Plugin && v instanceof MenuElement) {
            listener.onItemClick((MenuElement) v, (Plugin) tag);
         }
      }
   }

   private final ArrayList<MenuElement> items = new ArrayList<>();
   private final MenuAdapter adapter;
   private final Context context;
   private final ListView listView;
   private final LayoutInflater inflater;
   private final View.OnClickListener clickListener;
   private final ItemClickCallback listener;
   private ImagePlugin.ImageViewCallback loadingCallback, backgroundCallback;

   /**
    * Creates a new side menu instance.
    *
    * @param context Activity context to use to access application resources.
    * @param listView The list view used for showing the side menu items.
    * @param listener Callback to invoke when user clicks a menu item in the side menu.
    */
   public SideMenu(Context context, ListView listView, ItemClickCallback listener) {
      this.context = context;
      this.listView = listView;
      this.listener = listener;

      this.clickListener = new ItemClickListener();
      this.inflater = LayoutInflater.from(context);

      adapter = new MenuAdapter();
      listView.setAdapter(adapter);

      // One icon callback and one background callback serve every menu item. bind points a
      // callback at one image and view, and refreshCallbacks rebinds it to the view of a given
      // image.
      MenuPluginListener pluginListener = new MenuPluginListener(this);
      this.loadingCallback = new ImagePlugin.ImageViewCallback(
            0, DrawableIds.mfr_loading,
            DrawableIds.mfr_plugin_icon_fail, pluginListener
      );
      this.backgroundCallback = new ImagePlugin.ImageViewCallback(
            0, 0,
            DrawableIds.mfr_plugin_bg_fail, pluginListener
      );
   }

   /**
    * Inflates a new menu header from the layout defined by the {@link LayoutRes#menu_header} resource ID.
    * The label of the menu header will be set to the supplied text resource.
    *
    * @param text Text resource ID to use as label in the menu header.
    * @return The new menu header instance, not yet returned to the side menu.
    */
   public MenuElement createHeader(int text) {
      return createHeader(context.getString(text));
   }

   /**
    * Inflates a new menu header from the layout defined by the {@link LayoutRes#menu_header} resource ID.
    * The label of the menu header will be set to the supplied text string.
    *
    * @param text Text to use as label in the menu header.
    * @return The new menu header instance, not yet returned to the side menu.
    */
   public MenuElement createHeader(String text) {
      // Passing listView with attachToRoot false gives the element ListView layout params without
      // adding it; the adapter shows it later.
      MenuElement element = (MenuElement) inflater.inflate(
            R.layout.menu_header, listView, false
      );
      element.setText(text);
      return element;
   }

   /**
    * Inflates a new menu item from the layout defined by the {@link LayoutRes#menu_item} resource ID.
    * The label, tag, click handler, image visibility and image of the menu item will be set to the supplied
    * plugin data.
    *
    * @param menuItem Menu data to use as base for the menu element.
    * @return The new menu item instance, not yet returned to the side menu.
    */
   public MenuElement createMenuItem(Plugin menuItem) {
      MenuElement element = (MenuElement) inflater.inflate(
            R.layout.menu_item, listView, false
      );
      element.setText(menuItem.getTitle());
      // This tag is how clicks, clearItems and refreshCallbacks find the element's plugin.
      element.setTag(menuItem);
      element.setOnClickListener(clickListener);

      // This throws ClassCastException unless the application class is an MfrApplication.
      MfrApplication app = (MfrApplication) element.getContext().getApplicationContext();
      float padding = element.getResources().getDimension(R.dimen.mfr_menu_item_icon_corner_radius);

      float dim = Plugin.getBackgroundSize(
            element.getResources().getDimension(R.dimen.mfr_menu_item_image_width),
            element.getResources().getDimension(R.dimen.mfr_menu_item_image_height),
            element.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_top),
            element.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_bottom),
            element.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_left),
            element.getResources().getDimension(R.dimen.mfr_plugin_bg_padding_right)
      );

      menuItem.bindView(element, app.isCacheEnabled(), app.isDevBuild(), padding, dim);

      // Load default icon and background already

      if (app.isCacheEnabled()) {
         ImagePlugin loadImg = menuItem.getIconImage();
         if (loadImg != null) {
            // Every callback added here must be removed in clearItems, or the image keeps holding
            // it after the menu is cleared.
            loadImg.getHandlers().add(loadingCallback);
         }
         loadingCallback.bind(loadImg, element.iconView);
      }

      if (app.isDevBuild()) {
         ImagePlugin loadImg = menuItem.getBackgroundImage();
         if (loadImg != null) {
            loadImg.getHandlers().add(backgroundCallback);
         }
         backgroundCallback.bind(loadImg, element.backgroundView);
      }

      // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip both images. Both views must
      // exist, so the menu_item layout needs plugin_image.
      androidx.core.view.ViewCompat.setImportantForAccessibility(element.backgroundView, 2);
      androidx.core.view.ViewCompat.setImportantForAccessibility(element.iconView, 2);
      return element;
   }

   /**
    * Adds a new menu element to the side menu.
    *
    * @param menuItem Element created by referencing the {@link #createHeader(String)} or
    *                 {@link #createMenuItem(Plugin)} methods.
    */
   public void addElement(MenuElement menuItem) {
      // Duplicates are not checked, and the change is pushed to the list right away.
      items.add(menuItem);
      adapter.notifyDataSetChanged();
   }

   /**
    * Removes all elements in the side menu list.
    */
   public void clearItems() {
      // The shared callbacks are detached from each plugin's images before the elements are
      // dropped. remove is called whether or not createMenuItem added them.
      for (MenuElement v : items) {
         if (v.getTag() instanceof Plugin) {
            Plugin pp = (Plugin) v.getTag();

            ImagePlugin loadImg = pp.getIconImage();
            if (loadImg != null) {
               loadImg.getHandlers().remove(loadingCallback);
            }

            loadImg = pp.getBackgroundImage();
            if (loadImg != null) {
               loadImg.getHandlers().remove(backgroundCallback);
            }
         }
      }
      items.clear();
      adapter.notifyDataSetChanged();
   }

   /**
    * Rebinds for every element whose icon or background is img, compared by identity. An image
    * that is both icon and background of one plugin is rebound only as the icon.
    */
   void refreshCallbacks(ImagePlugin img) {
      for (MenuElement v : items) {
         Object tag = v.getTag();
         if (tag instanceof Plugin) {
            Plugin pp = (Plugin) tag;
            if (pp.getIconImage() == img) {
               loadingCallback.bind(img, v.iconView);
            } else if (pp.getBackgroundImage() == img) {
               backgroundCallback.bind(img, v.backgroundView);
            }
         }
      }
   }
}

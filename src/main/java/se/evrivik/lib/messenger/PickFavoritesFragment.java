/*
 * Lists the available plugins so the user can choose which ones are favorites, with a text box
 * that narrows the list. In onCreate the hosting plugin's settings pick whether rows show icons
 * and backgrounds and which category query sorts the list. The view is then bound to a list, an
 * adapter, an empty label and the filter box. On resume, refresh asks the application for the
 * plugin configuration, and the fragment also listens to the plugin host's results. Each result
 * goes through updateList, which sorts, filters and keeps only pickable plugins before refilling
 * the adapter. The favorite store decides each row's checkbox and colours, and the scroll position
 * survives pauses and recreation.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.mfr.category.CategoryFilter;
import se.evrivik.lib.mfr.plugin.AbstractPlugin;
import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.ImagePlugin.ImageViewCallback;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PickFavoritesPlugin;
import se.evrivik.lib.messenger.PluginLoader.PluginResult;

public class PickFavoritesFragment extends PluginFragment<PickFavoritesPlugin> implements common.event.core.dispatch.Dispatcher.Listener<PluginResult> {


    /**
     * Category query taken from the hosting plugin; when null the sorter gets no query.
     */
    private String prefsKey;


    ListView listView;


    private TextView emptyLabel;


    /**
     * Text filter whose query comes from the filter box's text on resume.
     */
    ServiceFilter filter;


    FavoritesAdapter adapter;


    private ServiceFilter createFilter() {
        return new ServiceFilter();
    }


    MfrApplication app;


    /**
     * Decides, per plugin, whether a row is checked and which title and description colours it
     * gets.
     */
    FavoriteStateStore selection;


    /**
     * Created lazily and cached, so onPause removes the very instance onResume added; a fresh
     * watcher would not be found by removeTextChangedListener.
     */
    private TextWatcher filterWatcher;


    private EditText filterInput;


    /**
     * First visible row and its pixel offset, kept through pauses and recreation and reapplied
     * after every list update.
     */
    private int scrollIndex;


    private int scrollOffset;


    private TextWatcher getFilterWatcher() {
        if (filterWatcher == null) {
            filterWatcher = new SearchTextWatcher(this);
        }
        return filterWatcher;
    }


    private CategoryFilter<Plugin> sorter;


    /**
     * Reads prefsKey, so it must run after onCreate has taken the query from the plugin.
     */
    private CategoryFilter<Plugin> createSorter() {
        CategoryFilter<Plugin> sorter = new CategoryFilter<>();
        if (prefsKey != null) {
            sorter.setQuery(prefsKey);
        }
        return sorter;
    }


    final void refresh() {
        app.fetchPluginConfig(false, new PluginListCallback(this));
    }


    /**
     * Does nothing before the view is bound, leaving the previously saved values in place.
     */
    private void saveScrollPosition() {
        if (listView != null) {
            scrollIndex = listView.getFirstVisiblePosition();
            scrollOffset = getListTop();
        }
    }


    /**
     * The first child's top is negative when that row is partly scrolled off, e.g. -20 for a row
     * 20 pixels above the edge; with no children it is 0.
     */
    private int getListTop() {
        View child = listView.getChildAt(0);
        return child != null ? child.getTop() : 0;
    }


    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        // Detaching the watcher here pairs with the attach in onResume, so typing cannot reach the
        // filter while paused.
        filterInput.removeTextChangedListener(getFilterWatcher());
        if (storedPrefsChanged) {
            // The flag is cleared before the toast, so one batch of changes shows one message.
            storedPrefsChanged = false;
            Toast.makeText(getActivity(), R.string.pick_favorites_stored_prefs, Toast.LENGTH_SHORT).show();
        }
        // Unregistering keeps results arriving while paused from rebuilding the list.
        app.getPluginHost().getResults().removeListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The query is taken from the box's current text before the watcher is attached, so text
        // already present still narrows the first load.
        filter.setQuery(filterInput.getText().toString());
        filterInput.addTextChangedListener(getFilterWatcher());
        refresh();
        app.getPluginHost().getResults().addListener(this);
    }


    // rebinds a single visible row without redrawing the whole list
    private static void refreshItem(int position, ListView listView) {
        // The child index is relative to the first visible row, e.g. position 7 with row 5 first
        // visible gives child 2; passing it as convertView makes the adapter rebind that view in
        // place. Callers check visibility first.
        View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
        listView.getAdapter().getView(position, child, listView);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be an MfrApplication, or this cast throws.
        app = (MfrApplication) getActivity().getApplication();
        selection = new FavoriteStateStore(app);

        // Without a hosting plugin both image flags stay false and prefsKey stays null, so rows
        // show no images and the sorter gets no query.
        PickFavoritesPlugin plugin = getPlugin();
        if (plugin != null) {
            iconsEnabled = plugin.isIconEnabled();
            backgroundEnabled = plugin.isIconBgEnabled();
            prefsKey = plugin.getCategoryQuery();
        }
        sorter = createSorter();
        filter = createFilter();

        if (savedInstanceState != null) {
            scrollIndex = savedInstanceState.getInt("se.evrivik.lib.mfr.PickFavorites.ScrollIndex", 0);
            scrollOffset = savedInstanceState.getInt("se.evrivik.lib.mfr.PickFavorites.ScrollOffset", 0);
        }

        // One listener is shared by both image callbacks, and each callback exists only while its
        // flag is set; getView uses them under the same flags.
        PluginEventListener listener = new PluginEventListener(this);
        if (iconsEnabled) {
            iconPlugin = new ImageViewCallback(0, DrawableIds.mfr_loading, DrawableIds.mfr_plugin_icon_fail, listener);
        }
        if (backgroundEnabled) {
            backgroundPlugin = new ImageViewCallback(0, 0, DrawableIds.mfr_plugin_bg_fail, listener);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving first captures the live position, which may have moved since the last pause.
        saveScrollPosition();
        outState.putInt("se.evrivik.lib.mfr.PickFavorites.ScrollIndex", scrollIndex);
        outState.putInt("se.evrivik.lib.mfr.PickFavorites.ScrollOffset", scrollOffset);
    }


    private void bindFilterView(View view) {
        filterInput = view.findViewById(R.id.filter);
        filterInput.setOnEditorActionListener(new EditorActionHandler(this));
    }


    private void restoreScroll(int index, int offset) {
        // A saved row past the end of the current list, e.g. row 12 when only 5 plugins remain
        // after filtering, falls back to the top.
        if (index >= adapter.getCount()) {
            index = 0;
            offset = 0;
        }
        listView.setSelectionFromTop(index, offset);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pick_favorites_fragment, container, false);
        bindListView(view);
        bindFilterView(view);
        return view;
    }


    /**
     * The sorter and text filter work on a copy, so the caller's list is left as it was.
     */
    void updateList(List<Plugin> services) {

        ArrayList<Plugin> serviceList = new ArrayList<>(services);
        sorter.filter(serviceList);

        // With no query every plugin would be accepted anyway, so the pass is skipped.
        if (!filter.isEmpty()) {
            filter.filter(serviceList);
        }

        emptyLabel.setText(R.string.pick_favorites_none);
        adapter.clear();
        for (Plugin plugin : serviceList) {

            // Pickability is checked after sorting and filtering, so only pickable plugins ever
            // reach the adapter.
            if (plugin.isPickable()) {
                adapter.add(plugin);
            }

        }
        adapter.notifyDataSetChanged();
        // The scroll position is reapplied after every update, including ones caused by typing.
        restoreScroll(scrollIndex, scrollOffset);
    }


    private void bindListView(View view) {
        listView = view.findViewById(R.id.list);
        adapter = new FavoritesAdapter(listView.getContext());
        listView.setAdapter(adapter);
        emptyLabel = view.findViewById(R.id.empty_label);
        listView.setEmptyView(emptyLabel);
        listView.setOnItemClickListener(new FavoriteToggleClickListener(this));
    }


    @Override
    public boolean onEvent(PluginResult data) {
        updateList(data.getPlugins());
        return false;
    }


    /**
     * A position of -1 from a failed lookup is never visible, since the first visible position is
     * at least 0.
     */
    private static boolean isItemVisible(int position, ListView listView) {
        return position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition();
    }


    private ImageViewCallback iconPlugin;

    private boolean iconsEnabled;

    private boolean backgroundEnabled;

    private ImageViewCallback backgroundPlugin;

    /**
     * When true at pause, a toast is shown and the flag is cleared.
     */
    boolean storedPrefsChanged;

    // matches services whose title or description contains the typed text
    static class ServiceFilter extends lib.common.util.core.Filter<Plugin> {

        private Pattern pattern;

        private ServiceFilter() {}

        public void setQuery(CharSequence query) {
            // Quoting makes typed characters literal, so "a.b" matches only the text "a.b"; an
            // empty query clears the pattern, making every plugin pass. Matching ignores case,
            // Unicode letters included.
            if (query.length() > 0) {
                pattern = Pattern.compile(Pattern.quote(String.valueOf(query)), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } else {
                pattern = null;
            }
        }

        public boolean isEmpty() {
            return pattern == null;
        }

        @Override
        public boolean accept(Plugin plugin) {
            if (isEmpty()) {
                return true;
            }
            if (matches(plugin.getTitle())) {
                return true;
            }
            if (matches(plugin.getDescription())) {
                return true;
            }
            return false;
        }

        /**
         * A missing title or description counts as no match; find accepts the query anywhere in
         * the text.
         */
        private boolean matches(String text) {
            if (text == null) {
                return false;
            }
            return pattern.matcher(text).find();
        }
    }

    private class ItemUpdateListener extends AbstractPlugin {

        ItemUpdateListener(Plugin plugin) {
            super(plugin);

        }

        @Override
        public void onLoaderUpdate(BitmapLoader loader) {
            // Removing itself first means each listener handles a single update.
            loader.removeObserver(this);
            // Once the fragment is detached the list and adapter no longer belong to a shown
            // screen, so the update is dropped.
            if (!PickFavoritesFragment.this.isAdded()) {
                return;
            }
            // Yields -1 when the plugin is no longer in the adapter, which the visibility check
            // rejects.
            int position = adapter.getPosition(plugin);
            if (isItemVisible(position, listView)) {
                refreshItem(position, listView);
            }

        }

    }


    public class FavoritesAdapter extends ArrayAdapter<Plugin> {


        public FavoritesAdapter(Context context) {
            super(context, R.layout.pick_favorites_list_item, R.id.service_label);
        }


        /**
         * Compares by identity against each plugin's icon and background images, returning the
         * first match or -1.
         */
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

            // The superclass fills service_label with the plugin's toString; the title set below
            // replaces it.
            View view = super.getView(position, convertView, parent);
            Plugin plugin = getItem(position);

            TextView textView = (TextView) view.findViewById(R.id.service_label);
            if (textView != null) {
                textView.setText(plugin.getTitle());
                int colorId = selection.isShown(plugin) ? R.color.mfr_pick_favorites_title_selected : R.color.mfr_pick_favorites_title_unselected;
                textView.setTextColor(getResources().getColor(colorId));
            }

            textView = (TextView) view.findViewById(R.id.service_description);
            if (textView != null) {
                textView.setText(plugin.getDescription());
                int colorId = selection.isShown(plugin)
                        ? R.color.mfr_pick_favorites_description_selected : R.color.mfr_pick_favorites_description_unselected;
                textView.setTextColor(getResources().getColor(colorId));
            }

            // The image area is shown only when at least one image kind is enabled; otherwise it
            // is removed from layout.
            if (iconsEnabled || backgroundEnabled) {
                view.findViewById(R.id.plugin_view).setVisibility(View.VISIBLE);
                float iconCornerRadius = getActivity().getResources().getDimension(R.dimen.mfr_pick_favorites_item_icon_corner_radius);
                float backgroundRadius = Plugin.getBackgroundSize(
                        getActivity().getResources().getDimension(R.dimen.mfr_pick_favorites_item_icon_width),
                        getActivity().getResources().getDimension(R.dimen.mfr_pick_favorites_item_icon_height),
                        getActivity().getResources().getDimension(R.dimen.mfr_plugin_bg_padding_top),
                        getActivity().getResources().getDimension(R.dimen.mfr_plugin_bg_padding_bottom),
                        getActivity().getResources().getDimension(R.dimen.mfr_plugin_bg_padding_left),
                        getActivity().getResources().getDimension(R.dimen.mfr_plugin_bg_padding_right));

                plugin.bindView(view, iconsEnabled, backgroundEnabled, iconCornerRadius, backgroundRadius);
                // refreshes this row when the plugin's images update
                new ItemUpdateListener(plugin);


                if (iconsEnabled) {
                    ImageView icon = view.findViewById(R.id.plugin_icon);

                    ImagePlugin imagePlugin = plugin.getIconImage();
                    if (imagePlugin != null) {
                        imagePlugin.getHandlers().add(iconPlugin);
                    }
                    iconPlugin.bind(imagePlugin, icon);
                    // Value 2 is the platform's "not important for accessibility", keeping the
                    // decorative image out of screen-reader focus.
                    androidx.core.view.ViewCompat.setImportantForAccessibility(icon, 2);
                }

                if (backgroundEnabled) {
                    ImageView background = view.findViewById(R.id.plugin_background_image);
                    ImagePlugin imagePlugin = plugin.getBackgroundImage();
                    if (imagePlugin != null) {
                        imagePlugin.getHandlers().add(backgroundPlugin);
                    }
                    backgroundPlugin.bind(imagePlugin, background);
                    androidx.core.view.ViewCompat.setImportantForAccessibility(background, 2);

                }


            } else {
                view.findViewById(R.id.plugin_view).setVisibility(View.GONE);
            }

            CheckBox selectedBox = view.findViewById(R.id.service_selected);
            selectedBox.setChecked(selection.isShown(plugin));
            // Locked favorites keep the checkbox invisible but still taking up space, so rows stay
            // aligned.
            selectedBox.setVisibility(plugin.isLockedFavorite() ? View.INVISIBLE : View.VISIBLE);
            // Rows without images get a right margin of twice the icon spacing; it is reset to 0
            // otherwise, because recycled views keep old layout params.
            int margin = !iconsEnabled && !backgroundEnabled ? (int) (2 * getActivity().getResources().getDimension(R.dimen.mfr_pick_favorites_item_icon_spacing)) : 0;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) selectedBox.getLayoutParams();
            layoutParams.rightMargin = margin;
            ImageView launch = view.findViewById(R.id.service_launch);
            // The tag tells the one shared launch listener which plugin the tapped row holds.
            launch.setTag(plugin);
            launch.setOnClickListener(getLaunchClickListener());
            launch.setContentDescription(getString(R.string.content_desc_pick_favorites_launch_fmt, plugin.getTitle()));
            return view;
        }

    }


    /**
     * One listener is created lazily and shared by every row.
     */
    private View.OnClickListener getLaunchClickListener() {
        if (launchClickListener == null) {
            launchClickListener = new FavoriteClickListener(this);
        }
        return launchClickListener;

    }


    private View.OnClickListener launchClickListener;

}

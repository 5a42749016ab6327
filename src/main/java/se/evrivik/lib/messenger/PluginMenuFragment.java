/*
 * Shows a list of plugins, taken from plugin loader results, that pass a chain of filters built
 * from the menu plugin's settings and a category name. onCreate reads those settings, then builds
 * the adapter, click listener, filter and image loaders, and onCreateView wires them into the list
 * view. onResume starts a load and subscribes to plugin results, and each result replaces the
 * adapter's contents through setItems. onPause unsubscribes and detaches the icon and background
 * loaders that bindIcon and bindBackground attached to the items' image transactions.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lib.common.util.core.Filter;
import lib.common.util.core.FilterChain;
import common.event.core.dispatch.Dispatcher;
import se.evrivik.lib.mfr.category.CategoryFilter;
import se.evrivik.lib.mfr.plugin.ImagePlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.PluginMenuPlugin;
import se.evrivik.lib.mfr.transaction.Transaction;

/**
 * A fragment showing a list of plugins within a category matching a criteria.
 *
 * @param <T> The type of the plugin menu.
 */
public abstract class PluginMenuFragment<T extends PluginMenuPlugin> extends PluginFragment<T>
        implements Dispatcher.Listener<PluginLoader.PluginResult>
{

    protected boolean showBackground;

    protected boolean showIcon;

    FavoriteStateStore loader;

    String pluginId;

    /** The name of the category to show plugins for. */
    private String categoryName;

    protected ArrayAdapter<Plugin> adapter;

    protected AbsListView listView;

    TextView emptyLabel;

    public MfrApplication app;

    private AdapterView.OnItemClickListener itemClickListener;

    private Filter<Plugin> filter;

    private ImagePlugin.ImageViewCallback iconLoader;

    private ImagePlugin.ImageViewCallback backgroundLoader;

    private boolean useAlternateLayout;


    /**
     * Creates the fragments plugin filter.
     *
     * @return The created filter.
     */
    protected Filter<Plugin> createFilter()
    {
        // The chain depends on fields onCreate sets before calling this: categoryName decides
        // whether a category filter is added, and useAlternateLayout picks the layout filter and
        // whether the availability filter is added.
        FilterChain<Plugin> filter = new FilterChain<>();

        addPluginFilter(filter);
        addMenuFilter(filter);
        addCategoryFilter(filter);
        addLayoutFilter(filter);
        addFavoriteFilter(filter);

        return filter;
    }


    /**
     * Adds the filters every plugin menu applies to a filter chain.
     *
     * @param filter The filter chain to add the filters to.
     */
    protected void registerDefaultHandlers(FilterChain<Plugin> filter)
    {
        // Adds the same five filter steps in the same order as createFilter, so a subclass can
        // start its own chain from the default set.
        addPluginFilter(filter);
        addMenuFilter(filter);
        addCategoryFilter(filter);
        addLayoutFilter(filter);
        addFavoriteFilter(filter);
    }


    /**
     * backgroundLoader only exists when showBackground was true in onCreate, so this is meant for
     * that case; the handler added here is removed again in onPause.
     */
    protected void bindBackground(Plugin plugin, ImageView bg)
    {
        ImagePlugin icon = plugin.getBackgroundImage();
        if (icon != null)
        {
            icon.getHandlers().add(backgroundLoader);
        }
        // bind is called with a null image too, so the callback decides what a plugin without a
        // background shows.
        backgroundLoader.bind(icon, bg);
    }


    /**
     * iconLoader only exists when showIcon was true in onCreate, so this is meant for that case;
     * the handler added here is removed again in onPause.
     */
    protected void bindIcon(Plugin plugin, ImageView icon)
    {
        final ImagePlugin iconPlugin = plugin.getIconImage();
        if (iconPlugin != null)
        {
            iconPlugin.getHandlers().add(this.iconLoader);
        }

        this.iconLoader.bind(iconPlugin, icon);
    }


    /**
     * Loads the plugins displayed by this menu.
     */
    protected void loadPlugins()
    {
        // The label is also the list's empty view, so this text shows until the adapter gets
        // items.
        emptyLabel.setText(R.string.plugins_loading);
        app.fetchPluginConfig(false, new EmptyListCallback(this));
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Unsubscribing first keeps results that arrive while paused from rebuilding the adapter.
        app.getPluginHost().getResults().removeListener(this);

        for(int i = 0; i < this.adapter.getCount(); ++i)
        {
            Plugin plugin = this.adapter.getItem(i);

            Transaction iconTransaction = plugin.getIconImage();
            // Each loader exists only when its image display was enabled in onCreate, hence the
            // null checks before detaching it from the transactions bindIcon and bindBackground
            // attached it to.
            if ((iconTransaction != null) && (this.iconLoader != null))
            {
                iconTransaction.getHandlers().remove(this.iconLoader);
            }

            Transaction bgTransaction = plugin.getBackgroundImage();
            if ((bgTransaction != null) && (this.backgroundLoader != null))
            {
                bgTransaction.getHandlers().remove(this.backgroundLoader);
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // A load is requested before subscribing to plugin results; onEvent then refills the
        // adapter from each result.
        loadPlugins();

        app.getPluginHost().getResults().addListener(this);
    }


    protected void addLayoutFilter(FilterChain<Plugin> filter)
    {
        // Alternate layouts keep only ReadyPluginFilter matches, other layouts only
        // VisiblePluginFilter matches.
        filter.add(this.useAlternateLayout ? new ReadyPluginFilter(this) : new VisiblePluginFilter(this));
    }


    /**
     * Adds the plugin availability filter to a filter, if the plugin asks for it.
     *
     * @param filter The filter to add the filter to.
     */
    protected void addFavoriteFilter(FilterChain<Plugin> filter)
    {
        if (useAlternateLayout)
        {
            filter.add(new PluginAvailabilityFilter(this));
        }
    }


    protected static void refreshItemView(final int position, final AbsListView view)
    {
        // Adapter positions map to child indexes relative to the first visible row: with first
        // visible position 10, position 12 is child 2. getView then rebinds that existing child in
        // place, so callers should check isItemVisible first, otherwise there is no on-screen
        // child to reuse.
        View item = view.getChildAt(position - view.getFirstVisiblePosition());
        view.getAdapter().getView(position, item, view);
    }


    protected void updateItems(List<Plugin> plugins)
    {
        setItems(plugins);
    }


    protected static boolean isItemVisible(int i, AbsListView view)
    {
        // Both bounds are inclusive.
        return i >= view.getFirstVisiblePosition() && i <= view.getLastVisiblePosition();
    }


    /**
     * Creates an array adapter to use for this view.
     *
     * @return The created array adapter.
     */
    protected abstract ArrayAdapter<Plugin> createAdapter();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        T plugin = getPlugin();
        // The host activity's application must be an MfrApplication, or this cast throws.
        this.app = (MfrApplication) getActivity().getApplication();

        // getArguments must be non-null here; a category given in the arguments wins, and the
        // plugin's category query is only the fallback.
        this.categoryName = getArguments().getString("category_name");

        if ((this.categoryName == null) && plugin != null)
        {
            this.categoryName = plugin.getCategoryQuery();
        }

        if (plugin != null)
        {
            this.pluginId = plugin.getId();
            this.useAlternateLayout = plugin.usesAlternateLayout();
            this.showIcon = plugin.isIconEnabled();
            this.showBackground = plugin.isIconBgEnabled();
        }

        // These run after the plugin settings and category name are read, because createFilter
        // depends on categoryName and useAlternateLayout.
        this.loader = new FavoriteStateStore(this.app);
        this.adapter = createAdapter();
        this.itemClickListener = createItemClickListener();
        this.filter = createFilter();

        PluginChangeListener changeListener = new PluginChangeListener(this);
        // Loaders are created only for enabled images, leaving iconLoader or backgroundLoader null
        // otherwise; both share one change listener.
        if (showIcon)
        {
            this.iconLoader = new ImagePlugin.ImageViewCallback(0, DrawableIds.mfr_loading, DrawableIds.mfr_plugin_icon_fail, changeListener);
        }

        if (showBackground)
        {
            this.backgroundLoader = new ImagePlugin.ImageViewCallback(0, 0, DrawableIds.mfr_plugin_bg_fail, changeListener);
        }
    }


    /**
     * Creates the item click listener for the list view.
     *
     * @return The created item click listener.
     */
    protected abstract AdapterView.OnItemClickListener createItemClickListener();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(getLayoutId(), container, false);

        this.listView = (AbsListView) v.findViewById(MfrViewIds.plugin_menu);
        this.emptyLabel = (TextView) v.findViewById(MfrViewIds.empty_label);

        // The adapter and click listener come from onCreate, which runs before onCreateView.
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setEmptyView(this.emptyLabel);

        return v;
    }


    /**
     * Gets the layout id of the resource for the plugin menu.
     *
     * @return The plugin menu layout resource id.
     */
    protected abstract int getLayoutId();


    protected abstract void applyIcon(ImagePlugin icon);


    private void setItems(List<Plugin> plugins)
    {
        this.adapter.clear();
        if (plugins != null)
        {
            // Filtering runs on a copy, so whatever the chain does to the list does not reach the
            // list passed in; a null list simply leaves the adapter empty.
            List<Plugin> filtered = new ArrayList<>(plugins);
            filter.filter(filtered);

            for (Plugin p : filtered)
            {
                adapter.add(p);
            }
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onEvent(final PluginLoader.PluginResult value)
    {
        // Each result replaces the whole list rather than merging with the current items.
        updateItems(value.getPlugins());
        return false;
    }


    protected void addPluginFilter(FilterChain<Plugin> filter)
    {
        filter.add(new NotHiddenPluginFilter(this));
    }


    protected void addCategoryFilter(FilterChain<Plugin> filter)
    {
        // Without a category name, plugins of every category pass this step.
        if (categoryName != null)
        {
            CategoryFilter<Plugin> categoryFilter = new CategoryFilter<>();
            categoryFilter.setQuery(categoryName);
            filter.add(categoryFilter);
        }
    }


    protected void addMenuFilter(FilterChain<Plugin> filter)
    {
        filter.add(new UnmarkedPluginFilter(this));
    }

}

/*
 * Shows a category's business hours in a list. onCreate takes the category from the arguments,
 * falling back to the plugin's defaults, and builds the load URL, session, shared data provider,
 * category filter and adapter. onResume first shows any cached items, then asks the provider to
 * load from cache or server and registers the load callback. onPause unregisters that callback.
 * Each delivered list is copied, filtered by category and placed in the adapter.
 */
package se.evrivik.lib.mfr.businesshours;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.category.CategoryFilter;
import se.evrivik.lib.mfr.plugin.BusinessHoursPlugin;

public class BusinessHoursFragment
  extends PluginFragment<BusinessHoursPlugin>
{
    private String                        categoryName;
    private String                        categoryLabel;
    private Uri                           url;
    private CategoryFilter<OpeningHour>   store;
    private MfrApplication                app;
    private ListView                      listView;
    private OpeningHourAdapter            adapter;
    private LoaderListener<OpeningHour>   listener;
    private CompanyHeaderConnection       session;
    private DataProvider<OpeningHour>     loader;
    /**
     * Package-private because the load callback changes its text from the loading message to the
     * no-results message.
     */
    TextView                      emptyLabel;

    private OpeningHourAdapter createAdapter()
    {
        return new OpeningHourAdapter(getActivity(), R.layout.business_hours_list_item);
    }

    /**
     * Reads categoryName, so it must run after onCreate has resolved the name from the arguments
     * or the plugin.
     */
    private CategoryFilter<OpeningHour> createStore()
    {
        CategoryFilter<OpeningHour>  r;

        r = new CategoryFilter<>();
        r.setQuery(categoryName);
        return r;
    }

    private void reload()
    {
        showCached();
        startLoading();
    }

    /**
     * Shows the list only when the provider already holds data. With an empty cache the empty view
     * keeps its current text.
     */
    private void showCached()
    {
        final List<OpeningHour>   items;

        items = loader.getData();

        if (!items.isEmpty())
        {
            showList(items);
        }
    }

    /**
     * The empty view says "loading" until the callback swaps in the no-results text.
     */
    private void startLoading()
    {
        emptyLabel.setText(R.string.business_hours_loading);
        loader.load(url, LoadListener.CacheOrServer);
        loader.addListener(getListener());
    }

    /**
     * Uses the application context, so the shared provider does not hold this activity. It needs
     * session set first, which onCreate does through initSession.
     */
    private void createLoader()
    {
        loader = DataProvider.getOrCreate(getActivity().getApplicationContext(), OpeningHour.class, OpeningHour.getLoader(), session);
    }

    private void initSession()
    {
        session = app.getWebSettings();
    }

    /**
     * Creates the callback once and reuses it, so the instance removed in onPause is the same one
     * added while loading.
     */
    protected LoaderListener<OpeningHour> getListener()
    {
        if (listener == null)
        {
            listener = new OpeningHourLoadCallback(this);
        }

        return listener;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The loader is null when onCreate returned early because no plugin was available.
        if (loader == null)
        {
            return;
        }
        reload();
    }

    @Override
    public void onPause()
    {
        if (loader != null)
        {
            loader.removeListener(getListener());
        }
        super.onPause();
    }

    /**
     * An argument overrides the plugin's value. For example, a missing "category_name" argument
     * falls back to h.getCategoryQuery(). The order matters: url and session come before
     * createLoader, and the category name before createStore.
     */
    @Override
    public void onCreate(Bundle state)
    {
        BusinessHoursPlugin h;
        Bundle              args;

        super.onCreate(state);

        h = getPlugin();

        if (h == null)
        {
            popBackStackIfNeeded();
            return;
        }

        app = (MfrApplication)getActivity().getApplication();

        args = getArguments();
        categoryName = args.getString("category_name");

        if (categoryName == null)
        {
            categoryName = h.getCategoryQuery();
        }

        categoryLabel = args.getString("category_label");

        if (categoryLabel == null)
        {
            categoryLabel = h.getCategoryLabel();
        }

        // The load URL is built from the server host and client id through a format string
        // resource.
        url = Uri.parse(getString(R.string.mfr_business_hours_load_url_fmt, app.getServerHost(), app.getClientId()));
        initSession();
        createLoader();
        store = createStore();
        adapter = createAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        View            view;
        TextView        clt;
        View            sep;

        view = inflater.inflate(
            R.layout.business_hours_fragment, container, false);

        clt = (TextView)view.findViewById(MfrViewIds.category_label);
        sep = view.findViewById(MfrViewIds.category_label_separator);

        // Without a label, both the label and its separator are hidden, so no empty header row
        // shows.
        if (categoryLabel != null)
        {
            clt.setText(categoryLabel);
            clt.setVisibility(View.VISIBLE);
            sep.setVisibility(View.VISIBLE);
        }
        else
        {
            clt.setVisibility(View.GONE);
            sep.setVisibility(View.GONE);
        }

        emptyLabel = (TextView)view.findViewById(MfrViewIds.empty_label);
        listView = (ListView)view.findViewById(MfrViewIds.business_hours_list);

        // The list shows emptyLabel while the adapter has no items, which is how the loading and
        // no-results messages appear.
        listView.setEmptyView(emptyLabel);
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Clearing the adapter first means each load replaces the rows instead of adding to them.
     * Filtering works on a copy, so the caller's list, such as the provider's cached data, is left
     * unchanged.
     */
    void showList(List<OpeningHour> items_)
    {
        final ArrayList<OpeningHour> items;

        adapter.clear();

        items = new ArrayList<>(items_);
        store.filter(items);

        for (OpeningHour oh : items)
        {
            adapter.add(oh);
        }

        adapter.notifyDataSetChanged();
    }
}

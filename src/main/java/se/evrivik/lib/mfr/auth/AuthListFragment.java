/*
 * Lists the auth plugins that pass a filter chain and launches the one the user taps. The chain is
 * built from arguments read in onCreate, so those arguments must be read before the base class
 * builds the list. In chooser mode, leaving the list by back or finding it empty reports the first
 * requested auth id as cancelled to the AuthRegistry.
 */
package se.evrivik.lib.mfr.auth;

import android.os.Bundle;
import android.widget.AdapterView;

import java.util.Collection;
import java.util.List;

import se.evrivik.lib.messenger.PluginListFragment;
import se.evrivik.lib.mfr.plugin.AuthListPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import lib.common.util.core.Filter;
import lib.common.util.core.FilterChain;

/**
 * Displays a list of all available auth plugins.
 */
public class AuthListFragment extends PluginListFragment<AuthListPlugin>
{
    /**
     * Set from the fragment arguments; PluginClickListener also reads it to pop this list before
     * launching a plugin.
     */
    boolean chooserMode;
    private Collection<String> filterIds;

    // Reports the first filtered auth id as cancelled.
    private void getInfoClickListener()
    {
        // An empty id collection reports nothing. A collection such as ["a", "b"] reports only
        // "a", so only the handler registered for "a" gets onCancelled.
        if (filterIds != null && !filterIds.isEmpty())
        {
            String id = filterIds.iterator().next();
            app.getModuleManager().notifyAuthComplete(new AuthData(id), AuthResult.CANCELLED);
        }
    }

    /**
     * The last two filters here keep only AuthPlugin instances and, when ids were passed in, only
     * those ids.
     */
    @Override
    protected Filter<Plugin> createFilter()
    {
        FilterChain<Plugin> result = new FilterChain<>();
        addPluginFilter(result);
        addMenuFilter(result);
        addCategoryFilter(result);
        addAuthPluginFilter(result);
        addIdFilter(result);
        return result;
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener()
    {
        return new PluginClickListener(this);
    }

    protected void addIdFilter(FilterChain<Plugin> filter)
    {
        if (filterIds != null)
        {
            // Only added for a non-null collection, so within this fragment AuthIdFilter never
            // sees null ids.
            AuthIdFilter idFilter = new AuthIdFilter();
            idFilter.setIds(filterIds);
            filter.add(idFilter);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Unlike AuthFragment, this returns false even after reporting the cancel.
        if (chooserMode)
        {
            getInfoClickListener();
        }
        return false;
    }

    protected boolean onBackRequested()
    {
        if (chooserMode)
            getInfoClickListener();
        return false;
    }

    @Override
    protected void updateItems(List<Plugin> items)
    {
        super.updateItems(items);
        // An empty id list filters out every plugin, so the list pops, but nothing is reported
        // because no id is left.
        if (chooserMode && listView.getAdapter().getCount() == 0)
        {
            popBackStackIfNeeded();
            getInfoClickListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments Bundle.
        chooserMode = getArguments().getBoolean("se.evrivik.lib.mfr.auth.FragmentArgChooserMode", false);
        filterIds = getArguments().getStringArrayList("se.evrivik.lib.mfr.auth.FragmentArgFilterIds");
        super.onCreate(savedInstanceState); // the list's filter (made there) needs the ids
    }

    protected void addAuthPluginFilter(FilterChain<Plugin> out)
    {
        out.add(new AuthPluginFilter(this));
    }

    /**
     * Filter provider, returns true if the plugin id is contained in a collection of
     * plugin ids.
     */
    static protected class AuthIdFilter extends Filter<Plugin>
    {
        private Collection<String> ids;

        public void setIds(Collection<String> ids)
        {
            this.ids = ids;
        }

        @Override
        public boolean accept(Plugin pluginDescriptor)
        {
            // A null collection accepts every plugin; an empty one accepts none.
            return ids == null || ids.contains(pluginDescriptor.getId());
        }
    }
}

/*
 * Lists the survey publications of the plugin's portal, filtered by the plugin's publication tag,
 * and opens one when tapped. onCreate builds the request URI from the plugin settings and prepares
 * the loader, adapter, click listener and filter, and onCreateView binds them to the list.
 * onResume shows what the loader already holds for that URI and then asks it to load, and
 * PublicationsLoadCallback pushes the results into showPublications. If no plugin is available,
 * onCreate pops the back stack and leaves the URI null, which onResume treats as nothing to load.
 */
package se.evrivik.lib.esmaker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.MfrApplication;

public class PublicationsFragment extends PluginFragment<EsMakerPlugin>
{
    private DataProvider<Publication> publicationLoader;
    private Uri                       publicationsUri;
    private CompanyHeaderConnection   cache;
    /**
     * Package-private so PublicationItemClickListener can read the tapped item.
     */
    PublicationAdapter                adapter;
    /**
     * Also serves as the list's empty view; it shows the loading text during a load, and
     * PublicationsLoadCallback switches it to the none text.
     */
    TextView                          emptyLabel;
    private MfrApplication            application;
    private ListView                  listView;
    private AdapterView.OnItemClickListener itemClickListener;
    private PublicationFilter         filter;
    private LoaderListener<Publication> loadListener;


    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        application = (MfrApplication) getActivity().getApplication();
        final EsMakerPlugin plugin = getPlugin();
        if (plugin == null)
        {
            popBackStackIfNeeded();
            return;
        }

        // The format string receives the base URL, API key and portal key, in that order.
        String urlStr = getString(R.string.esmaker_publications_load_url_fmt,
                plugin.getBaseUrl(),
                plugin.getApiKey(),
                plugin.getPortalKey());
        publicationsUri = Uri.parse(urlStr);
        initCache();
        initLoader();
        adapter = createAdapter();
        itemClickListener = createItemClickListener();
        filter = new PublicationFilter();
        // A null tag leaves the filter accepting every publication.
        filter.setQuery(plugin.getPublicationTag());
    }


    private AdapterView.OnItemClickListener createItemClickListener()
    {
        return new PublicationItemClickListener(this);
    }


    private PublicationAdapter createAdapter()
    {
        return new PublicationAdapter(getActivity(), R.layout.esmaker_portal_publications_list_item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.esmaker_portal_publications_fragment, container, false);
        emptyLabel = (TextView) view.findViewById(R.id.empty_label);
        listView = (ListView) view.findViewById(R.id.publication_list);
        listView.setEmptyView(emptyLabel);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Null only when onCreate found no plugin.
        if (publicationsUri == null)
        {
            return;
        }
        refresh();
    }


    private void refresh()
    {
        showCachedPublications();
        loadFromServer();
    }


    private void showCachedPublications()
    {
        // Cached data is shown only when the loader's current URI is this fragment's URI, and an
        // empty result leaves the list as it is.
        if (!publicationsUri.equals(publicationLoader.getUri()))
        {
            return;
        }
        List<Publication> publications = publicationLoader.getData();
        if (!publications.isEmpty())
        {
            showPublications(publications);
        }
    }


    private void loadFromServer()
    {
        emptyLabel.setText(R.string.esmaker_portal_publications_loading);
        // A loader holding another URI is cancelled before this one is loaded.
        if (!publicationsUri.equals(publicationLoader.getUri()))
        {
            publicationLoader.cancel();
        }
        publicationLoader.load(publicationsUri, LoadListener.CacheOrServer);
        publicationLoader.addListener(getLoadListener());
    }


    /**
     * Created once and reused, so every refresh passes the same callback instance to addListener.
     */
    protected LoaderListener<Publication> getLoadListener()
    {
        if (loadListener == null)
        {
            loadListener = new PublicationsLoadCallback(this);
        }
        return loadListener;
    }


    private void initCache()
    {
        cache = application.getWebSettings();
    }


    private void initLoader()
    {
        // Obtained with the application context rather than the activity.
        publicationLoader = DataProvider.getOrCreate(
                getActivity().getApplicationContext(),
                Publication.class,
                Publication.getParser(), cache);
    }

    /**
     * A ListView adapter used to display a list of publications.
     */
    class PublicationAdapter extends ArrayAdapter<Publication>
    {
        private final int itemLayout;


        PublicationAdapter(Context context, int layoutId)
        {
            // R.id.file_name is passed as the base ArrayAdapter's text view id, while getView
            // below fills each row itself through bindView.
            super(context, layoutId, R.id.file_name);
            itemLayout = layoutId;
        }


        @Override
        public View getView(final int position, View row, ViewGroup parent)
        {
            // Recycled rows are rebound, and only missing rows are inflated.
            if (row == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);
            }
            Publication file = getItem(position);
            file.bindView(row, getContext());
            return row;
        }
    }


    /**
     * Replaces the adapter contents with the filtered publications and then notifies the list.
     */
    void showPublications(List<Publication> publications)
    {
        adapter.clear();
        for (Publication publication : filter.applyFilter(publications))
        {
            adapter.add(publication);
        }
        adapter.notifyDataSetChanged();
    }


    private static class PublicationFilter extends lib.common.util.core.Filter<Publication>
    {
        private String query;


        public void setQuery(String query)
        {
            this.query = query;
        }


        /**
         * Accepts only publications whose tag id equals the query. With no query everything
         * passes, and a publication without a tag id fails any query.
         */
        @Override
        public boolean accept(Publication item)
        {
            if (query == null)
            {
                return true;
            }
            String type = item.getTagId();
            return query.equals(type);
        }


        /**
         * Filters a copy, so the caller's list is not touched by filter.
         */
        public List<Publication> applyFilter(List<Publication> publications)
        {
            ArrayList<Publication> result = new ArrayList<Publication>(publications);
            filter(result);
            return result;
        }
    }
}

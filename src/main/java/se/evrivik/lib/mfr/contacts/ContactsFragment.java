package se.evrivik.lib.mfr.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.net.BitmapLoader;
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
import se.evrivik.lib.mfr.plugin.ContactsPlugin;

/**
 * Lists the contacts of one category. Cached data is shown first and then refreshed from the cache
 * or the server. Tapping a row starts the contact's phone or email.
 */
public class ContactsFragment

        extends PluginFragment<ContactsPlugin>
{
    private MfrApplication                               app;
    private String                                       categoryName;
    private String                                       categoryLabel;
    private Uri                                          contactsUrl;
    private CategoryFilter<ContactItem>                  contactFilter;
    private DataProvider<ContactItem>                    contactLoader;
    private CompanyHeaderConnection                      contactsConfig;
    ContactListAdapter                                   adapter;
    boolean                                              confirmCall;
    private AdapterView.OnItemClickListener         itemClickListener;
    private LoaderListener<ContactItem>             loadCallback;
    private BitmapLoader.LoaderObserver                    imageCallback;
    ListView                                             contactsList;
    TextView                                             emptyLabel;


    /**
     * Create the adapter used to represent the contacts in the list.
     *
     * @return The ContactListAdapter to be used to represent the contact's in the List used in the fragment.
     */
    private ContactListAdapter createAdapter ()
    {
        // The adapter shares the fragment's single image callback, so rows refresh when their
        // images arrive.
        return new ContactListAdapter (getActivity (), R.layout.contacts_list_item, getImageCallback ());
    }

    /**
     * Creates contact filter based on cached category data.
     *
     * @return A CategoryFilter instance querying the current category name.
     */
    private CategoryFilter<ContactItem> createContactFilter ()
    {
        final CategoryFilter<ContactItem> filter = new CategoryFilter<> ();

        // The query is categoryName, so this must run after categoryName has been resolved in
        // onCreate.
        filter.setQuery (categoryName);

        return filter;
    }

    /**
     * Creates a listener that will be used to handle item clicks.
     *
     * @return The AdapterView.OnItemClickListener that activates the contact methods.
     */
    private AdapterView.OnItemClickListener createItemClickListener ()
    {
        return new ContactItemClickListener (this);
    }

    /**
     * Reloads the list of contacts from all sources.
     */
    private void refreshContacts ()
    {
        // The cached list is shown first for an immediate display. The fetch then replaces it
        // through ContactsLoadCallback.
        showCachedContacts ();
        fetchContacts ();
    }

    /**
     * Returns a listener use when a contact's image is loaded.
     *
     * @return Contact's image callback.
     */
    private BitmapLoader.LoaderObserver getImageCallback ()
    {
        // One observer is created lazily and reused, so every row reports to the same instance.
        if (imageCallback == null)
        {
            imageCallback = new ContactImageListener (this);
        }

        return imageCallback;
    }

    /**
     * Displays the contacts currently stored in the cache.
     */
    private void showCachedContacts ()
    {
        // show current list of contacts
        final List<ContactItem> cachedEntries = contactLoader.getData ();

        // An empty cache leaves the adapter unchanged. The empty view then shows the loading text
        // until the fetch completes.
        if (!cachedEntries.isEmpty ())
        {
            populateAdapter (cachedEntries);
        }
    }

    /**
     * Fetches a list of contacts from the cache and/or the server.
     */
    private void fetchContacts ()
    {
        // fetch new set of contacts
        emptyLabel.setText (R.string.mfr_contacts_loading);
        contactLoader.load (contactsUrl, LoadListener.CacheOrServer);
        contactLoader.addListener (getLoadCallback ());
    }

    /**
     * Creates the loader used to fetch new contacts from the server.
     */
    private void createLoader ()
    {
        final Context        context = getActivity ().getApplicationContext ();
        // The provider comes from getOrCreate with the application context, so it may be shared
        // beyond this fragment. contactsConfig must already be loaded.
        final DataProvider<ContactItem> cacheController = DataProvider.getOrCreate (context, ContactItem.class, ContactItem.createParser (Uri.parse (app.getServerHost ())), contactsConfig);

        contactLoader = cacheController;
    }

    /**
     * Loads settings that is used to access the contact's info from the server.
     */
    private void loadSettings ()
    {
        contactsConfig = app.getWebSettings ();
    }

    /**
     * Callback used when the contact's info have been loaded.
     */
    protected LoaderListener<ContactItem> getLoadCallback ()
    {
        if (loadCallback == null)
        {
            loadCallback = new ContactsLoadCallback (this);
        }

        return loadCallback;
    }

    @Override
    public void onResume ()
    {
        super.onResume ();

        // contactLoader is null only when onCreate returned early without a plugin. There is
        // nothing to refresh then.
        if (contactLoader == null)
        {
            return;
        }

        // update list of contacts
        refreshContacts ();
    }


    /**
     * Check if a position is currently visible in a list view.
     *
     * @param position List index to check.
     * @param listView List view that contains the item that might be hidden.
     *
     * @return true is now visible, false otherwise.
     */
    static boolean isPositionVisible (final int position, final ListView listView)
    {
        // Both ends are inclusive.
        return position >= listView.getFirstVisiblePosition () && position <= listView.getLastVisiblePosition ();
    }

    /**
     * Forces a list entry view to be updated.
     *
     * @param position The position of the item to be refreshed.
     * @param listView List view that contains the item that to be updated.
     */
    static void refreshItemView (final int position, final ListView listView)
    {
        // The child index counts from the first visible row, e.g. position 12 with first visible
        // 10 gives child 2. getView rebinds that child in place and its return value is not
        // needed.
        final View view = listView.getChildAt (position - listView.getFirstVisiblePosition ());
        listView.getAdapter ().getView (position, view, listView);
    }


    @Override
    public void onCreate (final Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        final ContactsPlugin plugin = getPlugin ();

        // Returning here leaves every field null. onResume checks contactLoader for this case.
        if (plugin == null)
        {
            // fragment has been created without registered plugin
            popBackStackIfNeeded ();
            return;
        }

        // get app instance
        //noinspection HardCodedStringLiteral
        app = (MfrApplication) getActivity ().getApplication ();

        //noinspection HardCodedStringLiteral
        categoryName = getArguments ().getString ("category_name");

        // Fragment arguments override the plugin's defaults, here and for the label and
        // confirm_call below.
        if (categoryName == null)
        {
            categoryName = plugin.getCategoryQuery ();
        }

        //noinspection HardCodedStringLiteral
        categoryLabel = getArguments ().getString ("category_label");

        if (categoryLabel == null)
        {
            categoryLabel = plugin.getCategoryLabel ();
        }

        if (getArguments ().containsKey ("confirm_call"))
        {
            // Only the exact string "0" turns confirmation off. Any other value does not, even one
            // that getString returns as null.
            confirmCall = !"0".equals (getArguments ().getString ("confirm_call"));
        }
        else
        {
            confirmCall = plugin.isConfirmCall ();
        }

        // construct contacts URL
        contactsUrl = Uri.parse (getString (R.string.mfr_contacts_load_url_fmt, app.getServerHost (), app.getClientId ()));
        // loadSettings must run before createLoader, which passes contactsConfig to the provider.
        loadSettings ();

        // create loader
        createLoader ();
        contactFilter = createContactFilter ();
        adapter = createAdapter ();

        // create listener
        itemClickListener = createItemClickListener ();
    }

    @Override
    public View onCreateView (
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // inflate layout
        final View view = inflater.inflate (R.layout.contacts_fragment, container, false);

        // set up category label
        final TextView categoryLabelView     = view.findViewById (MfrViewIds.category_label);
        final View     categoryLabelSeperator = view.findViewById (MfrViewIds.category_label_separator);

        // Without a label, both the label and its separator are hidden.
        if (categoryLabel != null)
        {
            // category label exists
            categoryLabelView.setText (categoryLabel);
            categoryLabelView.setVisibility (View.VISIBLE);
            categoryLabelSeperator.setVisibility (View.VISIBLE);
        }
        else
        {
            // no category label
            categoryLabelView.setVisibility (View.GONE);
            categoryLabelSeperator.setVisibility (View.GONE);
        }


        // get views
        emptyLabel = view.findViewById (MfrViewIds.empty_label);
        contactsList = view.findViewById (MfrViewIds.contacts_list);

        // setup view and listener
        contactsList.setEmptyView (emptyLabel);
        contactsList.setAdapter (adapter);
        contactsList.setOnItemClickListener (itemClickListener);

        return view;
    }

    /**
     * Used to populate the list with the list of contacts.
     *
     * @param items Contacts that should be shown in the list.
     */
    void populateAdapter (final List<ContactItem> items)
    {
        // show contacts
        adapter.clear ();

        // The filter works on a copy, so the list passed in stays as given.
        final List<ContactItem> contacts = new ArrayList<> (items);

        contactFilter.filter (contacts);

        for (ContactItem c : contacts)
        {
            adapter.add (c);
        }

        adapter.notifyDataSetChanged ();
    }
}

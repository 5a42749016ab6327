/*
 * Shows a category's information, business hours, contacts and locations as four lists inside a
 * scroll view, each filtered by the category query. onCreate resolves the settings from the
 * fragment arguments or the plugin, then builds a URL, a DataProvider, a CategoryFilter and an
 * adapter for each section. onCreateView connects those adapters to LinearLayouts. On every
 * onStart, each section first binds whatever its provider already holds and then asks the provider
 * to load from cache or server, with a listener attached. The bind methods copy, filter and
 * republish the items, and updateEmptyState collects the flag bits its callers pass in loadFlags
 * to choose between showing the lists and the "none" text.
 */
package se.evrivik.lib.mfr.category;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.AdapterViewBinder;
import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.businesshours.OpeningHour;
import se.evrivik.lib.mfr.businesshours.OpeningHourAdapter;
import se.evrivik.lib.mfr.contacts.ContactItem;
import se.evrivik.lib.mfr.contacts.ContactListAdapter;
import se.evrivik.lib.mfr.plugin.CategoryContentsPlugin;

public class CategoryContentsFragment extends PluginFragment<CategoryContentsPlugin>
{
    ContactListAdapter contactsAdapter;
    LocationAdapter locationsAdapter;
    AdapterViewBinder contactsListView;
    LinearLayout contactsList;

    /**
     * Comes from the map_launch_uri argument, or from the plugin when that argument is absent.
     */
    String mapLaunchUri;
    /**
     * This is the query that all four CategoryFilters get. It must be resolved before the
     * create*Cache methods run, because they read it.
     */
    String categoryName;
    private String categoryLabel;
    /**
     * When the confirm_call argument is present, this is true unless the argument is exactly "0".
     * When the argument is absent, the plugin decides.
     */
    boolean confirmCall;

    private DataProvider<OpeningHour>           businessHoursLoader;
    private DataProvider<ContactItem>           contactsLoader;
    private DataProvider<Information>           informationLoader;
    private DataProvider<Location>             locationsLoader;

    private CompanyHeaderConnection appConfig;

    private Uri informationUrl;
    private Uri contactsUrl;
    private Uri locationsUrl;
    private Uri businessHoursUrl;

    private LoaderListener<OpeningHour> businessHoursSource;
    private LoaderListener<ContactItem> contactsSource;
    private LoaderListener<Information> informationSource;
    private LoaderListener<Location> locationsSource;

    private CategoryFilter<OpeningHour> businessHoursCache;
    private CategoryFilter<ContactItem> contactsCache;
    private CategoryFilter<Information> informationCache;
    private CategoryFilter<Location>   locationsCache;
    private BitmapLoader.LoaderObserver contactsAdapterCallback;

    android.widget.AdapterView.OnItemClickListener contactsClickListener;

    private ScrollView scrollView;
    private TextView emptyLabel;
    /**
     * updateEmptyState ORs caller flag bits into this field, and onStart resets it to 0. The
     * "none" text is only set once the field equals 0x0f.
     */
    private int loadFlags;

    /**
     * This is assigned only after onCreate has found a plugin, so a null here tells onStart and
     * onCreateView that the fragment bailed out and is being popped.
     */
    MfrApplication app;
    private LinearLayout businessHoursList;
    private OpeningHourAdapter businessHoursAdapter;
    private View businessHoursLabel;
    private View contactsLabel;
    private LinearLayout locationsList;
    private android.widget.AdapterView.OnItemClickListener locationsClickListener;
    private View locationsLabel;
    private LinearLayout informationList;
    private InformationAdapter informationAdapter;

    /**
     * The adapter gets separate colour resources for normal, closed and temporary entries.
     */
    private OpeningHourAdapter createBusinessHoursAdapter()
    {
        OpeningHourAdapter retval = new OpeningHourAdapter(getActivity(), R.layout.category_contents_business_hours_list_item);
        retval.setNormalColor(R.color.mfr_category_contents_business_hours_normal);
        retval.setClosedColor(R.color.mfr_category_contents_business_hours_closed);
        retval.setTemporaryColor(R.color.mfr_category_contents_business_hours_temporary);
        return retval;
    }

    /**
     * Every section builds its filter the same way from categoryName, so all four lists keep only
     * the entries that match that one query.
     */
    private CategoryFilter<OpeningHour> createBusinessHoursCache()
    {
        CategoryFilter<OpeningHour> retval = new CategoryFilter<>();
        retval.setQuery(categoryName);
        return retval;
    }

    private ContactListAdapter createContactsAdapter()
    {
        // The shared observer from getContactsAdapterCallback is handed to the contacts adapter at
        // construction.
        ContactListAdapter retval = new ContactListAdapter(getActivity(), R.layout.category_contents_contacts_list_item, getContactsAdapterCallback());
        retval.setEmptyVisibility(View.GONE);
        return retval;
    }

    private android.widget.AdapterView.OnItemClickListener createLocationsClickListener()
    {
        return new LocationClickListener(this);
    }

    private CategoryFilter<ContactItem> createContactsCache()
    {
        CategoryFilter<ContactItem> retval = new CategoryFilter<>();
        retval.setQuery(categoryName);
        return retval;
    }

    private InformationAdapter createInformationAdapter()
    {
        return new InformationAdapter(getActivity(), R.layout.category_contents_information_list_item);
    }

    private CategoryFilter<Information> createInformationCache()
    {
        CategoryFilter<Information> retval = new CategoryFilter<>();
        retval.setQuery(categoryName);
        return retval;
    }

    private LocationAdapter createLocationsAdapter()
    {
        return new LocationAdapter(getActivity(), R.layout.category_contents_location_list_item);
    }

    private android.widget.AdapterView.OnItemClickListener createContactsClickListener()
    {
        return new EventClickListener(this);
    }

    private CategoryFilter<Location> createLocationsCache()
    {
        CategoryFilter<Location> retval = new CategoryFilter<>();
        retval.setQuery(categoryName);
        return retval;
    }

    /**
     * Data the provider already holds is bound before the fetch starts, so the list can fill
     * without waiting for the load.
     */
    private void loadBusinessHours()
    {
        showCachedBusinessHours();
        fetchBusinessHours();
    }

    private void loadContacts()
    {
        showCachedContacts();
        fetchContacts();
    }

    private void loadInformation()
    {
        showCachedInformation();
        fetchInformation();
    }

    private void loadLocations()
    {
        showCachedLocations();
        fetchLocations();
    }

    /**
     * The observer is created once and then reused, so repeated calls return the same instance.
     */
    private BitmapLoader.LoaderObserver getContactsAdapterCallback()
    {
        if (contactsAdapterCallback == null)
        {
            contactsAdapterCallback = new ChangeListener(this);
        }
        return contactsAdapterCallback;
    }

    /**
     * Empty data is skipped rather than bound, so an empty provider never clears a list or hides
     * its header. The 0 passed to updateEmptyState adds no bit and only re-evaluates visibility.
     */
    private void showCachedBusinessHours()
    {
        List<OpeningHour> challenges = businessHoursLoader.getData();
        if (!challenges.isEmpty())
        {
            bindBusinessHours(challenges);
            updateEmptyState(0);
        }
    }

    private void showCachedContacts()
    {
        List<ContactItem> events = contactsLoader.getData();
        if (!events.isEmpty())
        {
            bindContacts(events);
            updateEmptyState(0);
        }
    }

    private void showCachedInformation()
    {
        List<Information> events = informationLoader.getData();
        if (!events.isEmpty())
        {
            bindInformation(events);
            updateEmptyState(0);
        }
    }

    private void showCachedLocations()
    {
        List<Location> locations = locationsLoader.getData();
        if (!locations.isEmpty())
        {
            bindLocations(locations);
            updateEmptyState(0);
        }
    }

    /**
     * This starts a cache-or-server load and then attaches the listener. The lazy getter returns
     * the same listener object on every onStart.
     */
    private void fetchBusinessHours()
    {
        businessHoursLoader.load(businessHoursUrl, LoadListener.CacheOrServer);
        businessHoursLoader.addListener(getBusinessHoursSource());
    }

    private void fetchContacts()
    {
        contactsLoader.load(contactsUrl, LoadListener.CacheOrServer);
        contactsLoader.addListener(getContactsSource());
    }

    private void fetchInformation()
    {
        informationLoader.load(informationUrl, LoadListener.CacheOrServer);
        informationLoader.addListener(getInformationSource());
    }

    private void fetchLocations()
    {
        locationsLoader.load(locationsUrl, LoadListener.CacheOrServer);
        locationsLoader.addListener(getLocationsSource());
    }

    /**
     * Providers are obtained with the application context and with appConfig, so initAppConfig has
     * to run before any init*Loader method.
     */
    private void initBusinessHoursLoader()
    {
        businessHoursLoader = DataProvider.getOrCreate(getActivity().getApplicationContext(),
                                                       OpeningHour.class, OpeningHour.getLoader(), appConfig);
    }

    private void initContactsLoader()
    {
        // Unlike the other sections, the contacts parser is built from the parsed server host.
        contactsLoader = DataProvider.getOrCreate(getActivity().getApplicationContext(),
                                                  ContactItem.class, ContactItem.createParser(Uri.parse(app.getServerHost())), appConfig);
    }

    private void initInformationLoader()
    {
        informationLoader = DataProvider.getOrCreate(getActivity().getApplicationContext(),
                                                     Information.class, Information.getParser(), appConfig);
    }

    private void initLocationsLoader()
    {
        locationsLoader = DataProvider.getOrCreate(getActivity().getApplicationContext(),
                                                   Location.class, Location.getStore(), appConfig);
    }

    private void initAppConfig()
    {
        appConfig = app.getWebSettings();
    }

    /**
     * The listener is created on first use and cached, so every fetch passes the same object to
     * addListener.
     */
    protected LoaderListener<OpeningHour> getBusinessHoursSource()
    {
        if (businessHoursSource == null)
        {
            businessHoursSource = new ItemTypeLoadCallback(this);
        }
        return businessHoursSource;
    }

    protected LoaderListener<ContactItem> getContactsSource()
    {
        if (contactsSource == null)
        {
            contactsSource = new EventLoadCallback(this);
        }
        return contactsSource;
    }

    protected LoaderListener<Information> getInformationSource()
    {
        if (informationSource == null)
        {
            informationSource = new ItemsLoadCallback(this);
        }
        return informationSource;
    }

    protected LoaderListener<Location> getLocationsSource()
    {
        if (locationsSource == null)
        {
            locationsSource = new LocationsLoadCallback(this);
        }
        return locationsSource;
    }

    /**
     * A null app means onCreate returned early, so nothing is loaded. loadFlags is reset before
     * the four loads so that bits from an earlier start cannot complete 0x0f. For example, after a
     * restart, the "none" text waits until callers have OR-ed in every bit again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (app == null)
        {
            return;
        }
        loadFlags = 0;
        loadInformation();
        loadBusinessHours();
        loadContacts();
        loadLocations();
    }

    /**
     * isEmpty is true when at least one of the four adapters holds items; in that case the scroll
     * view is shown and the empty label is hidden. Otherwise the label's visibility is left alone,
     * and its text becomes "none" only once loadFlags equals 0x0f. For example, 0x01, 0x02, 0x04
     * and 0x08 passed across four calls OR to 0x0f, while with any one of them missing the label
     * stays unchanged.
     */
    void updateEmptyState(int flags)
    {
        loadFlags |= flags;

        boolean isEmpty = !(informationAdapter.isEmpty() && businessHoursAdapter.isEmpty() &&
                contactsAdapter.isEmpty() && locationsAdapter.isEmpty());
        if (isEmpty)
        {
            emptyLabel.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        else if ((loadFlags == 0x0f))
        {
            emptyLabel.setText(R.string.mfr_category_contents_none);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // If there is no plugin, the fragment pops itself and returns before app and every other
        // field are set. The app null checks in onStart and onCreateView rely on this early
        // return.
        super.onCreate(savedInstanceState);

        CategoryContentsPlugin plugin = getPlugin();
        if (plugin == null)
        {
            popBackStackIfNeeded();
            return;
        }

        app = (MfrApplication) getActivity().getApplication();

        // Each setting prefers the fragment argument and falls back to the plugin value, so
        // getArguments() must be non-null here.
        categoryName    = getArguments().getString("category_name");
        if (categoryName == null)
        {
            categoryName = plugin.getCategoryQuery();
        }

        categoryLabel    = getArguments().getString("category_label");
        if (categoryLabel == null)
        {
            categoryLabel = plugin.getCategoryLabel();
        }

        mapLaunchUri = getArguments().getString("map_launch_uri");
        if (mapLaunchUri == null)
        {
            mapLaunchUri = plugin.getMapLaunchUri();
        }
        // Whenever the key exists, any value other than "0" turns confirmation on. This includes a
        // null value, because "0".equals(null) is false: "1" gives true and "0" gives false.
        if (getArguments().containsKey("confirm_call"))
        {
            confirmCall   = !"0".equals(getArguments().getString("confirm_call"));
        }
        else
        {
            confirmCall = plugin.isConfirmCall();
        }

        // appConfig must exist before the init*Loader calls, which pass it to
        // DataProvider.getOrCreate.
        initAppConfig();
        // Each section URL is formatted from its string resource, with the server host and the
        // client id as the two arguments.
        informationUrl = Uri.parse(getString(R.string.mfr_information_load_url_fmt, app.getServerHost(), app.getClientId()));
        initInformationLoader();
        // categoryName has already been resolved at this point, so the filter receives the final
        // query.
        informationCache = createInformationCache();
        informationAdapter = createInformationAdapter();

        businessHoursUrl = Uri.parse(getString(R.string.mfr_business_hours_load_url_fmt, app.getServerHost(), app.getClientId()));
        initBusinessHoursLoader();
        businessHoursCache = createBusinessHoursCache();
        businessHoursAdapter = createBusinessHoursAdapter();

        contactsUrl = Uri.parse(getString(R.string.mfr_contacts_load_url_fmt, app.getServerHost(), app.getClientId()));
        initContactsLoader();
        contactsCache = createContactsCache();
        contactsAdapter = createContactsAdapter();
        contactsClickListener = createContactsClickListener();

        locationsUrl = Uri.parse(getString(R.string.mfr_location_load_url_fmt, app.getServerHost(), app.getClientId()));
        initLocationsLoader();
        locationsCache = createLocationsCache();
        locationsAdapter = createLocationsAdapter();
        locationsClickListener = createLocationsClickListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No view is built when onCreate bailed out, which matches the guard in onStart.
        if (app == null)
        {
            return null;
        }
        View      retval = inflater.inflate(R.layout.category_contents_fragment, container, false);

        // The label and its separator are shown or hidden together, depending on whether a
        // category label was resolved.
        TextView labelView      = (TextView) retval.findViewById(MfrViewIds.category_label);
        View     separatorView  = retval.findViewById(MfrViewIds.category_label_separator);
        String   label          = categoryLabel;
        if (label != null)
        {
            labelView.setText(label);
            labelView.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }
        else
        {
            labelView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }

        emptyLabel         = (TextView)     retval.findViewById(MfrViewIds.empty_label);
        scrollView         = (ScrollView)   retval.findViewById(MfrViewIds.scrollview);
        informationList    = (LinearLayout) retval.findViewById(MfrViewIds.information_list);
        // Each binder connects an adapter to a plain LinearLayout. Only the contacts binder is
        // kept in a field; the others exist only as locals.
        AdapterViewBinder   infoListView = new AdapterViewBinder(informationList, informationAdapter);

        businessHoursList    = (LinearLayout) retval.findViewById(MfrViewIds.business_hours_list);
        AdapterViewBinder   businessHoursView = new AdapterViewBinder(businessHoursList, businessHoursAdapter);
        businessHoursLabel = retval.findViewById(MfrViewIds.business_hours_label);

        contactsList      = (LinearLayout) retval.findViewById(MfrViewIds.contacts_list);
        contactsListView = new AdapterViewBinder(contactsList, contactsAdapter);
        // The click listeners were created in onCreate, so they exist before any view binds them.
        contactsListView.setOnItemClickListener(contactsClickListener);
        contactsLabel = retval.findViewById(MfrViewIds.contacts_label);

        locationsList    = (LinearLayout) retval.findViewById(MfrViewIds.locations_list);
        AdapterViewBinder   locationsView = new AdapterViewBinder(locationsList, locationsAdapter);
        locationsView.setOnItemClickListener(locationsClickListener);
        locationsLabel = retval.findViewById(MfrViewIds.locations_label);

        return retval;
    }

    /**
     * The whole list is replaced: clear the adapter, copy the items, filter the copy, re-add what
     * remains. Working on the copy keeps whatever the filter does away from the list the provider
     * returned. For example, if every entry belongs to another category, the filtered copy is
     * empty and the header is set to GONE.
     */
    void bindBusinessHours(List<OpeningHour> items)
    {
        businessHoursAdapter.clear();

        ArrayList<OpeningHour> newItems = new ArrayList<>(items);
        businessHoursCache.filter(newItems);
        for (OpeningHour item : newItems)
        {
            businessHoursAdapter.add(item);
        }
        businessHoursAdapter.notifyDataSetChanged();
        businessHoursLabel.setVisibility(newItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void bindContacts(List<ContactItem> items)
    {
        contactsAdapter.clear();

        ArrayList<ContactItem> newItems = new ArrayList<>(items);
        contactsCache.filter(newItems);
        for (ContactItem item : newItems)
        {
            contactsAdapter.add(item);
        }
        contactsAdapter.notifyDataSetChanged();
        contactsLabel.setVisibility(newItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * This follows the same clear, copy, filter, add sequence as the other bind methods, but the
     * information section has no header view to toggle.
     */
    void bindInformation(List<Information> items)
    {
        informationAdapter.clear();

        ArrayList<Information> newItems = new ArrayList<>(items);
        informationCache.filter(newItems);
        for (Information item : newItems)
        {
            informationAdapter.add(item);
        }
        informationAdapter.notifyDataSetChanged();
    }

    void bindLocations(List<Location> items)
    {
        locationsAdapter.clear();

        ArrayList<Location> newItems = new ArrayList<>(items);
        locationsCache.filter(newItems);
        for (Location item : newItems)
        {
            locationsAdapter.add(item);
        }
        locationsAdapter.notifyDataSetChanged();
        locationsLabel.setVisibility(newItems.isEmpty() ? View.GONE : View.VISIBLE);
    }


}

/*
 * Shows a plugin's media library as a list. onCreate reads the URL and sorter from the plugin and
 * gets a data provider, and onCreateView wires the list. onResume shows cached items first and
 * then requests a load. Results come back through LibraryListCallback into showItems, and taps go
 * to PlayerLaunchClickListener. Finished thumbnails reach ThumbnailLoadListener, which redraws
 * visible rows with refreshItem. Those helpers read the fragment's package-private fields
 * directly, so adapter, listView and emptyLabel must be set before they run.
 */
package se.evrivik.lib.mobizoft;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import se.evrivik.lib.common.net.BitmapLoader;
import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.MfrApplication;

public class MobizoftFragment extends PluginFragment<MobizoftPlugin> {

    private Uri sourceUri;
    private CompanyHeaderConnection config;
    private DataProvider<MediaItem> listLoader;
    private MfrApplication app;

    ListView listView;
    TextView emptyLabel;

    LibraryItemAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;
    private BitmapLoader.LoaderObserver thumbnailListener;
    private LoaderListener<MediaItem> listCallback;
    private ItemComparator comparator;

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new PlayerLaunchClickListener(MobizoftFragment.this);
    }

    private LibraryItemAdapter createAdapter() {
        return new LibraryItemAdapter(getActivity(), R.layout.mobizoft_library_list_item);
    }

    /**
     * Cached data is shown first so the list is not blank while the request runs. An empty cache
     * is skipped, so the loading label stays visible.
     */
    private void initList(){
        showCachedItems();
        requestList();
    }

    /**
     * Created once and reused, so every row passes the same observer object and
     * ThumbnailLoadListener can remove itself with a single call.
     */
    private BitmapLoader.LoaderObserver getThumbnailListener() {
        if (thumbnailListener == null) {
            thumbnailListener = new ThumbnailLoadListener(this);
        }
        return thumbnailListener;
    }

    private void showCachedItems() {
        List<MediaItem> items = listLoader.getData();
        if (!items.isEmpty()) {
            showItems(items);
        }
    }

    private void requestList() {
        // This text is seen only while the adapter is empty, because emptyLabel is the list's
        // empty view.
        emptyLabel.setText(R.string.mobizoft_library_loading);
        listLoader.load(sourceUri, LoadListener.CacheOrServer);
        listLoader.addListener(getListCallback());
    }

    private void createListLoader() {
        // The row thumbnail size comes from dimension resources and is given to the parser, so
        // each parsed item's splash loader is built for that size.
        final int renderWidth = getResources().getDimensionPixelSize(R.dimen.mobizoft_list_splash_width);
        final int renderHeight = getResources().getDimensionPixelSize(R.dimen.mobizoft_list_splash_height);
        // initConfig must already have run, because config is passed here.
        listLoader = DataProvider.getOrCreate(getActivity().getApplicationContext(),
                MediaItem.class, MediaItem.createParser(renderWidth, renderHeight), config);
    }

    private void initConfig() {
        config = app.getWebSettings();
    }

    /**
     * Lazily created and cached, so each requestList call adds the same listener object, not a new
     * one.
     */
    protected LoaderListener<MediaItem> getListCallback() {
        if (listCallback == null) {
            listCallback = new LibraryListCallback(this);
        }
        return listCallback;
    }

    @Override
    public void onResume(){
        super.onResume();
        // listLoader stays null when onCreate found no plugin and left early, so nothing is loaded
        // in that case.
        if (listLoader == null) {
            return;
        }
        initList();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MfrApplication) getActivity().getApplication();
        final MobizoftPlugin plugin = getPlugin();
        // Without a plugin there is no URL to load. The fragment pops itself and skips all setup,
        // which leaves adapter, listLoader and itemClickListener null.
        if (plugin == null) {
            popBackStackIfNeeded();
            return;
        }

        sourceUri = Uri.parse(plugin.getUrl());
        comparator = plugin.getSorter();
        // Order matters: createListLoader reads config, which initConfig sets.
        initConfig();
        createListLoader();
        adapter = createAdapter();
        itemClickListener = createItemClickListener();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mobizoft_library_fragment, container, false);

        emptyLabel = (TextView) v.findViewById(ViewIds.empty_label);
        listView = (ListView) v.findViewById(ViewIds.media_list);
        // Because emptyLabel doubles as the empty view, the text set in requestList and
        // LibraryListCallback shows whenever the adapter has no rows.
        listView.setEmptyView(emptyLabel);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        return v;
    }

    /**
     * Replaces the whole adapter contents. It sorts only when the plugin supplied an orderby;
     * otherwise rows keep the provider's order.
     */
    void showItems(final List<MediaItem> items) {
        adapter.clear();
        for (MediaItem item : items) {
            adapter.add(item);
        }
        if (comparator != null) {
            adapter.sort(comparator);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Inclusive check against the rows currently laid out. For example, with first 3 and last 7,
     * rows 3 to 7 count as visible.
     */
    static boolean isRowVisible(final int row, final ListView table){
        int first = table.getFirstVisiblePosition();
        int last = table.getLastVisiblePosition();
        return row >= first && row <= last;
    }

    // re-binds the row's existing view in place
    static void refreshItem(int row, final ListView list){
        // Children are indexed from the first visible position, so row 5 with first visible 3 is
        // child 2. getView then rebinds that child instead of inflating a new one.
        final View view = list.getChildAt(row - list.getFirstVisiblePosition());
        list.getAdapter().getView(row, view, list);
    }

    /**
     * Fills a custom row layout for each MediaItem. The file_name id passed to super is only the
     * text view ArrayAdapter would use by default; getView here sets every field itself.
     */
    class LibraryItemAdapter extends ArrayAdapter<MediaItem> {

        private final int layout;

        LibraryItemAdapter(final Context context, final int layout) {
            super(context, layout, ViewIds.file_name);
            this.layout = layout;
        }

        /**
         * A null timestamp gives an empty string. Otherwise the locale's short date is followed by
         * one trailing space.
         */
        private CharSequence formatDate(final Context c, final Date date) {
            return date != null ? DateFormat.getDateFormat(c).format(date) + " " : "";
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // A recycled row is reused when the list supplies one; a new row is inflated only when
            // none is given.
            View rowView = convertView;
            if (null == rowView) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(layout, parent, false);
            }

            final MediaItem item = getItem(position);

            final TextView title = (TextView) rowView.findViewById(ViewIds.title);
            title.setText(item.getTitle());

            final TextView date = (TextView) rowView.findViewById(ViewIds.date);
            date.setText(formatDate(getActivity(), item.getTimestamp()));

            final TextView description = (TextView) rowView.findViewById(ViewIds.description);
            description.setText(item.getDescription());

            final TextView duration = (TextView) rowView.findViewById(ViewIds.duration);
            duration.setText(DateUtils.formatElapsedTime(item.getDuration()));

            // Duration is in seconds, the unit formatElapsedTime takes. For example, 125 is shown
            // as 2:05 and spoken as 2 minutes and 5 seconds.
            final int minutes = (int) (item.getDuration() / 60);
            final int seconds = (int) (item.getDuration() % 60);

            duration.setContentDescription(getContext().getString(R.string.content_desc_mobizoft_duration_fmt,
                    getContext().getResources().getQuantityString(
                            DurationFormatIds.content_desc_mobizoft_duration_minutes_fmt,
                            minutes, minutes),
                    getContext().getResources().getQuantityString(
                            DurationFormatIds.content_desc_mobizoft_duration_seconds_fmt,
                            seconds, seconds)));


            final ImageView splash = (ImageView) rowView.findViewById(ViewIds.splash);
            // 2 is the accessibility value for "no", so screen readers skip the thumbnail; the
            // duration and title carry the content.
            androidx.core.view.ViewCompat.setImportantForAccessibility(splash, 2);

            final BitmapLoader bitmapLoader = item.getSplash();

            final BitmapLoader.ImageOptions options = new BitmapLoader.ImageOptions();
            options.setEmptyResId(MobizoftDrawables.mfr_no_image);

            // The shared thumbnail listener is passed so that a load finishing later can redraw
            // this row.
            BitmapLoader.display(bitmapLoader, splash, options, getThumbnailListener());

            return rowView;
        }
    }
}

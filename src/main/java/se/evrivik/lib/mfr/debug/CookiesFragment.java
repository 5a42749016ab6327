/*
 * Shows two cookie lists: one with the cookies that the application's cookie store returns for the
 * server host, and one with the cookies that AccessedUrlLog holds for every URL it has logged.
 * onCreate builds both adapters and one shared click listener, onCreateView binds them to their
 * list views, and onResume refills both adapters each time the fragment comes back. Tapping a row
 * packs that cookie's attributes into a string array and opens CookieDialogFragment, which writes
 * the array into text views in the same order.
 */
package se.evrivik.lib.mfr.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.net.AccessedUrlLog;
import java.net.HttpCookie;
import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

/** Fragment displaying the applications current cookies. */
public class CookiesFragment extends PluginFragment<DebugPlugin> {

    /**
     * Adapter class listing cookies for the system and webview cookie-stores.
     */
    class CookieAdapter extends ArrayAdapter<HttpCookie> {
        /**
         * Row layout inflated by getView whenever the list has no recycled row to hand over.
         */
        private final int itemLayout;

        CookieAdapter(Context context, int itemLayoutId) {
            // The cookie_name id tells ArrayAdapter which text view its default binding would
            // fill, but getView below sets both the name and the value itself.
            super(context, itemLayoutId, MfrViewIds.cookie_name);
            itemLayout = itemLayoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null convertView means no recycled row is available, so one is inflated.
            // attachToRoot is false because the ListView attaches the row itself.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(itemLayout,
                                                              parent,
                                                              false);
            }
            // Both text views are rewritten on every call, so a recycled row never keeps text from
            // the cookie it showed before.
            final HttpCookie cookie = getItem(position);
            setTextForId(cookie.getName(),
                         MfrViewIds.cookie_name,
                         convertView);
            setTextForId(cookie.getValue(),
                         MfrViewIds.cookie_value,
                         convertView);
            return convertView;
        }
    }

    private class GroupItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(
                AdapterView<?> parent, View view, int position, long id) {
            // One listener serves both lists. It compares the parent with systemCookiesList by
            // reference, and a click from any other list is looked up in the webview adapter.
            showCookieDialog(parent == systemCookiesList
                             ? systemCookieAdapter.getItem(position)
                             : webViewCookieAdapter.getItem(position));
        }
    }

    /** List view showing the cookies stored with the system's cookie-store. */
    ListView systemCookiesList;
    /** Adapter holding the cookies managed by the system's cookie-store. */
    CookieAdapter systemCookieAdapter;
    /** List view showing the cookies stored with the webview's cookie-store. */
    private ListView webViewCookiesList;
    /** Adapter holding the cookies managed by the webview's cookie-store. */
    CookieAdapter webViewCookieAdapter;
    /** Click listener wired up to each item of the list views. */
    private AdapterView.OnItemClickListener cookieItemClickListener;

    /**
     * Creates the cookie list adapters.
     *
     * @return A new cookie list adapter.
     */
    private CookieAdapter createCookieAdapter() {
        // Both adapters are built here, so both lists use the same row layout.
        return new CookieAdapter(getActivity(), R.layout.debug_cookies_list_item);
    }

    /**
     * Creates the item click listener wired up to the cookie list views.
     *
     * @return A new click listener.
     */
    private AdapterView.OnItemClickListener createCookieItemClickListener() {
        return new GroupItemClickListener();
    }

    /**
     * Both adapters are cleared before they are refilled, so calling this on every resume replaces
     * the entries instead of adding duplicates.
     */
    private void reloadCookies() {
        final MfrApplication application = (MfrApplication) getActivity().getApplication();
        final List<HttpCookie> cookieStore = getCookies(application);
        systemCookieAdapter.clear();
        for (HttpCookie cookie : cookieStore) {
            systemCookieAdapter.add(cookie);
        }
        systemCookieAdapter.notifyDataSetChanged();
        webViewCookieAdapter.clear();
        // This list is filled from AccessedUrlLog, not from the application's cookie store.
        for (HttpCookie cookie : collectAllCookies()) {
            webViewCookieAdapter.add(cookie);
        }
        webViewCookieAdapter.notifyDataSetChanged();
    }

    /**
     * Appends each URL's cookies in the order getUrls returns the URLs. A cookie returned for two
     * URLs appears twice, and when no URLs are logged the result is an empty list.
     */
    private List<HttpCookie> collectAllCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (String url : AccessedUrlLog.getUrls()) {
            final List<HttpCookie> oneUrl = AccessedUrlLog.getCookies(url);
            cookies.addAll(oneUrl);
        }
        return cookies;
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up cookies that were set while the fragment was in the
        // background.
        reloadCookies();
    }

    /** Sets the text of the text view with the given id inside the parent view. */
    private static void setTextForId(String text, int textViewId, View parent) {
        ((TextView) parent.findViewById(textViewId)).setText(text);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters are created before onCreateView runs, so the list views can bind them
        // there. They also outlive a recreated view.
        systemCookieAdapter = createCookieAdapter();
        webViewCookieAdapter = createCookieAdapter();
        cookieItemClickListener = createCookieItemClickListener();
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.debug_cookies_fragment,
                                       container, false);

        // Setup system cookie store list.
        systemCookiesList = layout.findViewById(MfrViewIds.system_cookies_list);
        // The label is shown in place of the list while the adapter holds no items.
        systemCookiesList.setEmptyView(layout.findViewById(MfrViewIds.system_empty_label));
        systemCookiesList.setAdapter(systemCookieAdapter);
        systemCookiesList.setOnItemClickListener(cookieItemClickListener);

        // Setup web view cookie store list.
        webViewCookiesList = layout.findViewById(MfrViewIds.webview_cookies_list);
        webViewCookiesList.setEmptyView(layout.findViewById(MfrViewIds.webview_empty_label));
        webViewCookiesList.setAdapter(webViewCookieAdapter);
        webViewCookiesList.setOnItemClickListener(cookieItemClickListener);

        return layout;
    }

    /**
     * Opens a dialog displaying the details of the cookie.
     *
     * @param cookie The cookie to be displayed.
     */
    void showCookieDialog(final HttpCookie cookie) {
        // The element order must match the textViews array in CookieDialogFragment.onCreateDialog,
        // because entry i is written into view i. For example, a max age of 3600 is shown as "3600
        // s", version 1 as "v1", HttpOnly true as "HTTP", and secure false as "ANY".
        final Bundle args = new Bundle();
        args.putStringArray(CookieDialogFragment.ARGUMENTS_KEY,
                            new String[]{
                                    cookie.getName(),
                                    cookie.getValue(),
                                    cookie.getDomain(),
                                    cookie.getPath(),
                                    cookie.getMaxAge() + " s",
                                    cookie.getComment(),
                                    cookie.getCommentURL(),
                                    cookie.getPortlist(),
                                    'v' + String.valueOf(cookie.getVersion()),
                                    cookie.isHttpOnly()
                                    ? "HTTP" //$NON-NLS-1$
                                    : "ANY", //$NON-NLS-1$
                                    cookie.getSecure()
                                    ? "HTTPS" //$NON-NLS-1$
                                    : "ANY"});//$NON-NLS-1$
        CookieDialogFragment fragment = new CookieDialogFragment();
        // The values travel as fragment arguments, so the dialog can rebuild its content if the
        // system recreates it.
        fragment.setArguments(args);
        fragment.show(getActivity()
                                   .getSupportFragmentManager(), "CookieDialog");
    }

    private List<HttpCookie> getCookies(final MfrApplication application) {
        // Returns only the cookies that the store matches to the server host URI. URI.create
        // throws IllegalArgumentException if the host string is not a valid URI.
        return application.getCookieStore().get(URI.create(application.getServerHost()));
    }

    /**
     * Dialog fragment class showing the attributes of a cookie.
     */
    public static class CookieDialogFragment extends DialogFragment {

        /** Argument key of the string array holding the cookie's attribute values. */
        private static final String ARGUMENTS_KEY =
                "se.evrivik.lib.mfr.debug.CookieDialogFragment.CookieValues";

        /** {@inheritDoc} */
        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            // Reads the array that showCookieDialog stored under the same key.
            final String[] cookieValues = getArguments().getStringArray(ARGUMENTS_KEY);
            @SuppressWarnings("ConstantConditions") final View layout =
                    getActivity().getLayoutInflater()
                                                       .inflate(R.layout.debug_cookies_dialog, null, false);
            // The ids pair one to one with the values in showCookieDialog, so the argument array
            // needs at least 11 entries.
            final int[] textViews = new int[]{
                    MfrViewIds.cookie_name,
                    MfrViewIds.cookie_value,
                    MfrViewIds.cookie_domain,
                    MfrViewIds.cookie_path,
                    MfrViewIds.cookie_max_age,
                    MfrViewIds.cookie_comment,
                    MfrViewIds.cookie_comment_url,
                    MfrViewIds.cookie_port_list,
                    MfrViewIds.cookie_version,
                    MfrViewIds.cookie_http_only,
                    MfrViewIds.cookie_secure
            };
            for (int i = 0; i < textViews.length; i++) {
                // An attribute the cookie lacks, such as a missing comment, arrives as null, and
                // TextView shows null as empty text.
                setTextForId(cookieValues[i], textViews[i], layout);
            }
            // The close button has no listener and only dismisses the dialog. Because the dialog
            // is cancelable, back or an outside touch also closes it.
            return new AlertDialog.Builder(getActivity())
                    .setView(layout)
                    .setPositiveButton(R.string.close_button_label, null)
                    .setCancelable(true).create();
        }

    }

}

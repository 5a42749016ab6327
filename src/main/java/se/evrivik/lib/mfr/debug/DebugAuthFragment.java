/*
 * Shows the stored authentications in a list, with a details dialog for each one. onCreate builds
 * the adapter, and onCreateView binds it to the list, an item click listener and the Clear button.
 * Each onResume reloads the adapter from AuthStorage. A click goes through AuthItemClickListener
 * to showAuthDetails, which writes the AuthData into a Bundle. AuthDetailsDialogFragment rebuilds
 * the AuthData from that Bundle and renders one label/value row per property.
 */
package se.evrivik.lib.mfr.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.auth.AuthData;
import se.evrivik.lib.mfr.auth.AuthStorage;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.DebugPlugin;

/**
 * Show currently stored authentications in a list.
 * Items can be clicked to show the details dialog.
 */
public class DebugAuthFragment extends PluginFragment<DebugPlugin> {

    /**
     * Set in onCreateView and kept only for this fragment's current view.
     */
    private ListView authList;

    /**
     * Package-private so AuthItemClickListener can read the clicked item by position. It is
     * created in onCreate, so it already exists when onCreateView attaches it to the list.
     */
    AuthListAdapter authAdapter;


    // Creation of objects required for the fragment to be displayed.
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Create the authentication list adapter
     */
    private AuthListAdapter createAdapter() {

        // The row layout id goes to the adapter, which keeps it and inflates rows from it in
        // getView.
        return new AuthListAdapter(getActivity(), R.layout.debug_auth_list_item);
    }


    /**
     * Refresh the authentications list.
     */
    final void refreshAuthList() {

        // Storage is read with the application singleton as its context, not the activity.
        MfrApplication application = MfrApplication.getInstance();

        // Clearing first keeps repeated refreshes, on each resume and after Clear, from adding
        // duplicate entries.
        authAdapter.clear();

        // Each listed id is loaded in full, and list order follows the order listAuthIds returns.
        for (final String authId : AuthStorage.listAuthIds(application)) {

            AuthData data = AuthStorage.loadAuthData(application, authId);

            authAdapter.add(data);
        }

        // Tells the attached ListView to redraw with the new contents.
        authAdapter.notifyDataSetChanged();
    }


    /**
     * Create the listener that will be notified when the 'Clear' button is clicked.
     */
    private View.OnClickListener createClearListener() {

        // The listener holds this fragment so it can call refreshAuthList after resetting storage.
        return new ClearAuthClickListener(this);
    }

    // Android lifecycle method
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onResume() {

        super.onResume();

        // Reloading on each resume picks up storage changes made while the fragment was not
        // visible.
        refreshAuthList();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Built here, before the view exists, so one adapter survives repeated onCreateView calls.
        authAdapter = createAdapter();
    }


    /**
     * Show a dialog with detailed information about a clicked authentication.
     */
    void showAuthDetails(AuthData authData) {

        // The record travels as fragment arguments so the framework can recreate the dialog, for
        // example after rotation, without this fragment.
        Bundle args = new Bundle();

        authData.toBundle(args);

        AuthDetailsDialogFragment dialog = new AuthDetailsDialogFragment();

        dialog.setArguments(args);
        // Each call shows a new dialog under the tag "AuthDataDialog", so clicking twice stacks
        // two dialogs.
        dialog.show(getActivity().getSupportFragmentManager(), "AuthDataDialog");

    }


   /**
     * Update the specified text field.
     */
    private static void setFieldText(String value, int field, View container) {

        // The field id must exist inside container, otherwise findViewById returns null and
        // setText throws.
        TextView view = container.findViewById(field);

        view.setText(value);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        final View content = inflater.inflate(R.layout.debug_auth_fragment, container, false);

        authList = content.findViewById(MfrViewIds.auth_list);
        authList.setAdapter(authAdapter);
        authList.setOnItemClickListener(new AuthItemClickListener(this));

        content.findViewById(MfrViewIds.clear_auth_button).setOnClickListener(createClearListener());

        return content;
    }


    /**
     * A public static nested class, so the framework can instantiate it with no outer fragment
     * when restoring state.
     */
    public static class AuthDetailsDialogFragment extends DialogFragment {

        // Part of Android lifecycle,
        // -------------------------------------------------------------------------------------------------------------

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Depends on the arguments that showAuthDetails sets. The data is read from the
            // Bundle, not from the fragment that opened the dialog.
            AuthData authData = AuthData.fromBundle(getArguments());

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // No parent is given because AlertDialog hosts the view.
            final View view = inflater.inflate(R.layout.debug_details_dialog, null, false);
            ViewGroup dataframe = view.findViewById(MfrViewIds.data);
            View item;

            // Each row is inflated with dataframe as parent to get its layout params, then added
            // explicitly. The ten rows appear in this fixed order.
            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_plugin_id), MfrViewIds.debug_detail_name, item);
            setFieldText(authData.getPluginId(), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_user_id), MfrViewIds.debug_detail_name, item);
            setFieldText(authData.getUserId(), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_user_name), MfrViewIds.debug_detail_name, item);
            setFieldText(authData.getUserName(), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_token_type), MfrViewIds.debug_detail_name, item);
            setFieldText(authData.getTokenType(), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_access_token), MfrViewIds.debug_detail_name, item);
            setFieldText(authData.getToken(), MfrViewIds.debug_detail_value,item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_refresh_token), MfrViewIds.debug_detail_name, item);
            setFieldText(authData.getRefreshToken(), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_expire_time), MfrViewIds.debug_detail_name, item);
            // A missing expiry makes formatDate return null, which leaves the value field empty.
            setFieldText(formatDate(authData.getExpires()), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_mfr_verified), MfrViewIds.debug_detail_name, item);
            // Booleans show as the text "true" or "false".
            setFieldText(String.valueOf(authData.isVerified()), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_auto_logged_out), MfrViewIds.debug_detail_name, item);
            setFieldText(String.valueOf(authData.isAutoLoggedOut()), MfrViewIds.debug_detail_value, item);

            item = inflater.inflate(R.layout.debug_details_item, dataframe, false);
            dataframe.addView(item);
            setFieldText(getString(R.string.debug_auth_external_ids), MfrViewIds.debug_detail_name, item);
            // The ids are joined with a comma and a space, so ["a", "b"] shows as "a, b".
            setFieldText(TextUtils.join(", ", authData.getExternalIds()), MfrViewIds.debug_detail_value, item);

            // The Close button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setPositiveButton(R.string.close_button_label, null)
                    .setCancelable(true)
                    .create();
        }


        // Convenience methods
        // -------------------------------------------------------------------------------------------------------------

        /**
         * Format a date for display
         */
        private static SimpleDateFormat dateFormat;


        /**
         * Returns null for a null date. Otherwise it formats with a single formatter shared by
         * every dialog instance and created on first use.
         */
        private static String formatDate(Date date) {

            if (date == null) {

                return null;
            }

            if (dateFormat == null) {

                // Locale.US keeps the digits and separators the same whatever the device locale
                // is.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            }

            return dateFormat.format(date);
        }
    }


    /**
     * Implementation of the backing authentication list adapter.
     */
    class AuthListAdapter extends ArrayAdapter<AuthData> {

        /**
         * Kept because getView inflates rows itself instead of relying on ArrayAdapter's default
         * view.
         */
        private final int layoutResId;


        /**
         * The plugin_id view is passed to ArrayAdapter as the row's text field.
         */
        AuthListAdapter(Context context, int textViewResourceId) {

            // The plugin id field is the adapter's text view.

            super(context, textViewResourceId, MfrViewIds.plugin_id);
            layoutResId = textViewResourceId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is. Every field that getView sets is overwritten below.
            if (convertView == null) {

                LayoutInflater mInflater = getActivity().getLayoutInflater();

                convertView = mInflater.inflate(layoutResId, parent, false);
            }

            AuthData auth = getItem(position);
            String pluginId = auth.getPluginId();
            // Looks up the plugin registered under the stored id and casts it to AuthPlugin. The
            // result is null when no plugin has that id.
            AuthPlugin plugin = (AuthPlugin) MfrApplication.getInstance().getPluginById(pluginId);

            if (plugin != null) {
                setFieldText(plugin.getTitle(), MfrViewIds.icon_label, convertView);
                setFieldText(plugin.getAuthMethod(), MfrViewIds.auth_method, convertView);
            } else {
                // The fallback label marks an authentication whose plugin is not loaded. Its
                // auth_method field is not set in this branch.
                setFieldText(getString(R.string.debug_auth_plugin_not_found), MfrViewIds.icon_label, convertView);
            }

            setFieldText(pluginId, MfrViewIds.plugin_id, convertView);

            // Shows whether the authentication is verified, as "true" or "false".
            setFieldText(String.valueOf(auth.isVerified()), MfrViewIds.mfr_verified, convertView);

            return convertView;
        }



    }
}

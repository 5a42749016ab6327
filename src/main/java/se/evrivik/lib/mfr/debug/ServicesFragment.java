/*
 * Lists every plugin in the application's configuration, each row showing a four-letter flag
 * string, a type label and the icon label; tapping a row opens a dialog with twenty properties.
 * Each onResume asks the application for the plugin configuration, and ServicesCallback refills
 * the shared adapter. showServiceDialog flattens the plugin into a string array in a fixed order
 * and passes it through fragment arguments. ServiceDialogFragment then writes element i into view
 * id i, so the array and the id list must stay in step. The adapter and click listener are created
 * in onCreate, before onCreateView attaches them to the list.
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

import se.evrivik.lib.messenger.PluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.AuthPlugin;
import se.evrivik.lib.mfr.plugin.BaseUrlPlugin;
import se.evrivik.lib.mfr.plugin.DebugPlugin;
import se.evrivik.lib.mfr.plugin.ExternalPlugin;
import se.evrivik.lib.mfr.plugin.InternalPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.plugin.WebAppPlugin;

public class ServicesFragment extends PluginFragment<DebugPlugin>
{
    /**
     * The dialog keeps no fields; everything it shows comes from the argument bundle set by
     * showServiceDialog.
     */
    public static class ServiceDialogFragment extends DialogFragment
    {
        /** @inheritDoc */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            final String[] values = getArguments().getStringArray(ServiceValues);
            final LayoutInflater presentor = getActivity().getLayoutInflater();
            final View view = presentor.inflate(R.layout.debug_services_dialog, null, false);
            // The order of these ids must match the array built in showServiceDialog: position 0
            // is class and type, 15 is the service URL, and 19 is the parameters.
            final int[] viewIds =
                    new int[]
                    {
                            MfrViewIds.service_class,
                            MfrViewIds.service_id,
                            MfrViewIds.service_category,
                            MfrViewIds.service_title,
                            MfrViewIds.service_description,
                            MfrViewIds.service_icon_label,
                            MfrViewIds.service_icon_url,
                            MfrViewIds.service_list_index,
                            MfrViewIds.service_initial_favorite,
                            MfrViewIds.service_locked_favorite,
                            MfrViewIds.service_home_screen,
                            MfrViewIds.service_start_screen,
                            MfrViewIds.service_appearance_mask,
                            MfrViewIds.service_background_color,
                            MfrViewIds.service_icon_corner_radius,
                            MfrViewIds.service_url,
                            MfrViewIds.service_native_url,
                            MfrViewIds.service_app_id,
                            MfrViewIds.service_auth_method,
                            MfrViewIds.service_params
                    };

            // The loop is bounded by the id count, so the values array must have at least twenty
            // entries.
            for (int i = 0; i < viewIds.length; i++)
            {
                setViewText(values[i], viewIds[i], view);
            }

            // The close button has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setPositiveButton(R.string.close_button_label, null)
                    .setCancelable(true)
                    .create();
        }
    }

    /**
     * The array adapter used to display the list of plugins in the services list.
     */
    class ServiceAdapter extends ArrayAdapter<Plugin>
    {
        /** The ID of the resource to use when instatiating the view. */
        private final int layoutRes;

        /**
         * Creates a new plugin adapter.
         *
         * @param context   The containing context.
         */
        ServiceAdapter(final Context context, final int layoutRes)
        {
            // The third argument is the text view id that the default ArrayAdapter row binding
            // would use; getView below binds every row itself.
            super(context, layoutRes, MfrViewIds.service_name);
            this.layoutRes = layoutRes;
        }

        /** @inheritDoc */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final View view;
            final Plugin service;

            // A recycled row is reused and all three of its texts are overwritten below.
            if (convertView == null)
            {
                view = getActivity().getLayoutInflater().inflate(layoutRes, parent, false);
            }
            else
            {
                view = convertView;
            }

            service = getItem(position);
            // One letter per flag, '-' when unset: a plugin shown in the menu and active but not
            // in the grid or on the home screen gives "M--S".
            setViewText(new StringBuilder()
                    .append(service.isShownInMenu() ? 'M' : '-')
                    .append(service.isShownInGrid() ? 'G' : '-')
                    .append(service.isHomeScreen() ? 'H' : '-')
                    .append(service.isActive() ? 'S' : '-')
                    .toString(),
                    MfrViewIds.service_appearance,
                    view);
            // This is the same label the dialog shows after the class name.
            setViewText(serviceTypeLabel(service), MfrViewIds.service_type, view);
            setViewText(service.getIconLabel(), MfrViewIds.service_name, view);
            return view;
        }
    }

    /** The key for the service value array used in the service popup dialog. */
    private static final String ServiceValues = "se.evrivik.lib.mfr.debug.ServiceDialogFragment.ServiceValues";

    /**
     * Creates a new plugin adapter.
     *
     * @return Returns a new plugin adapter.
     */
    private ServiceAdapter createAdapter()
    {
        return new ServiceAdapter(getActivity(), R.layout.debug_services_list_item);
    }

    /** The array adapter used to display the list of services. */
    ServiceAdapter adapter;


    /** The item click listener object. */
    private AdapterView.OnItemClickListener itemClickListener;

    /** The list of services used by the application. */
    private ListView servicesList;

    /** Creates a a new debug services fragment. */
    public ServicesFragment()
    {
    }

    /** @inheritDoc */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume picks up configuration changes made while the fragment was in
        // the background.
        loadServices();
    }

    /** @inheritDoc */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so both objects exist by the time the list is given
        // them.
        adapter = createAdapter();
        itemClickListener = createItemClickListener();
    }

    void showServiceDialog(final Plugin service)
    {
        String serviceUrl;
        final String nativeUrl;
        String appId;
        String authMethod;
        String params;

        // Plugins without a base URL show "-"; String.valueOf turns a null URL into the text
        // "null".
        if (service instanceof BaseUrlPlugin)
        {
            serviceUrl = String.valueOf(((BaseUrlPlugin)service).getUrl());
        }
        else
        {
            serviceUrl = "-";
        }

        if (service instanceof ExternalPlugin)
        {
            nativeUrl = String.valueOf(((ExternalPlugin)service).getNativeUrl());
        }
        else
        {
            nativeUrl = "-";
        }

        // The auth method is "-" in both branches; only the AuthPlugin block below sets a real
        // value.
        if (service instanceof InternalPlugin)
        {
            authMethod = "-";
            appId = ((InternalPlugin)service).getAppId();
            params = ((InternalPlugin)service).getParams();
        }
        else
        {
            authMethod = "-";
            appId = "-";
            params = "-";
        }

        // Authentication services override the URL, app and parameter values.
        if (service instanceof AuthPlugin)
        {
            // This check runs last, so an AuthPlugin's URL, app ID and parameters replace any set
            // by the branches above.
            final AuthPlugin authPlugin = (AuthPlugin)service;

            serviceUrl = authPlugin.getUrl();
            appId = authPlugin.getAppId();
            authMethod = authPlugin.getAuthMethod();
            params = authPlugin.getParams();
        }

        String serviceType = serviceTypeLabel(service);

        final Bundle dialogArgs = new Bundle();

        // The order here is the order of viewIds in the dialog. The mask is shown in binary, e.g.
        // 5 gives "101", and the color in hex, e.g. 0xFF336699 gives "ff336699".
        dialogArgs.putStringArray(ServiceValues,
                new String[]{service.getClass().getSimpleName() + " (" + serviceType + ")",
                        service.getId(),
                        service.getCategoryName(),
                        service.getTitle(),
                        service.getDescription(),
                        service.getIconLabel(),
                        String.valueOf(service.getIconUri()),
                        String.valueOf(service.getListIndex()),
                        String.valueOf(service.isFavoriteByDefault()),
                        String.valueOf(service.isLockedFavorite()),
                        String.valueOf(service.isHomeScreen()),
                        String.valueOf(service.isActive()),
                        Integer.toBinaryString(service.getAppearanceMask()),
                        Integer.toHexString(service.getBackgroundColor()),
                        String.valueOf(service.getIconCornerRadius()),
                        serviceUrl,
                        nativeUrl,
                        appId,
                        authMethod,
                        params
                });

        final ServiceDialogFragment dialog = new ServiceDialogFragment();

        dialog.setArguments(dialogArgs);

        // The dialog is shown by the activity's support fragment manager under the tag
        // "ServiceDialog".
        dialog.show(getActivity().getSupportFragmentManager(), "ServiceDialog");
    }

    /** @inheritDoc */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.debug_services_fragment, container, false);

        servicesList = view.findViewById(MfrViewIds.services_list);
        servicesList.setAdapter(adapter);
        // The listener was created in onCreate and reads the adapter through this fragment.
        servicesList.setOnItemClickListener(itemClickListener);

        return view;
    }

    /**
     * Creates the plugin click listener that is called when the user selects a plugin from the list.
     *
     * @return Returns the plugin list item click listener.
     */
    private AdapterView.OnItemClickListener createItemClickListener()
    {
        return new ServiceItemClickListener(this);
    }

    /**
     * Returns the type label of the service.
     *
     * @param service   The service whose type label must be returned.
     *
     * @return  The service type label.
     */
    private String serviceTypeLabel(final Plugin service)
    {
        // If a plugin matches more than one of these types, the first check listed decides its
        // label.
        if (service instanceof InternalPlugin)
        {
            return getString(R.string.debug_services_type_internal);
        }
        else if (service instanceof WebAppPlugin)
        {
            return getString(R.string.debug_services_type_webapp);
        }
        else if (service instanceof ExternalPlugin)
        {
            return getString(R.string.debug_services_type_external);
        }
        else if (service instanceof AuthPlugin)
        {
            return getString(R.string.debug_services_type_auth);
        }

        // Used for any plugin that matches none of the four types.
        return getString(R.string.debug_services_type_unknown);
    }

    /**
     * Retrieves the plugin configurations and fills the services list with them.
     */
    private void loadServices()
    {
        final MfrApplication application;

        // The application object must be an MfrApplication, or this cast throws.
        application = (MfrApplication)getActivity().getApplication();
        // The callback replaces the adapter contents with whatever plugin list it is handed.
        application.fetchPluginConfig(
                false,
                new ServicesCallback(this));
    }

    /**
     * Sets the value of a text view within the supplied view.
     *
     * @param value     The new text value of the text view.
     * @param viewId     The ID of the service view.
     * @param view      The parent view.
     */
    private static void setViewText(final String value, final int viewId, final View view)
    {
        // The id must exist inside the given view, otherwise findViewById returns null and setText
        // throws.
        final TextView tv = view.findViewById(viewId);
        tv.setText(value);
    }
}

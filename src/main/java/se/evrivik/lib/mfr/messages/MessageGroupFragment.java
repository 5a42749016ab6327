/*
 * Settings screen that lists the message groups so the user can choose which ones filter the
 * message list. onCreate loads the saved settings, builds the group-list URL from the server host
 * and client id, and creates a DataProvider with the MessageGroup factory. onCreateView then shows
 * any cached groups at once and asks the loader for fresh ones; their result arrives through
 * MessageGroupLoadCallback and is drawn by showGroups. The choices live in a
 * MsgSettings.FilterSettingsView, which is kept in the instance state bundle and applied to the
 * MsgSettings singleton when shouldPopOnResume runs.
 */
package se.evrivik.lib.mfr.messages;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.CompanyHeaderConnection;
import se.evrivik.lib.messenger.ConditionalPluginFragment;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

public class MessageGroupFragment
    extends
        ConditionalPluginFragment<MsgPlugin>

{
    private Uri url;

    private DataProvider<MessageGroup>  loader;

    private LoaderListener<MessageGroup> listener;

    private CompanyHeaderConnection connection;

    private MsgSettings.FilterSettingsView  filterView;

    /**
     * Package-private so MessageGroupLoadCallback can hide it when the groups arrive.
     */
    TextView    emptyLabel;

    private void refreshGroups ()
    {
        // Cached groups are drawn first so the screen is not empty while the server request runs.
        showCachedGroups();
        requestGroups();
    }

    private void showCachedGroups ()
    {
        List<MessageGroup>  cache =
            loader.getData();
        if (!cache.isEmpty())
        {
            showGroups(cache);
        }
    }

    private void requestGroups ()
    {
        // The view is cleared and the loading text shown before the request; the callback hides
        // the label again once data arrives.
        filterView.clear();
        emptyLabel.setText(R.string.msg_group_loading);
        emptyLabel.setVisibility(View.VISIBLE);

        loader.load(url, LoadListener.CacheOrServer);
        loader.addListener(listener);
    }

    private void createLoader ()
    {
        loader    =
            DataProvider.getOrCreate(
                getActivity(), MessageGroup.class,
                MessageGroup.getFactory(), connection
            );
    }

    private void initConnection ()
    {
        MfrApplication application = (MfrApplication)getActivity().getApplication();

        connection  = application.getWebSettings();
    }

    @Override
    public boolean shouldPopOnResume()
    {
        MsgSettings settings        = MsgSettings.getInstance();
        // The view's selections are applied to the singleton, and the settings are written to
        // storage only when apply returns true.
        boolean filterChanged       = filterView.apply(settings);

        if (filterChanged)
        {
            settings.saveSettings(getActivity().getApplicationContext());
        }

        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        filterView   = new MsgSettings.FilterSettingsView();

        // Loading settings, building the URL and creating the connection, loader and listener
        // happen only on a fresh start, not when the fragment is recreated from saved state.
        if (savedInstanceState == null)
        {
            MsgSettings.getInstance().loadSettings(getActivity().getApplicationContext());
            MfrApplication application = (MfrApplication)getActivity().getApplication();

            String  urlFormat   =
                getString(
                    R.string.mfr_msg_group_load_url_fmt,
                    application.getServerHost(), application.getClientId()
                );
            url       = Uri.parse(urlFormat);

            initConnection();
            // initConnection must run first because createLoader passes the connection to
            // DataProvider.getOrCreate.
            createLoader();

            listener  = new MessageGroupLoadCallback(this);
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the filter view's state so onCreateView can rebuild it without asking the server
        // again.
        filterView.saveState(outState);
    }

    @Override
    public View onCreateView (
        LayoutInflater layoutInflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View    rootView    =
            layoutInflater.inflate(R.layout.msg_settings_fragment, container, false);

        emptyLabel  = rootView.findViewById(MfrViewIds.empty_label);

        MsgSettings settings          = MsgSettings.getInstance();

        // The filter view is bound to the inflated layout before either branch below uses it.
        filterView.init(settings, rootView, layoutInflater);

        // A fresh start loads the groups; a recreated fragment rebuilds the list from the saved
        // state instead.
        if (savedInstanceState == null)
        {
            refreshGroups();
        }
        else
        {
            filterView.restoreState(savedInstanceState);
            filterView.inflate(layoutInflater);
        }

        return rootView;
    }

    void showGroups (List<MessageGroup> groups)
    {
        // The inflater is fetched from the activity because this method is also reached from
        // MessageGroupLoadCallback, where no inflater is at hand.
        LayoutInflater  inflater    =
            (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );

        filterView.setGroups(groups);
        filterView.inflate(inflater);
    }
}

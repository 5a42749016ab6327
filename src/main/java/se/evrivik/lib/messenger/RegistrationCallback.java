/*
 * Reacts to the device registration task by starting the plugin-load transaction, whether
 * registration succeeded or failed. register builds a transaction carrying the plugin URL under
 * the cache-and-server policy, with a PluginLoadHandler that reports back to the same activity.
 */
package se.evrivik.lib.messenger;

import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Task;
import se.evrivik.lib.mfr.transaction.Transaction;
import se.evrivik.lib.mfr.transaction.TransactionHandler;

class RegistrationCallback implements Task.TaskListener
{
    final MainActivity activity;

    RegistrationCallback( MainActivity activity )
    { this.activity = activity; }

    private void register()
    {
        final PluginLoadHandler  pluginHandler = new PluginLoadHandler(this);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("mfr.loadplugin.uri",activity.app.buildPluginUrl());

        final Transaction loadTx = new Transaction(
            activity.app.getPluginHost().getPluginsLoadKey(),
            params,
            Arrays.<TransactionHandler>asList(pluginHandler),
            Transaction.CachePolicy.TX_CACHE_AND_SERVER);
        activity.app.getNetworkClient().enqueue(loadTx);
    }

    @Override
    public void onSuccess()
    { register(); }

    @Override
    public void onFailure()
    {
        register();
        // Set after enqueueing, so the load handler can later replace this text with the
        // no-plugins message if its response is empty.
        activity.emptyLabel.setText(R.string.device_registration_failed);
        if(activity.isHeaderReady())
        { activity.emptyLabel.setVisibility(View.VISIBLE); }
        Logger.warn("Device registration failed!");
    }
}

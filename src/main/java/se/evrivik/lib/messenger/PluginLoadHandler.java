/*
 * Handles the plugin-load transaction for the main activity, reacting first to cached data and
 * then to the server response. A non-empty cached list sets cachedDataLoaded and shows the initial
 * view. A later response shows the list, or shows the no-plugins label; a null response after
 * cached data was shown changes nothing.
 */
package se.evrivik.lib.messenger;

import android.view.View;

import java.util.List;

import se.evrivik.lib.mfr.plugin.Plugin;
import se.evrivik.lib.mfr.transaction.Payload;
import se.evrivik.lib.mfr.transaction.PayloadList;
import se.evrivik.lib.mfr.transaction.Transaction;
import se.evrivik.lib.mfr.transaction.TransactionHandler;
import se.evrivik.lib.mfr.transaction.TransactionResult;

class PluginLoadHandler implements TransactionHandler
{
    /**
     * Set only when onCachedData receives a non-empty list; onResponse reads it to keep the cached
     * view when no result comes back.
     */
    boolean cachedDataLoaded;
    final RegistrationCallback callback;
    PluginLoadHandler( RegistrationCallback callback )
    {
        this.callback = callback;
        cachedDataLoaded = false;
    }

    @Override
    public boolean onCachedData( Transaction transaction, Payload data )
    {
        final List<Plugin> plugins = (List<Plugin>) ((PayloadList) data).getValue();

        if(plugins != null &&!plugins.isEmpty())
        {
            cachedDataLoaded = true;
            callback.activity.showInitialView();
        }

        return true;
    }

    @Override
    public boolean onStart( Transaction transaction )
    { return true; }

    @Override
    public boolean onResponse( Transaction transaction, TransactionResult result )
    {
        List<Plugin> plugins = null;
        // Only a null result counts as unavailable; a result with null data falls through as an
        // empty list and shows the no-plugins text.
        final boolean probablyUnavailable = result == null;
        if( result != null && result.getData() != null )
        { plugins = (List<Plugin>) ((PayloadList) result.getData()).getValue(); }

        if( probablyUnavailable && cachedDataLoaded )
        { return false; }

        if(plugins != null && !plugins.isEmpty())
        {
            callback.activity.emptyLabel.setVisibility(View.INVISIBLE);
            callback.activity.showInitialView();
        }
        else
        {
            callback.activity.emptyLabel.setText( R.string.plugins_none );
            if(callback.activity.isHeaderReady())
            { callback.activity.emptyLabel.setVisibility( View.VISIBLE ); }
        }

        return false;
    }

    @Override
    public boolean onCancel( Transaction transaction )
    { return true; }
}

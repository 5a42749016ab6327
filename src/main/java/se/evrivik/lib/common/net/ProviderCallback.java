/*
 * Receives a DataProvider's load results or errors, folds results into the provider's data and
 * hands the outcome to each listener that was waiting.
 */
package se.evrivik.lib.common.net;

import java.util.ArrayList;
import java.util.List;

class ProviderCallback implements LoaderListener
{
    final DataProvider owner;

    ProviderCallback(DataProvider owner)
    {
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoaded(List data)
    {
        owner.pending.addAll(data);
        owner.mergeData(owner.pending);

        // Listeners are copied and cleared, and loading is reset, before notification, so a
        // listener added during its callback gets the data at once instead of being queued.
        final List<LoaderListener<?>> listeners = new ArrayList<LoaderListener<?>>();
        listeners.addAll(owner.listeners);
        owner.listeners.clear();
        owner.loading = false;

        for(LoaderListener<?> l : listeners){
            l.onLoaded(owner.data);
        }
    }

    @Override
    public void onError(ErrorConverter e)
    {
        final List<LoaderListener<?>> listeners = new ArrayList<LoaderListener<?>>();
        listeners.addAll(owner.listeners);
        owner.listeners.clear();
        owner.loading = false;
        for(LoaderListener<?> l : listeners){
            l.onError(e);
        }
    }
}

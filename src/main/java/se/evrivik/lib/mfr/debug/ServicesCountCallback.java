package se.evrivik.lib.mfr.debug;

import android.view.View;

import java.util.List;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Displays the number of available services when the plugin configuration
 * has been loaded.
 */
class ServicesCountCallback extends ResultCallback<Plugin> {
    /** The fragment that created the callback object */
    final DebugFragment owner;
    /** The fragment's layout view. */
    final View countView;

    ServicesCountCallback(final DebugFragment owner, final View countView) {
        this.owner = owner;
        this.countView = countView;
    }

    /** {@inheritDoc} */
    @Override
    public void onLoaded(final List<Plugin> services) {
        // getString needs the owner attached, which this asynchronous callback may outlive.
        // countView is the whole fragment layout, searched by id.
        String countText = owner
                .getString(R.string.debug_services_count_fmt, services.size());
        owner.setTextForId(countText, MfrViewIds.debug_services_count,
                           countView);
    }

}

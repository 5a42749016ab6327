/*
 * Result callback for the plugin reload: onLoaded ignores the plugin list and only counts down the
 * latch, which releases the waiting background thread of PluginReloadTask.
 */
package se.evrivik.lib.mfr.auth;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import se.evrivik.lib.common.net.ResultCallback;
import se.evrivik.lib.mfr.plugin.Plugin;

class ReloadListener extends ResultCallback<Plugin> {
    final PluginReloadTask             owner;
    final CountDownLatch               latch;

    ReloadListener(final PluginReloadTask owner, final CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public void onLoaded(final List<Plugin> plugins) {
        latch.countDown();
    }
}

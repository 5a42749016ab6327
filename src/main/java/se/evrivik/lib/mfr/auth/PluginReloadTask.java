/*
 * Reloads the plugin configuration on a background thread and reports the result. doInBackground
 * asks the application to fetch the config, then blocks on a one-count latch until ReloadListener
 * counts it down, and returns true. If the thread is interrupted while waiting, it returns false.
 * onPostExecute turns that flag into RESULT_OK or RESULT_CANCELED and hands it to the TaskHelper,
 * along with the stored client id and request code.
 */
package se.evrivik.lib.mfr.auth;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.TaskHelper;

/**
 * Background task that reloads the plugins and reports the result.
 */
public class PluginReloadTask extends AsyncTask<Void, Void, Boolean> {
    private final int                 requestCode;
    private final TaskHelper          listener;
    private final TaskHelper.TaskClientId result;

    public PluginReloadTask(final int requestCode, final TaskHelper listener,
                            final TaskHelper.TaskClientId result) {
        this.requestCode = requestCode;
        this.listener = listener;
        this.result = result;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        final MfrApplication application = MfrApplication.getInstance();
        final CountDownLatch latch = new CountDownLatch(1);
        application.fetchPluginConfig(true, new ReloadListener(this, latch));
        try {
            // Waits with no timeout, until onLoaded counts down or the thread is interrupted.
            latch.await();
            return true;
        } catch (final InterruptedException e) {
            Logger.warn("Task interrupted while waiting for plugins to reload.", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        final int resultCode;
        if (result) {
            resultCode = Activity.RESULT_OK;
        } else {
            resultCode = Activity.RESULT_CANCELED;
        }
        // this.result refers to the stored client id, because the Boolean parameter has the same
        // name.
        listener.deliverResult(this.result, requestCode, resultCode, null);
    }
}

/*
 * Clicking starts a RenewTokenTask on the thread pool executor. In the background it deletes the
 * Firebase instance id, publishes progress so the push id view is blanked, and polls PushUtils
 * every 200 ms until it reads an id that differs from the one read before the deletion. The result
 * is written to the view on the UI thread, but only while the owner fragment is still added.
 */
package se.evrivik.lib.mfr.debug;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PushUtils;

/**
 * Deletes the FCM push token to force a new token to be issued and displays
 * the renewed token.
 */
class PushTokenRenewListener implements View.OnClickListener {
    /**
     * Task class removing the push token and executed on a background thread.
     */
    class RenewTokenTask extends AsyncTask<Void, Boolean, String> {
        /** Push id view. */
        private final TextView view;

        RenewTokenTask(final TextView view) {
            this.view = view;
        }

        @Override
        protected String doInBackground(final Void... nothing) {
            // This id is read before the deletion, so the loop below can tell when a new token has
            // arrived.
            String oldId = PushUtils.getPushId(view.getContext());
            String currentId = oldId;

            try {
                Logger.info(
                        "Deleting FCM token to trigger renewal"); //$NON-NLS-1$
                // deleteInstanceId blocks, which is why the work runs in doInBackground.
                FirebaseInstanceId.getInstance().deleteInstanceId();
                //noinspection unchecked
                publishProgress(true);
            } catch (Exception e) {
                Logger.error(
                        "Error deleting FCM token to trigger renewal!", //$NON-NLS-1$
                        e);
                // On failure the unchanged old id is returned, so the view shows the same token
                // again.
                return currentId;
            }

            // Wait for new token.
            while (currentId.equals(oldId)) {
                // The loop exits only once a different id is read. An interrupt during the sleep
                // does not end it.
                currentId = PushUtils.getPushId(view.getContext());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignore) {
                }
            }
            return currentId;
        }

        @Override
        protected void onProgressUpdate(final Boolean... clear) {
            // Runs on the UI thread. The isAdded check skips the update after the fragment has
            // been detached.
            if (owner.isAdded() && clear[0]) {
                view.setText("-"); //$NON-NLS-1$
            }
        }

        @Override
        protected void onPostExecute(final String pushId) {
            if (owner.isAdded()) {
                view.setText(pushId);
            }
        }
    }

    final DebugFragment owner;
    final TextView pushIdView;

    PushTokenRenewListener(
            final DebugFragment owner, final TextView pushIdView) {
        this.owner = owner;
        this.pushIdView = pushIdView;
    }

    @Override
    public void onClick(final View view) {
        RenewTokenTask task = new RenewTokenTask(pushIdView);
        // The thread pool executor runs this task alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

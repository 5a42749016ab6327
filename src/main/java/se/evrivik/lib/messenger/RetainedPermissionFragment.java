/*
 * Serializes permission requests through one retained, headless fragment. Callers obtain it with
 * getOrCreate and enqueue requests with a callback, and dispatchNextRequest passes a request to
 * PermissionFragment only while none is pending. The queue and the pending request are static, so
 * all instances share them across recreation, with lock guarding the handoff. A grant or denial
 * goes to the pending request's callback, clears it and dispatches the next request; rationale and
 * settings configuration are forwarded without clearing it. Requests made before onCreate wait in
 * the queue until a later request or onResume dispatches them.
 */
package se.evrivik.lib.messenger;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RetainedPermissionFragment extends PermissionFragment {
    /**
     * FIFO of requests waiting their turn; adding needs no lock, and each removal happens under
     * lock.
     */
    private static final Queue<PendingPermissionRequest> requestQueue = new ConcurrentLinkedQueue<>();

    private static final Object lock = new Object();

    /**
     * The request handed to the superclass and awaiting its result; null means the next one may
     * start.
     */
    private static PendingPermissionRequest pendingRequest;

    /**
     * Set true in onCreate, not in onResume; until then dispatchNextRequest returns at once and
     * requests only queue up.
     */
    private boolean resumced;

    /**
     * Looks up the tag first so repeated calls reuse one fragment; setRetainInstance keeps the
     * instance across configuration changes.
     */
    public static RetainedPermissionFragment getOrCreate(FragmentManager fragmentManager) {
        RetainedPermissionFragment f = (RetainedPermissionFragment) fragmentManager.findFragmentByTag("RetainedPermissionFragment");
        if (f == null) {
            f = new RetainedPermissionFragment();
            f.setRetainInstance(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(f, "RetainedPermissionFragment");
            transaction.commit();
        }
        return f;
    }

    // Starts the next queued request, one at a time, once the fragment has been created.
    private void dispatchNextRequest() {
        if (!resumced)
            return;
        synchronized (lock) {
            // Returns when nothing is queued or a result is still awaited. The request is removed
            // under lock, so two callers cannot take the same one.
            if (requestQueue.isEmpty() || pendingRequest != null)
                return;
            pendingRequest = requestQueue.remove();
        }
        super.requestPermissionsWithOptions(pendingRequest.permissions, pendingRequest.showRationale, pendingRequest.showSettings, pendingRequest.requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts any request queued before the fragment was created.
        dispatchNextRequest();
    }

    @Override
    public void onPermissionsDenied(String[] permissions, int requestCode) {
        // The callback is taken and the pending slot cleared under lock, and the callback runs
        // outside it. With A and B queued, A's denial calls A's callback and then starts B.
        PermissionCallback callback = null;
        synchronized (lock) {
            if (pendingRequest != null)
                callback = pendingRequest.callback;
            pendingRequest = null;
        }
        if (callback != null)
            callback.onPermissionsDenied(permissions, requestCode);
        dispatchNextRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumced = true;
    }

    /**
     * Wraps the single permission in an array and follows the same queued path.
     */
    public final void requestPermission(String permission, boolean showRationale, boolean showSettings, int requestCode, PermissionCallback callback) {
        requestPermissionsWithOptions(new String[]{permission}, showRationale, showSettings, requestCode, callback);
    }

    public final void requestPermissionsWithOptions(String[] permissions, boolean showRationale, boolean showSettings, int requestCode, PermissionCallback callback) {
        // Every request is queued, even when idle; the dispatch right after starts it at once if
        // the fragment exists and nothing is pending.
        requestQueue.add(new PendingPermissionRequest(permissions, showRationale, showSettings, requestCode, callback));
        dispatchNextRequest();
    }

    @Override
    public void onPermissionsGranted(String[] permissions, int requestCode) {
        PermissionCallback callback = null;
        synchronized (lock) {
            if (pendingRequest != null)
                callback = pendingRequest.callback;
            pendingRequest = null;
        }
        if (callback != null)
            callback.onPermissionsGranted(permissions, requestCode);
        dispatchNextRequest();
    }

    @Override
    public void configureSettings(int requestCode, PermissionDelegate.DialogConfig config) {
        // The pending request is kept here, because its grant or denial result still follows.
        PermissionCallback callback = null;
        synchronized (lock) {
            if (pendingRequest != null)
                callback = pendingRequest.callback;
        }
        if (callback != null)
            callback.configureSettings(requestCode, config);
    }

    @Override
    public void configureRationale(int requestCode, PermissionDelegate.DialogConfig config) {
        PermissionCallback callback = null;
        synchronized (lock) {
            if (pendingRequest != null)
                callback = pendingRequest.callback;
        }
        if (callback != null)
            callback.configureRationale(requestCode, config);
    }

    public static interface PermissionCallback {
        void configureRationale(int requestCode, PermissionDelegate.DialogConfig config);

        void onPermissionsGranted(String[] permissions, int requestCode);

        void configureSettings(int requestCode, PermissionDelegate.DialogConfig config);

        void onPermissionsDenied(String[] permissions, int requestCode);
    }

    /**
     * The arguments of one queued request, with the callback that receives its outcome.
     */
    private class PendingPermissionRequest {
        private final RetainedPermissionFragment.PermissionCallback callback;

        private final String[] permissions;
        private final boolean showRationale;
        private final boolean showSettings;
        private final int requestCode;

        PendingPermissionRequest(String[] permissionsx, boolean showRationalex, boolean showSettingsx, int requestCodex, RetainedPermissionFragment.PermissionCallback callbackx) {
            permissions = permissionsx;
            showSettings = showSettingsx;
            requestCode = requestCodex;
            callback = callbackx;
            showRationale = showRationalex;
        }
    }

    /**
     * Leaves rationale and settings configuration empty, so subclasses implement only the grant
     * and deny callbacks.
     */
    public static abstract class NoOpPermissionCallback implements PermissionCallback {

        @Override
        public void configureRationale(int requestCode, PermissionDelegate.DialogConfig config) {

        }

        @Override
        public void configureSettings(int requestCode, PermissionDelegate.DialogConfig config) {
        }
    }
}

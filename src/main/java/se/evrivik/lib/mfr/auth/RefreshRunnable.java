/*
 * Runnable posted from onResume that starts the fragment's refresh once the handler runs it.
 */
package se.evrivik.lib.mfr.auth;

class RefreshRunnable implements Runnable {
    final RefreshAuthFragment outer;

    RefreshRunnable(final RefreshAuthFragment outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.startRefresh();
    }
}

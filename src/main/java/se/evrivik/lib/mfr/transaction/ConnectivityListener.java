/*
 * Tracks connectivity for the manager: losing the connection sets cacheDisabled, and regaining it
 * clears the flag and calls refresh to resume held transactions and schedule processing.
 */
package se.evrivik.lib.mfr.transaction;

/**
 * Connectivity changed status
 */
class ConnectivityListener implements se.evrivik.lib.common.ConnectivityMonitor.ConnectivityListener
{
    final TransactionManager manager;                                                               // The manager

    ConnectivityListener (TransactionManager   manager)
    {
        this.manager = manager;
    }

    @Override
    public void onConnectivityChanged (boolean connected)
    {
        manager.cacheDisabled = !connected;
        if (connected) manager.refresh ();
    }
}

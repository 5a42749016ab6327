package se.evrivik.lib.common;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the network connectivity of the device and tells its listeners when
 * the device goes online or offline.
 */
public class ConnectivityMonitor
{
    /**
     * Dialog type: no network connection.
     */
    public static final int DIALOG_NO_NETWORK = 100;

    private static final String STATE_DATA_REQUESTED = "ConnectivityMonitor.DataRequested";

    private static ConnectivityMonitor instance;

    private final Context context;

    private final ConnectivityManager connectivityManager;

    private final List<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            update();
        }
    };

    private boolean started;

    private boolean online;

    private boolean dataRequested;

    private ConnectivityMonitor(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.online = isOnline();
    }

    /**
     * Creates the single monitor.
     *
     * @param context Context.
     * @return The monitor.
     * @throws ConnectivityAlreadySetupException If the monitor was already created.
     */
    public static synchronized ConnectivityMonitor init(Context context) throws ConnectivityAlreadySetupException
    {
        if (instance != null)
            throw new ConnectivityAlreadySetupException();

        instance = new ConnectivityMonitor(context);
        return instance;
    }

    /**
     * @return The monitor made by {@link #init(Context)}, or null.
     */
    public static synchronized ConnectivityMonitor getInstance()
    {
        return instance;
    }

    /**
     * Starts listening to connectivity changes.
     */
    public synchronized void start()
    {
        if (started) return;

        started = true;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        update();
    }

    /**
     * Stops listening to connectivity changes.
     */
    public synchronized void stop()
    {
        if (!started) return;

        started = false;
        context.unregisterReceiver(receiver);
    }

    /**
     * Adds a listener.
     *
     * @param listener  The listener.
     * @param notifyNow True to call the listener at once with the current state.
     */
    public void addListener(ConnectivityListener listener, boolean notifyNow)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
        if (notifyNow)
            listener.onConnectivityChanged(isOnline());
    }

    public void removeListener(ConnectivityListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * @return True if the device has a connected network.
     */
    public boolean isOnline()
    {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return True if the connectivity service is available.
     */
    public boolean hasConnectivityManager()
    {
        return connectivityManager != null;
    }

    /**
     * @return True if the device has an active network, connected or not.
     */
    public boolean hasActiveNetwork()
    {
        return getActiveNetworkInfo() != null;
    }

    /**
     * @return True if the user has already been asked for a network connection.
     */
    public boolean isDataRequested()
    {
        return dataRequested;
    }

    public void saveState(Bundle outState)
    {
        outState.putBoolean(STATE_DATA_REQUESTED, dataRequested);
    }

    public void restoreState(Bundle savedState)
    {
        if (savedState != null)
            dataRequested = savedState.getBoolean(STATE_DATA_REQUESTED, dataRequested);
    }

    /**
     * Creates the dialog of a type.
     *
     * @param type {@link #DIALOG_NO_NETWORK}.
     * @return The dialog, or null for an unknown type.
     */
    public DialogFragment createDialog(int type)
    {
        if (type != DIALOG_NO_NETWORK)
            return null;

        dataRequested = true;
        return new NoNetworkDialog();
    }

    private NetworkInfo getActiveNetworkInfo()
    {
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    private void update()
    {
        final boolean now = isOnline();
        if (now == online) return;

        online = now;
        final List<ConnectivityListener> copy;
        synchronized (listeners)
        {
            copy = new ArrayList<ConnectivityListener>(listeners);
        }
        for (ConnectivityListener l : copy)
            l.onConnectivityChanged(now);
    }

    /**
     * Listener of connectivity changes.
     */
    public interface ConnectivityListener
    {
        void onConnectivityChanged(boolean online);
    }

    /**
     * Thrown by {@link #init(Context)} if the monitor already exists.
     */
    public static class ConnectivityAlreadySetupException extends Exception
    {
        public ConnectivityAlreadySetupException()
        {
            super("ConnectivityMonitor already initialized");
        }
    }

    /**
     * Tells the user that there is no network connection.
     */
    public static class NoNetworkDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.common_no_network_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}

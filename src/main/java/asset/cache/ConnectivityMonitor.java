/*
 * Keeps static listener sets and registers one system hook per action, plus one network callback,
 * which pass each event on to those sets. registerReceiver files the listener under its action and
 * registers a BroadcastReceiver only the first time that action is seen, guarded by
 * registeredActions. registerNetworkCallback does the same with a single NetworkCallback, guarded
 * by the synchronized method. Both need AssetUtils' context to be set beforehand.
 */
package asset.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners when the network comes or goes: those of an action through a broadcast
 * receiver, the network listeners through a ConnectivityManager callback. Each is registered once.
 */
public final class ConnectivityMonitor {
    private static final ConnectivityMonitor INSTANCE = new ConnectivityMonitor();
    /**
     * Static, so listeners outlive any one registration; a listener added twice under the same
     * action is held once, because these are sets.
     */
    private static final Map<String, Set<ConnectivityListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final Set<ConnectivityListener> NETWORK_LISTENERS = new CopyOnWriteArraySet<>();
    private final Set<String> registeredActions = new CopyOnWriteArraySet<>();
    private ConnectivityManager.NetworkCallback networkCallback;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    private ConnectivityMonitor() {
    }

    public static ConnectivityMonitor getInstance() {
        return INSTANCE;
    }

    public static void addListener(ConnectivityListener listener, String action) {
        LISTENERS.computeIfAbsent(action, key -> new CopyOnWriteArraySet<>()).add(listener);
    }

    public static void addNetworkListener(ConnectivityListener listener) {
        NETWORK_LISTENERS.add(listener);
    }

    private static void tell(Set<ConnectivityListener> listeners, boolean connected) {
        for (ConnectivityListener listener : listeners) {
            listener.onConnectivityChanged(connected);
        }
    }

    public void registerReceiver(final String action, ConnectivityListener listener) {
        addListener(listener, action);
        // Set.add returns false for an action already present, so each action gets one receiver
        // however many listeners join it.
        if (this.registeredActions.add(action)) {
            AssetUtils.getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reports the state NetworkUtils reads at delivery time, not anything carried
                    // by the intent.
                    tell(LISTENERS.get(action), NetworkUtils.isNetworkAvailable());
                }
            }, new IntentFilter(action));
        }
    }

    public synchronized void registerNetworkCallback(ConnectivityListener listener) {
        addNetworkListener(listener);
        // The synchronized method guards this null check, so concurrent first calls cannot
        // register two callbacks.
        if (this.networkCallback == null) {
            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    tell(NETWORK_LISTENERS, true);
                }

                @Override
                public void onLost(Network network) {
                    tell(NETWORK_LISTENERS, false);
                }
            };
            ConnectivityManager manager = (ConnectivityManager) AssetUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.registerNetworkCallback(new NetworkRequest.Builder().build(), this.networkCallback);
        }
    }
}

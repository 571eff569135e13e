package asset.cache;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ServiceLocator {
    private static final Map<String, ServiceEvent> SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, Set<ServiceListener>> LISTENERS = new ConcurrentHashMap<>();

    public interface ServiceListener {
        void onServiceUpdated(ServiceEvent event);
    }

    private ServiceLocator() {
    }

    /**
     * Returns the service held under name, for "ads" the default AdsComponent when none was set,
     * and keeps listener (once) to hear of a new service under that name.
     */
    public static ServiceEvent getService(String name, Context context, ServiceListener listener) {
        if (listener != null) {
            // The listener is kept even when nothing is stored yet, and the set keeps it only
            // once.
            LISTENERS.computeIfAbsent(name, key -> new CopyOnWriteArraySet<>()).add(listener);
        }
        if ("ads".equals(name)) {
            // The default is made once and kept, so every caller sees one instance until
            // setService replaces it.
            return SERVICES.computeIfAbsent(name, key -> new AdsComponent());
        }
        // Other names return null until they are set.
        return SERVICES.get(name);
    }

    /**
     * Hands in a new service under name and tells that name's listeners.
     */
    public static void setService(String name, ServiceEvent service) {
        // Stored before the listeners hear, so a listener that calls getService gets the new
        // service.
        SERVICES.put(name, service);
        for (ServiceListener listener : LISTENERS.getOrDefault(name, Collections.emptySet())) {
            listener.onServiceUpdated(service);
        }
    }
}

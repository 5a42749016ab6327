package se.evrivik.lib.mfr.transaction;

import java.util.HashMap;

/**
 * @brief   Simple factory registry that all other add more logic with.
 *
 * @param   <T> Factory type.
 */
public class FactoryRegistry<T> {
    /**
     * Map of factories indexed by GUID.
     */
    protected HashMap<Guid, T>       factories = new HashMap<>();

    /**
     * @brief   Register a factory by its GUID.
     *
     * @param   factory Factory instance.
     * @param   guid    GUID of factory.
     */
    public void register(final T factory, final Guid guid) {
        // Registering the same GUID again replaces the earlier factory.
        factories.put(guid, factory);
    }

    /**
     * @brief   Get factory by GUID.
     *
     * @param   guid    Factory GUID.
     * @return  Factory or null if none registered with GUID.
     */
    public T lookup(final Guid guid) {
        // Null when nothing is registered under this exact key.
        return factories.get(guid);
    }
}

package se.evrivik.lib.mfr.transaction;

import se.evrivik.lib.common.log.Logger;

/**
 * @brief   Registry of DatabaseHandlerClasses
 */
public class DatabaseHandlerRegistry
        extends FactoryRegistry<DatabaseHandlerFactory>
        implements DatabaseHandlerFactory {
    /**
     * @brief   Constructor
     */
    public DatabaseHandlerRegistry() {
    }

    /**
     * @brief   Get the database handler for the specified GUID.
     *
     * @param   guid    Handler GUID. Must be registered or null will be returned.
     * @return  Database handler or null.
     */
    @Override
    public SqliteHandler getHandler(final Guid guid) {
        // Factories are looked up by the base of the GUID. Every GUID sharing a base therefore
        // resolves to the same factory, which still receives the full GUID.
        final DatabaseHandlerFactory factory = lookup(guid.getBase());

        if (factory != null) {
            final SqliteHandler     handler = factory.getHandler(guid);

            if (handler != null) {
                return handler;
            }
        } else {
            Logger.warn(String.format("No DB handler factory (of %d) to handle guid: %s",
                                factories.size(), guid));
        }

        // Null covers both a missing factory and a factory that declined the GUID. Only the first
        // case is logged.
        return null;
    }

    /**
     * The factory is stored under the GUID exactly as given, while getHandler looks up by base. It
     * is found only if this key equals that base.
     */
    public void register(final DatabaseHandlerFactory factory,
                         final Guid guid) {
        super.register(factory, guid);

        // Force database creation
        final SqliteHandler    handler = factory.getHandler(guid.getBase());

        // Opening now runs the create, upgrade and open callbacks at registration rather than on
        // first use.
        if (handler != null) {
            // Force a db instantiation to make sure we are live.
            handler.open();
        }
    }
}

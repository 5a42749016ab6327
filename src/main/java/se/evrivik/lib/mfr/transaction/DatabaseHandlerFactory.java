package se.evrivik.lib.mfr.transaction;

/**
 * @brief   API for creating a new database handler based on the specified guid
 */
public interface DatabaseHandlerFactory {

    /**
     * @brief   Get the database handler for the specified GUID.
     *
     * @param   guid    Handler GUID.
     * @return  Database handler.
     */
    SqliteHandler getHandler(final Guid guid);
}

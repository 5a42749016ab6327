package se.evrivik.lib.messenger;

import se.evrivik.lib.common.task.Resource;

/**
 * Singleton resource.
 */
public class SharedHelperO
    extends Resource
{
    /**
     * The shared instance
     */
    private static SharedHelperO instance;

    /**
     * The constructor method.
     */
    private SharedHelperO()
    { }

    /**
     * Get the shared instance, creating it on first use.
     * @return The shared instance
     */
    public static SharedHelperO getInstance()
    {
        // The check is not synchronized, so only one instance is guaranteed when all calls come
        // from one thread.
        if(instance == null)
        { instance = new SharedHelperO(  ); }
        return instance;
    }
}

package se.evrivik.lib.messenger;

import se.evrivik.lib.common.task.Resource;

/**
 * Singleton resource.
 */
public class SharedHelperN
    extends Resource
{
    /**
     * The shared instance
     */
    private static SharedHelperN instance;

    /**
     * The constructor method.
     */
    private SharedHelperN()
    { }

    /**
     * Get the shared instance, creating it on first use.
     * @return The shared instance
     */
    public static SharedHelperN getInstance()
    {
        // The check is not synchronized, so only one instance is guaranteed when all calls come
        // from one thread.
        if(instance == null)
        { instance = new SharedHelperN(  ); }
        return instance;
    }
}

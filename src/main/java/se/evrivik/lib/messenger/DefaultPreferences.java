package se.evrivik.lib.messenger;

import se.evrivik.lib.common.task.Resource;

/**
 * Shared preferences resource, created lazily on the first getInstance call and reused after that.
 */
public class DefaultPreferences extends Resource
{
   private static DefaultPreferences instance;

   /**
    * Constructor.
    */
   private DefaultPreferences()
   {
   }

   /**
    * Returns the single instance, creating it on the first call.
    */
   public static DefaultPreferences getInstance()
   {
      if (instance == null)
      {
         instance = new DefaultPreferences();
      }
      return instance;
   }

   /**
    * Statistics reports can only be sent for a registered device.
    *
    * @return true if the device is registered on the current server.
    */
   public boolean isStatisticsAllowed()
   {
      // Statistics permission follows the completion state of this resource.
      return isComplete();
   }

   /**
    * Called when the device has been unregistered from the server.
    */
   public void onDeviceUnregistered()
   {
      reset();
   }
}

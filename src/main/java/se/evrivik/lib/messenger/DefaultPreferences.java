package se.evrivik.lib.messenger;

import se.evrivik.lib.common.task.Resource;

public class DefaultPreferences extends Resource
{
   private static DefaultPreferences instance;

   /**
    * Constructor.
    */
   private DefaultPreferences()
   {
   }

   public static DefaultPreferences getInstance()
   {
      if (instance == null)
      {
         instance = new DefaultPreferences();
      }
      return instance;
   }
}

/*
 * Provides a single lazily created instance of a Resource subclass that adds nothing of its own;
 * getInstance returns that same object after the first call.
 */
package se.evrivik.lib.messenger;

import se.evrivik.lib.common.task.Resource;

public class DefaultSettings extends Resource
{
   private static DefaultSettings instance;

   /**
    * Constructor.
    */
   private DefaultSettings()
   {
   }

   public static DefaultSettings getInstance()
   {
      if (instance == null)
      {
         instance = new DefaultSettings();
      }
      return instance;
   }
}

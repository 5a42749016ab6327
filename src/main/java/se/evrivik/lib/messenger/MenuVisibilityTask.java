/*
 * Runnable that sets a side menu controller's open state to a value fixed at construction;
 * SideMenuController posts it with a delay.
 */
package se.evrivik.lib.messenger;

class MenuVisibilityTask implements Runnable
{
   final boolean menuVisible;

   final SideMenuController owner;

   /**
    * Constructor.
    *
    * @param owner
    * @param menuVisible
    */
   MenuVisibilityTask(final SideMenuController owner,
      final boolean menuVisible)
   {
      this.owner = owner;
      this.menuVisible = menuVisible;
   }

   @Override
   public void run()
   {
      owner.setMenuVisible(menuVisible);
   }
}

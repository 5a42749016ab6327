/*
 * Toggles the home screen side menu from its button, first recording a close or open statistics
 * event chosen from the menu's state before the toggle.
 */
package se.evrivik.lib.messenger;

import android.view.View;

import se.evrivik.lib.mfr.statistics.StatsEvents;

class MenuButtonClickListener implements View.OnClickListener
{
   final HomeScreenHeaderFragment owner;

   /**
    * Constructor.
    *
    * @param owner
    */
   MenuButtonClickListener(final HomeScreenHeaderFragment owner)
   {
      this.owner = owner;
   }

   @Override
   public void onClick(final View v)
   {
      if (owner.menuController.isMenuVisible())
      {
         StatsEvents.closeMenuByButton();
      }
      else
      {
         StatsEvents.openMenuByButton();
      }
      owner.menuController.toggleMenu();
   }
}

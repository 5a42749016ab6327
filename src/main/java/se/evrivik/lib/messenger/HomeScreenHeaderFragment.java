/*
 * Adds a side-menu button and message views to the page header on the home screen. onAttach takes
 * the menu controller and the message view manager from the application, onCreateView wires the
 * menu button and restores the menu's open state, and onResume attaches the controller to the
 * activity's root view and starts the message manager. Each step is skipped when its helper is
 * null, and without a controller the menu button is hidden.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.mfr.messages.MsgViewManager;

/**
 * Header fragment of the home screen, with a menu button that toggles the
 * side menu.
 */
public class HomeScreenHeaderFragment extends HeaderFragment
{
   private MfrApplication app;

   /**
    * Package visible so MenuButtonClickListener can read and toggle it; may be null, which every
    * use here checks.
    */
   SideMenuController menuController;

   private MsgViewManager msgViewManager;

   private View headerView;

   @Override
   public void onResume()
   {
      super.onResume();
      if (menuController != null)
      {
         // attachView rebuilds the menu and its animations against the current activity root on
         // each resume.
         menuController.attachView(getActivity().findViewById(MfrViewIds.root));
      }
      if (msgViewManager != null)
      {
         msgViewManager.start();
      }
   }

   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (menuController != null)
      {
         // Reapplied in onCreateView so the menu reopens in the same state after recreation.
         outState.putBoolean("se.evrivik.lib.mfr.HomeScreenHeaderFragment.MenuVisible", menuController.isMenuVisible());
      }
   }

   @Override
   public void onAttach(final Context activity)
   {
      super.onAttach(activity);
      // The cast requires the application context to be an MfrApplication.
      this.app = (MfrApplication) activity.getApplicationContext();
      this.menuController = app.getDataHelper(activity);
      this.msgViewManager = app.getMsgViewManager();
   }

   @Override
   public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState)
   {
      headerView = inflater.inflate(R.layout.home_screen_header_fragment, container, false);
      final View menuButton = headerView.findViewById(MfrViewIds.menu_button);
      if (menuController != null)
      {
         menuButton.setOnClickListener(new MenuButtonClickListener(this));
         if (savedInstanceState != null)
         {
            // Defaults to closed when the key is absent.
            final boolean menuVisible =
               savedInstanceState.getBoolean("se.evrivik.lib.mfr.HomeScreenHeaderFragment.MenuVisible", false);
            menuController.setMenuVisible(menuVisible);
         }
      }
      else if (menuButton != null)
      {
         // Without a controller the button is removed with GONE, if the layout has one.
         menuButton.setVisibility(View.GONE);
      }
      if (msgViewManager != null)
      {
         msgViewManager.attachViews(headerView);
      }
      return headerView;
   }
}

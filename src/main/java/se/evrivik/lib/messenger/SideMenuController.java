/*
 * Drives a slide-in side menu that binds to a view holding the main content, a menu list, an
 * overlay and a menu container, fills the list with plugins flagged for the menu, and shifts the
 * main content right by the menu width while open. attachView must run before the menu can show:
 * it rebuilds the menu and animations and requests the plugin configuration, and plugin-result
 * events later refill the list. A toggle moves the layout first and then either animates the main
 * view or sets the state directly; the animation callbacks mark the menu open when opening starts
 * and closed when closing ends.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import java.util.List;

import se.evrivik.lib.mfr.plugin.Plugin;

public class SideMenuController implements
   common.event.core.dispatch.Dispatcher.Listener<PluginLoader.PluginResult>,
   Animation.AnimationListener
{
   protected final MfrApplication controller;

   protected final Context context;

   /**
    * Menu width in pixels, used as the main view's x offset while open and as the slide distance.
    */
   private final int menuWidth;

   SideMenu sideMenu;

   View menuView;

   private View mainView;

   private Animation openAnimation;

   private Animation closeAnimation;

   /**
    * Open state; setMenuVisible is its only writer, so layout and container visibility follow
    * every change.
    */
   private boolean menuVisible;

   /**
    * Constructor.
    *
    * @param context
    * @param controller
    */
   public SideMenuController(final Context context, final MfrApplication controller)
   {
      this.controller = controller;
      this.context = context;
      this.menuWidth = context.getResources().getDimensionPixelSize(R.dimen.mfr_menu_width);
   }

   private boolean isAnimationEnabled()
   {
      // A system transition animation scale of 0 turns animations off; the scale defaults to 1
      // when unset.
      return (Settings.System.getFloat(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 1.0f) > 0);
   }

   private void createAnimations()
   {
      // Offsets are relative to the already moved layout: opening places the main view at x =
      // menuWidth, so -menuWidth to 0 slides it from 0 into place, and closing places it at 0, so
      // menuWidth to 0 slides it back; e.g. a 300px menu plays -300 to 0 when opening.
      this.openAnimation = createSlideAnimation(-menuWidth, 0);
      this.closeAnimation = createSlideAnimation(menuWidth, 0);
   }

   private void setupMenu()
   {
      mainView = menuView.findViewById(MfrViewIds.main_view);
      // Applies the current open state's offset to the newly found main view.
      updateMenuLayout(isMenuVisible());
      final ListView menuList = (ListView) menuView.findViewById(MfrViewIds.menu_list);
      // Clears the old menu's items before a new SideMenu takes over the new list view.
      if (sideMenu != null)
      {
         sideMenu.clearItems();

      }
      sideMenu = new SideMenu(context, menuList, new SideMenuItemListener(this));
      menuView.findViewById(MfrViewIds.menu_overlay)
         .setOnTouchListener(new MenuTouchListener(this));
   }

   /**
    * Registers this controller as listener for plugin results.
    */
   protected void registerListener()
   {
      controller.getPluginHost().getResults().addListener(this);
   }

   /**
    * Toggles the menu open / closed state, animated when animations are
    * enabled.
    */
   public void toggleMenu()
   {
      toggleMenuAnimated(isAnimationEnabled());
   }

   @Override
   public void onAnimationRepeat(final Animation animation)
   {
   }

   @Override
   public void onAnimationEnd(final Animation animation)
   {
      if (animation == closeAnimation)
      {
         setMenuVisible(false);
      }
   }

   @Override
   public void onAnimationStart(final Animation animation)
   {
      if (animation == openAnimation)
      {
         setMenuVisible(true);
      }
   }

   private void toggleMenuAnimated(final boolean animated)
   {
      final boolean newValue = !isMenuVisible();
      updateMenuLayout(newValue);
      if (animated)
      {
         // menuVisible still holds the old state here, so an open menu plays the close animation.
         final Animation animation = (menuVisible) ? closeAnimation : openAnimation;
         if (mainView != null)
         {
            mainView.startAnimation(animation);
         }
      }
      else
      {
         // Without animation the state changes at once.
         setMenuVisible(newValue);
      }
   }

   private void updateMenuLayout(final boolean value)
   {
      if (mainView != null)
      {
         // Fills the parent and sits at x = menuWidth when open and x = 0 when closed.
         mainView.setLayoutParams(new AbsoluteLayout.LayoutParams(
            AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT,
            (value) ? menuWidth : 0, 0));
      }
   }

   protected void unregisterListener()
   {
      controller.getPluginHost().getResults().removeListener(this);
   }

   protected void saveMenuState(final Bundle outState)
   {
      outState.putBoolean("se.evrivik.lib.mfr.SideMenuController.menuVisible", isMenuVisible());
   }

   private void postMenuToggle(final boolean menuVisible)
   {
      // A Handler created without arguments uses the calling thread's looper; the task runs 100 ms
      // later.
      final Handler h = new Handler();
      h.postDelayed(new MenuVisibilityTask(this, menuVisible), 100);
   }

   protected void restoreMenuState(final Bundle savedInstanceState)
   {
      // Defaults to closed when the key is absent.
      setMenuVisible(savedInstanceState.getBoolean("se.evrivik.lib.mfr.SideMenuController.menuVisible", false));
   }

   public void attachView(final View menuView)
   {
      this.menuView = menuView;
      setupMenu();
      createAnimations();
      // Requests the plugin configuration with a callback that holds this controller.
      controller.fetchPluginConfig(false, new SideMenuPluginListCallback(this));
      // Reapplies an already open state so the new menu container is shown and the new main view
      // is offset.
      if (isMenuVisible())
      {
         setMenuVisible(true);
      }
   }

   public void updateMenuItems(final List<Plugin> plugins)
   {
      populateMenu(sideMenu, plugins);
   }

   protected void populateMenu(final SideMenu sideMenu, final List<Plugin> plugins)
   {
      // Nothing to fill before attachView has created the menu.
      if (sideMenu == null)
      {
         return;
      }
      // Each fill rebuilds from scratch with a header, then the plugins flagged for the menu in
      // list order; a null list leaves only the header.
      sideMenu.clearItems();
      sideMenu.addElement(sideMenu.createHeader(R.string.menu_header));
      if (plugins != null)
      {
         for (final Plugin plugin : plugins)
         {
            if (plugin.isShownInMenu())
            {
               sideMenu.addElement(sideMenu.createMenuItem(plugin));
            }
         }
      }
   }

   private Animation createSlideAnimation(final float fromX, final float toX)
   {
      // Horizontal-only translation in absolute pixels.
      final TranslateAnimation result = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX,
         Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
      // Duration follows the platform's medium animation time.
      result.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
      result.setInterpolator(new AccelerateDecelerateInterpolator());
      result.setAnimationListener(this);
      return result;
   }

   public void setMenuVisible(boolean animation)
   {
      // Before attachView only the flag changes, since both the menu view and the main view are
      // still null.
      menuVisible = animation;
      if (menuView != null)
      {
         menuView.findViewById(MfrViewIds.menu_container)
            .setVisibility(menuVisible ? View.VISIBLE
               : View.GONE);
      }
      updateMenuLayout(menuVisible);
   }

   public boolean isMenuVisible()
   {
      return this.menuVisible;
   }

   @Override
   public boolean onEvent(final PluginLoader.PluginResult event)
   {
      // Refills the menu from each event's plugins and returns false.
      updateMenuItems(event.getPlugins());
      return false;
   }
}

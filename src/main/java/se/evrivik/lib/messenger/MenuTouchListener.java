/*
 * Watches touches on the side menu controller's view, so that a press outside the menu list while
 * the menu is open toggles it shut and records a statistics event.
 */
package se.evrivik.lib.messenger;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import se.evrivik.lib.mfr.statistics.StatsEvents;

class MenuTouchListener implements View.OnTouchListener {

    

    final SideMenuController owner;

    

    MenuTouchListener(SideMenuController owner) {this.owner = owner;}

    

    @Override
    public boolean onTouch(View v, MotionEvent event) {
                
        // Only the initial press is tested; moves and releases fall through to the final return of
        // false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect hitRect = new Rect();
            owner.menuView.findViewById(R.id.menu_list).getHitRect(hitRect);
            // a touch outside the open menu closes it
            if (owner.isMenuVisible() && !hitRect.contains((int) event.getX(), (int) event.getY())) {
                owner.toggleMenu();
                StatsEvents.closeMenuClickOutside();
                // Returning true consumes the press that closed the menu.
                return true;
            }
        }

        return false;
    }
}

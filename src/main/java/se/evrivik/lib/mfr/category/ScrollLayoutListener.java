/*
 * After each global layout pass, the owner's viewTasks is marked complete against its taskQueue.
 */
package se.evrivik.lib.mfr.category;

import android.view.ViewTreeObserver;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final CategoryMapFragment owner;
    ScrollLayoutListener(CategoryMapFragment aOwner)
    {
        owner = aOwner;
    }

    @Override
    public void onGlobalLayout()
    {
        owner.viewTasks.markComplete(owner.taskQueue);
    }
}

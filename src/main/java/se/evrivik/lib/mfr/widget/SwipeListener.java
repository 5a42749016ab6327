/*
 * Turns OnSwipeListener callbacks, such as those CarouselLayout fires, into
 * CarouselFragment.moveTo calls: 1 for a next swipe and -1 for a previous swipe.
 */
package se.evrivik.lib.mfr.widget;

class SwipeListener implements OnSwipeListener {
    final CarouselFragment owner;

    SwipeListener(CarouselFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSwipeNext() {
        owner.moveTo(1);
    }

    @Override
    public void onSwipePrevious() {
        owner.moveTo(-1);
    }
}

package se.evrivik.lib.mfr.widget;

/**
 * Restores the carousel views once the transition animation has ended.
 */
class LayoutRefresher implements Runnable {
  final CarouselFragment fragment;

  LayoutRefresher(final CarouselFragment frag) {
    fragment = frag;
  }

  @Override
  public void run() {
    // Runs as the end action of the outgoing image animation, so this happens only after the
    // slide.
    fragment.resetTransforms();
    fragment.updateHints();
    fragment.syncNavigator();
  }
}

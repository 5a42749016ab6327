package se.evrivik.lib.messenger;

import android.widget.AbsListView;

/**
 * Hook that {@link MfrGridView} and {@link MfrListView} call after laying out their children.
 * Nothing in the app needs extra work after a layout pass, so {@link #apply()} leaves the view as laid out.
 */
class LayoutHelper {
    final AbsListView view;

    LayoutHelper(AbsListView view) {
        this.view = view;
    }

    void apply() {
    }
}

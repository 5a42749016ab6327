package se.evrivik.lib.mfr.messages;

import android.view.View;

/**
 * Fades the box in only while it is hidden or fully transparent, so a box already showing is not
 * faded in again.
 */
class ShowAnimationRunnable implements Runnable {
        final MsgBoxController box;

        ShowAnimationRunnable(MsgBoxController box) {
            this.box = box;
        }

        @Override
        public void run() {
            // Reads boxView and showAnimator without null checks, so both must still be set when
            // this runs.
            if (box.boxView.getVisibility() != View.VISIBLE
                    || box.boxView.getAlpha() == 0f) {
                box.showAnimator.start();
            }
        }
    }

/*
 * Deferred task that fades out the controller's message box when it runs.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;

class HideAnimationRunnable implements Runnable {
        final MsgBoxController box;

        HideAnimationRunnable(MsgBoxController box) {
            this.box = box;
        }

        @Override
        public void run() {
            // Skips a box that is hidden or mid-fade, so a running animation is not restarted.
            if (box.boxView.getVisibility() == View.VISIBLE
                    && box.boxView.getAlpha() == 1f) {
                box.hideAnimator.start();
            }
        }
    }

package se.evrivik.lib.mfr.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the message box when its hide animation ends and puts it back in place for the next message.
 */
class HideAnimListener extends AnimatorListenerAdapter {
    final MsgBoxController box;

    HideAnimListener(MsgBoxController box) {
        this.box = box;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (box.boxView != null) {
            box.boxView.setVisibility(View.GONE);
            box.restoreViewState();
        }
    }
}

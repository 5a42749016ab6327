package se.evrivik.lib.mfr.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Makes the message box visible when its show animation starts.
 */
class ShowAnimListener extends AnimatorListenerAdapter {
    final MsgBoxController box;

    ShowAnimListener(MsgBoxController box) {
        this.box = box;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (box.boxView != null) {
            box.boxView.setVisibility(View.VISIBLE);
        }
    }
}

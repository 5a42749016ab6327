/*
 * Click handler for the message box's dismiss view.
 */
package se.evrivik.lib.mfr.messages;

import android.view.View;

class MsgBoxDismissListener implements View.OnClickListener {
        final MsgBoxController box;

        MsgBoxDismissListener(MsgBoxController box) {
            this.box = box;
        }

        @Override
        public void onClick(View v) {
            // Dismissing first removes the message from the queue, so updateView then shows the
            // next message or hides the box.
            box.dismissCurrent(false);
            box.updateView(false);
        }
    }
